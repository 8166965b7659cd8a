/*
 * Reads a tab's file whole as UTF-8 text and hands it to FileOpener under a key derived from the
 * tab name and path. The callback writes each edited string back to the same path as UTF-8 bytes,
 * with their length given up front.
 */
package io.miraria.app.browser.file;

import io.miraria.app.ext.FileEntry;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.util.FileOpener;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Opens files of a file browser tab in the local text editor; saving them writes them back.
 */
public final class BrowserFileOpener {

    public static void openInTextEditor(BrowserFileSystemTabModel model, FileEntry entry) throws Exception {
        var fileSystem = model.getFileSystem();
        String content;
        try (var in = fileSystem.openInput(entry.getPath())) {
            content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The name-based UUID is the same whenever the same tab name and path recur, so repeated
        // opens of one file share a key.
        var key = UUID.nameUUIDFromBytes(
                (model.getName().getValue() + ":" + entry.getPath()).getBytes(StandardCharsets.UTF_8));
        FileOpener.openString(entry.getPath().getFileName(), key, content, edited -> {
            var data = edited.getBytes(StandardCharsets.UTF_8);
            try (var out = fileSystem.openOutput(entry.getPath(), data.length)) {
                out.write(data);
            } catch (Exception e) {
                // Write failures are reported as error events and not thrown into the editor's
                // callback.
                ErrorEventFactory.fromThrowable(e).handle();
            }
        });
    }
}
