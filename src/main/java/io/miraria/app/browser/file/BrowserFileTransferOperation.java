/*
 * Copies each listed entry into the target directory under its own name, recursing through
 * directories. Within one file system it calls that system's copy. Across file systems it
 * recreates directories with mkdirs and streams each file's bytes, giving the file size up front.
 * Progress and cancellation are optional, and null disables them. When conflicts are checked, an
 * existing target fails the transfer with an expected error.
 */
package io.miraria.app.browser.file;

import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.core.FilePath;

import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;

import lombok.Value;

/**
 * Files of one file system transferred into a directory of another or the same one. The progress is told each path
 * that was written; the transfer stops before the next file once it is cancelled.
 */
@Value
public class BrowserFileTransferOperation {

    FileEntry target;
    List<FileEntry> files;
    BrowserFileTransferMode mode;
    boolean checkConflicts;
    Consumer<FilePath> progress;
    BooleanProperty cancelled;

    public void execute() throws Exception {
        var targetSystem = target.getFileSystem();
        for (var file : files) {
            transfer(file.getFileSystem(), file, targetSystem, target.getPath().join(file.getName()));
        }
    }

    private void transfer(FileSystem sourceSystem, FileEntry source, FileSystem targetSystem, FilePath targetPath)
            throws Exception {
        // Checked for each entry, including every child, so a cancel stops at the next file or
        // directory and entries already written stay.
        if (cancelled != null && cancelled.get()) {
            return;
        }
        if (checkConflicts && (targetSystem.fileExists(targetPath) || targetSystem.directoryExists(targetPath))) {
            throw ErrorEventFactory.expected(new IllegalStateException(targetPath + " already exists"));
        }

        // Identity comparison. A same-system copy is one call even for a directory, so its
        // children are not reported to progress one by one.
        if (sourceSystem == targetSystem) {
            targetSystem.copy(source.getPath(), targetPath);
        } else if (source.resolved().isDirectory()) {
            targetSystem.mkdirs(targetPath);
            List<FileEntry> children;
            try (var stream = sourceSystem.listFiles(sourceSystem, source.getPath())) {
                children = stream.toList();
            }
            for (var child : children) {
                transfer(sourceSystem, child, targetSystem, targetPath.join(child.getName()));
            }
        } else {
            var size = sourceSystem.getFileSize(source.getPath());
            try (var in = sourceSystem.openInput(source.getPath());
                    var out = targetSystem.openOutput(targetPath, size)) {
                in.transferTo(out);
            }
        }
        // Progress follows the write, so a directory is reported only after all its children.
        if (progress != null) {
            progress.accept(targetPath);
        }
    }
}
