package io.miraria.app.browser.menu;

import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;

import java.util.List;

/**
 * A menu item of the file browser that runs on the selected entries.
 */
public interface BrowserMenuLeafProvider extends BrowserMenuItemProvider {

    void execute(BrowserFileSystemTabModel model, List<BrowserEntry> entries) throws Exception;
}
