/*
 * Chooses how a shell should refer to the application's CLI executable when SSH processes need it.
 * Outside Windows, the absolute path is returned as is. On Windows, it avoids paths with spaces or
 * non-ASCII characters by trying, in turn, a path relative to the shell's working directory and,
 * when any is true, one relative to the user home. The last resort is a versioned copy of the
 * executable, its config and its runtime under local app data. Home-relative results first change
 * the shell's directory with cd, so callers must keep using that same shell.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppInstallation;
import io.miraria.app.core.AppProperties;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ShellControl;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

public final class SshPasswordUtil {

    /**
     * When any is false, the unsafe absolute path is returned once the working-directory attempt
     * fails.
     */
    public static FilePath getCliExecutableForSsh(ShellControl sc, boolean any) throws Exception {
        var localPath = FilePath.of(AppInstallation.ofCurrent().getCliExecutablePath());
        if (sc.getOsType() != OsType.WINDOWS) {
            return localPath;
        }

        var hasUnsafe = hasUnsafeChars(localPath.toString());
        if (!hasUnsafe) {
            return localPath;
        }

        // Try with a relative path
        try {
            var pwd = sc.view().pwd().asLocalPath();
            // Path.relativize throws IllegalArgumentException when the two paths cannot be
            // related, such as when they are on different drives.
            var relativize = pwd.relativize(AppInstallation.ofCurrent().getCliExecutablePath());
            var relativeHasUnsafe = hasUnsafeChars(relativize.toString());
            if (!relativeHasUnsafe) {
                return FilePath.of(relativize);
            }
        } catch (IllegalArgumentException ignored) {
            // Could not create a relative path
        }

        if (!any) {
            return localPath;
        }

        // Try with a home relative path
        var home = sc.view().userHome();
        if (localPath.startsWith(home)) {
            var relativize = localPath.relativize(home);
            var relativeHasUnsafe = hasUnsafeChars(relativize.toString());
            if (!relativeHasUnsafe) {
                sc.view().cd(home);
                return relativize;
            }
        }

        // Now we just have to copy the files
        try {
            // Fixed path in AppData
            var appData = AppSystemInfo.ofWindows().getLocalAppData().resolve("MiraRia_SSH");
            var versionFile = appData.resolve("version");
            var validVersion = false;
            // The copy is reused only when the version file matches the running version and all
            // three parts exist. Otherwise the folder is emptied and refilled, with the version
            // file written last so that a partial copy never passes this check.
            if (Files.exists(versionFile)) {
                var version = Files.readString(versionFile);
                validVersion = version.equals(AppProperties.get().getVersion());
            }

            var exe = appData.resolve("miraria.exe");
            var cfg = appData.resolve("app").resolve("miraria.cfg");
            var runtime = appData.resolve("runtime");
            var valid = validVersion && Files.exists(exe) && Files.exists(cfg) && Files.exists(runtime);
            if (!valid) {
                Files.createDirectories(appData);
                FileUtils.cleanDirectory(appData.toFile());
                Files.copy(AppInstallation.ofCurrent().getCliExecutablePath(), exe, StandardCopyOption.REPLACE_EXISTING);
                Files.createDirectories(cfg.getParent());
                Files.copy(AppInstallation.ofCurrent().getBaseInstallationPath().resolve("app", "miraria.cfg"), cfg, StandardCopyOption.REPLACE_EXISTING);
                FileUtils.copyDirectory(AppInstallation.ofCurrent().getBaseInstallationPath().resolve("runtime").toFile(), runtime.toFile());
                Files.writeString(versionFile, AppProperties.get().getVersion());
            }

            sc.view().cd(home);
            // Returned relative to the user home, to match the cd just above.
            return FilePath.of(AppSystemInfo.ofCurrent().getUserHome().relativize(exe));
        } catch (Exception e) {
            // Copy failures are logged as expected and omitted, and the unsafe absolute path is
            // used instead.
            ErrorEventFactory.fromThrowable(e).omit().expected().handle();
            return localPath;
        }
    }

    /**
     * A string is unsafe if it contains any space or any character above 127. For example,
     * "C:\Program Files\x" is unsafe because of its space.
     */
    private static boolean hasUnsafeChars(String s) {
        if (s.contains(" ")) {
            return true;
        }

        for (char c : s.toCharArray()) {
            if (c > 127) {
                return true;
            }
        }

        return false;
    }
}
