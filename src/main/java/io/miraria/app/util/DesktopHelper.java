/*
 * Shows files in the system file manager and opens files or links, locally or through a remote
 * shell. Local calls try java.awt.Desktop first and fall back to starting a platform command.
 * Remote calls build the same kind of command and run it through the ShellControl. A file is
 * revealed in its folder where the platform can select it, and a directory is opened itself.
 */
package io.miraria.app.util;

import io.miraria.app.ext.FileKind;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

public final class DesktopHelper {

    private DesktopHelper() {}

    public static void openBrowser(String uri) {
        Hyperlinks.open(uri);
    }

    public static void browseFile(Path file) throws IOException {
        // A missing path is rejected before any Desktop or process call is made.
        if (!Files.exists(file)) {
            throw new IOException("File " + file + " does not exist");
        }

        var directory = Files.isDirectory(file);
        if (Desktop.isDesktopSupported()) {
            var desktop = Desktop.getDesktop();
            // BROWSE_FILE_DIR reveals the file itself, so it is used only for files; otherwise
            // OPEN shows the directory, or a file's parent folder.
            if (!directory && desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
                desktop.browseFileDirectory(file.toFile());
                return;
            }
            if (desktop.isSupported(Desktop.Action.OPEN)) {
                desktop.open(directory ? file.toFile() : file.getParent().toFile());
                return;
            }
        }

        // The fallback commands select a file in Explorer (/select,) and in Finder (open -R).
        // xdg-open can only open a folder, so on Linux target is the parent, or the path itself
        // when it has no parent.
        var target = directory || file.getParent() == null ? file : file.getParent();
        var command = switch (OsType.ofLocal()) {
            case OsType.Windows w -> directory
                    ? new String[] {"explorer.exe", target.toString()}
                    : new String[] {"explorer.exe", "/select,", file.toString()};
            case OsType.MacOs m -> directory
                    ? new String[] {"open", target.toString()}
                    : new String[] {"open", "-R", file.toString()};
            case OsType.Linux l -> new String[] {"xdg-open", target.toString()};
        };
        // The process is started but not waited for, and its exit status is never checked.
        new ProcessBuilder(command).start();
    }

    public static void browsePathRemote(ShellControl sc, FilePath path, FileKind kind) throws Exception {
        // A local shell takes the Desktop route. Otherwise the remote OS type picks the command,
        // and any OS that is neither Windows nor macOS is handled like Linux.
        if (sc.isLocal()) {
            browseFile(path.asLocalPath());
            return;
        }

        var directory = kind == FileKind.DIRECTORY;
        var target = directory || path.getParent() == null ? path : path.getParent();
        var os = sc.getOsType();
        CommandBuilder command;
        if (os instanceof OsType.Windows) {
            command = directory
                    ? CommandBuilder.of().add("explorer.exe").addFile(target)
                    : CommandBuilder.of().add("explorer.exe", "/select,").addFile(path);
        } else if (os instanceof OsType.MacOs) {
            command = directory
                    ? CommandBuilder.of().add("open").addFile(target)
                    : CommandBuilder.of().add("open", "-R").addFile(path);
        } else {
            command = CommandBuilder.of().add("xdg-open").addFile(target);
        }
        sc.command(command).execute();
    }

    static void openFile(Path file) throws IOException {
        // The fallback opens a text editor: Notepad on Windows, open -t on macOS and xdg-open on
        // Linux.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(file.toFile());
            return;
        }

        var command = switch (OsType.ofLocal()) {
            case OsType.Windows w -> new String[] {"notepad.exe", file.toString()};
            case OsType.MacOs m -> new String[] {"open", "-t", file.toString()};
            case OsType.Linux l -> new String[] {"xdg-open", file.toString()};
        };
        new ProcessBuilder(command).start();
    }

    static void openUri(URI uri) {
        Hyperlinks.open(uri.toString());
    }
}
