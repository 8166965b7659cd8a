package io.miraria.app.browser.file;

import io.miraria.app.ext.FileEntry;

import lombok.Value;

/**
 * A file or directory as the file browser lists it.
 */
@Value
public class BrowserEntry {

    FileEntry rawFileEntry;

    public String getFileName() {
        return rawFileEntry.getPath().getFileName();
    }

    public FileEntry getRawFileEntry() {
        return rawFileEntry.getRawFileEntry();
    }
}
