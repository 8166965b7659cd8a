/*
 * Lists the Windows editors the program can look for. Each is found either by the command name it
 * may have on the PATH or by its folder under the user's local programs directory.
 */
package io.miraria.app.prefs;

import io.miraria.app.process.LocalShell;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import lombok.Value;

/**
 * External editors that the program can open files and remote folders in.
 */
public interface ExternalEditorType {

    WindowsType VSCODE_WINDOWS = new WindowsType("code.cmd", "Microsoft VS Code\\bin\\code.cmd");
    WindowsType VSCODE_INSIDERS_WINDOWS =
            new WindowsType("code-insiders.cmd", "Microsoft VS Code Insiders\\bin\\code-insiders.cmd");
    WindowsType CURSOR_WINDOWS = new WindowsType("cursor.cmd", "cursor\\resources\\app\\bin\\cursor.cmd");
    WindowsType WINDSURF_WINDOWS = new WindowsType("windsurf.cmd", "Windsurf\\bin\\windsurf.cmd");
    WindowsType KIRO_WINDOWS = new WindowsType("kiro.cmd", "Kiro\\bin\\kiro.cmd");
    WindowsType TRAE_WINDOWS = new WindowsType("trae.cmd", "Trae\\bin\\trae.cmd");
    WindowsType VSCODIUM_WINDOWS = new WindowsType("codium.cmd", "VSCodium\\bin\\codium.cmd");
    WindowsType ANTIGRAVITY_WINDOWS = new WindowsType("antigravity.cmd", "Antigravity\\bin\\antigravity.cmd");

    /**
     * An editor on Windows: its command on the PATH and its place under the user's programs folder.
     */
    @Value
    class WindowsType {

        String executable;
        String installPath;

        /**
         * Asks the local shell to find the command on its PATH and converts the result to a local
         * path. The result is empty when the command is not found, and shell errors propagate.
         */
        public Optional<Path> determineFromPath() throws Exception {
            return LocalShell.getShell().view().findProgram(executable).map(p -> p.asLocalPath());
        }

        /**
         * Builds LOCALAPPDATA\Programs followed by installPath, for example
         * ...\Programs\VSCodium\bin\codium.cmd, and returns it only if that file exists. Without
         * the environment variable the result is empty.
         */
        public Optional<Path> determineInstallation() {
            var appData = System.getenv("LOCALAPPDATA");
            if (appData == null) {
                return Optional.empty();
            }
            var path = Path.of(appData, "Programs").resolve(installPath);
            return Files.exists(path) ? Optional.of(path) : Optional.empty();
        }
    }
}
