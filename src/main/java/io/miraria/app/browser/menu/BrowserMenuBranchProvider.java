/*
 * A branch provider supplies the child providers of a submenu for the selection. The browser
 * window shows that submenu only when at least one child is shown.
 */
package io.miraria.app.browser.menu;

import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;

import java.util.List;

/**
 * A submenu of the file browser's menu.
 */
public interface BrowserMenuBranchProvider extends BrowserMenuItemProvider {

    List<? extends BrowserMenuItemProvider> getBranchingActions(
            BrowserFileSystemTabModel model, List<BrowserEntry> entries);
}
