package io.miraria.app.browser.file;

import io.miraria.app.ext.FileSystem;

import lombok.Value;

/**
 * What a file browser tab learns of its shell once, when it opens.
 */
@Value
public class BrowserFileSystemCache {

    boolean root;

    static BrowserFileSystemCache of(FileSystem fileSystem) throws Exception {
        var shell = fileSystem.getShell();
        return new BrowserFileSystemCache(shell.isPresent() && shell.get().view().isRoot());
    }
}
