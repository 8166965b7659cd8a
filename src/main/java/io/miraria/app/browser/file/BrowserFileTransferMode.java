package io.miraria.app.browser.file;

/**
 * What a transfer of files does with its sources.
 */
public enum BrowserFileTransferMode {
    COPY
}
