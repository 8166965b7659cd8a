/*
 * Opens a file on a remote host in a VS Code-style editor by running the local editor binary with
 * "--remote ssh-remote+<host>". Each static instance finds its executable on first use and caches
 * the result: on Linux and macOS it searches the local PATH, and on Windows it uses path and
 * installation lookups. supports needs a found executable and one of three SSH-like store types.
 * openInEditor resolves the store to an SSH config host name and applies that host entry. It then
 * copies a password to the clipboard when no interaction is needed and runs the editor.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.DataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.ClipboardHelper;
import io.miraria.app.prefs.ExternalEditorType;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretQueryState;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.proc.GatewayTunnelStore;
import io.miraria.ext.proc.cloud.CloudHostSshStore;
import io.miraria.ext.proc.teleport.TeleportStore;
import io.miraria.ext.proc.vm.VmSshStore;

import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;

public abstract class ExternalEditor {

    /**
     * One instance per editor: the first argument is the name key, the second is the command
     * searched for on Linux and macOS, and the third is how to find it on Windows.
     */
    public static final ExternalEditor vsCode = createEditor("vscode","code", ExternalEditorType.VSCODE_WINDOWS);
    public static final ExternalEditor vsCodeInsiders = createEditor("vscodeInsiders","code-insiders", ExternalEditorType.VSCODE_INSIDERS_WINDOWS);
    public static final ExternalEditor cursor = createEditor("cursor","cursor", ExternalEditorType.CURSOR_WINDOWS);
    public static final ExternalEditor windsurf = createEditor("windsurf","windsurf", ExternalEditorType.WINDSURF_WINDOWS);
    public static final ExternalEditor kiro = createEditor("kiro","kiro", ExternalEditorType.KIRO_WINDOWS);
    public static final ExternalEditor trae = createEditor("trae","trae", ExternalEditorType.TRAE_WINDOWS);
    public static final ExternalEditor vsCodium = createEditor("vsCodium","codium", ExternalEditorType.VSCODIUM_WINDOWS);
    public static final ExternalEditor antigravity = createEditor("antigravity","antigravity", ExternalEditorType.ANTIGRAVITY_WINDOWS);

    /**
     * Null until the first lookup. After that it holds the found path, or null when nothing was
     * found or the lookup threw, so a lookup is never repeated for the same instance.
     */
    private AtomicReference<Path> cachedPath;

    private static ExternalEditor createEditor(String name, String command, ExternalEditorType.WindowsType windowsType) {
        return new ExternalEditor() {
            @Override
            @SneakyThrows
            protected Optional<Path> findExecutable() {
                // Linux and macOS search the local shell's program path; Windows tries the path
                // lookup first and falls back to installation detection only if that is empty.
                return switch (OsType.ofLocal()) {
                    case OsType.Linux ignored -> LocalShell.getShell().view().findProgram(command).map(FilePath::asLocalPath);
                    case OsType.MacOs ignored -> LocalShell.getShell().view().findProgram(command).map(FilePath::asLocalPath);
                    case OsType.Windows ignored ->
                            windowsType.determineFromPath().or(() -> windowsType.determineInstallation());
                };
            }

            @Override
            public String getNameKey() {
                return name;
            }
        };
    }

    protected abstract Optional<Path> findExecutable();

    /**
     * Exceptions from the lookup are reported through ErrorEventFactory instead of being thrown,
     * so callers just see an empty Optional.
     */
    private Optional<Path> getExecutablePath() {
        if (cachedPath == null) {
            cachedPath = new AtomicReference<>();
            try {
                cachedPath.set(findExecutable().orElse(null));
            } catch (Exception e) {
                ErrorEventFactory.fromThrowable(e).handle();
                cachedPath.set(null);
            }
        }

        return Optional.ofNullable(cachedPath.get());
    }

    public abstract String getNameKey();

    /**
     * Runs the lookup ahead of time so that later supports and launch calls read the cached
     * result.
     */
    public void init() {
        getExecutablePath();
    }

    public boolean supports(DataStore store) {
        if (getExecutablePath().isEmpty()) {
            return false;
        }

        if (store instanceof SshBaseStore || store instanceof VmSshStore || store instanceof TeleportStore) {
            return true;
        }

        return false;
    }

    public boolean openInEditor(DataStore store, FilePath filePath) throws Exception {
        // Launches only when the entry's config file is unset or resolves to the user's own SSH
        // config file; any other config file returns false without launching.
        if (store instanceof SshConfigHostStore s) {
            var noConfigFile = s.getConfig().getStore().getConfigFile() == null || s.getConfig().getStore().getConfigFile().toAbsoluteFilePath(LocalShell.getShell()).equals(SshConfig.getUserConfigFile(LocalShell.getShell()));
            if (!noConfigFile) {
                return false;
            }

            launchRemote(s.getHostEntry().getName(), s.getPassword(), filePath);
            return true;
        }

        // Starts the gateway tunnel first when the store routes through one, before the branches
        // below resolve a host and launch.
        if (store instanceof GatewayTunnelStore s && s.usesGatewayTunnelSession()) {
            s.startGatewayTunnelIfNeeded();
        }

        // Each SSH-like branch looks up a host entry and returns false if there is none. Otherwise
        // it applies the entry through SshConfigProcessor and launches under that entry's name.
        // The branches differ only in where the password comes from; Teleport uses
        // SecretNoneStrategy.
        if (store instanceof SshConfigStringStore s) {
            var he = SshConfigProcessor.findHostEntry(s);
            if (he.isEmpty()) {
                return false;
            }

            SshConfigProcessor.applyHostEntry(he.get());
            launchRemote(he.get().getName(), s.getPassword(), filePath);
            return true;
        }

        if (store instanceof SshStore s) {
            var he = SshConfigProcessor.findHostEntry(s);
            if (he.isEmpty()) {
                return false;
            }

            SshConfigProcessor.applyHostEntry(he.get());
            launchRemote(he.get().getName(), s.getPassword(), filePath);
            return true;
        }

        if (store instanceof CloudHostSshStore s) {
            var he = SshConfigProcessor.findHostEntry(s);
            if (he.isEmpty()) {
                return false;
            }

            SshConfigProcessor.applyHostEntry(he.get());
            launchRemote(he.get().getName(), s.getPassword(), filePath);
            return true;
        }

        if (store instanceof VmSshStore s) {
            var he = SshConfigProcessor.findHostEntry(s);
            if (he.isEmpty()) {
                return false;
            }

            SshConfigProcessor.applyHostEntry(he.get());
            launchRemote(he.get().getName(), s.getIdentity().unwrap().getPassword(), filePath);
            return true;
        }

        if (store instanceof TeleportStore s) {
            var he = SshConfigProcessor.findHostEntry(s);
            if (he.isEmpty()) {
                return false;
            }

            SshConfigProcessor.applyHostEntry(he.get());
            launchRemote(he.get().getName(), new SecretNoneStrategy(), filePath);
            return true;
        }

        return false;
    }

    /**
     * Copies the password first, then runs the cached executable with --remote, ssh-remote+<host
     * name> and the file as an absolute Unix path. orElseThrow fails here if no executable was
     * found.
     */
    private void launchRemote(String name, SecretRetrievalStrategy password, FilePath filePath) throws Exception {
        copyPassword(password);

        var cmd = CommandBuilder.of()
                .addFile(getExecutablePath().orElseThrow().toString())
                .add("--remote")
                .add("ssh-remote+" + name)
                .addFile(toUnixPath(filePath));
        LocalShell.getShell().executeSimpleCommand(cmd);
    }

    // Puts the password into the clipboard if it can be retrieved without user interaction
    private static void copyPassword(SecretRetrievalStrategy strategy) {
        var query = strategy.query();
        if (query == null || query.requiresUserInteraction()) {
            return;
        }

        // Only a NORMAL result reaches the clipboard; any other state leaves it unchanged.
        var r = query.query("Password for remote");
        if (r.getState() == SecretQueryState.NORMAL) {
            ClipboardHelper.copyPassword(r.getSecret());
        }
    }

    private static FilePath toUnixPath(FilePath file) {
        if (file == null) {
            return null;
        }

        // For example, "home/user/a.txt" becomes "/home/user/a.txt", while a path that already
        // starts with "/" is kept; either is then converted with toUnix.
        FilePath unixFile = file.startsWith("/") ? file : FilePath.of("/" + file);
        return unixFile.toUnix();
    }

}
