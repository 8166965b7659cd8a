package io.miraria.app.process;

import io.miraria.core.FilePath;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import lombok.SneakyThrows;

/**
 * Writes scripts into the temporary directory of a shell. A script's file name is derived from its
 * content, so the same script is written to the same file.
 */
public final class ScriptHelper {

    private ScriptHelper() {}

    public static FilePath createExecScript(ShellControl shellControl, String content) {
        return createExecScript(shellControl.getShellDialect(), shellControl, content);
    }

    @SneakyThrows
    public static FilePath createExecScript(ShellDialect dialect, ShellControl shellControl, String content) {
        var prepared = dialect.prepareScriptContent(shellControl, content);
        var file = shellControl
                .getSystemTemporaryDirectory()
                .join("exec-" + hash(prepared) + "." + dialect.getScriptFileEnding());
        return createExecScriptRaw(shellControl, file, prepared);
    }

    public static FilePath createExecScriptRaw(ShellControl shellControl, FilePath file, String content) {
        return createExecScriptRaw(shellControl, file, content, false);
    }

    /**
     * Writes the content as it is. With reuseExisting, a file that already exists is kept.
     */
    @SneakyThrows
    public static FilePath createExecScriptRaw(
            ShellControl shellControl, FilePath file, String content, boolean reuseExisting) {
        if (reuseExisting && shellControl.view().fileExists(file)) {
            return file;
        }

        shellControl.view().writeScriptFile(file, content);
        return file;
    }

    @SneakyThrows
    private static String hash(String content) {
        var digest = MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(digest, 0, 8);
    }
}
