/*
 * Finds a local editor executable for each editor kind and uses it to open files on remote hosts
 * over SSH. Each shared instance comes from create, which supplies the per-OS lookup and a name
 * key. resolvePath runs that lookup once and caches the result, including a miss. isSupported
 * decides from the executable and the store type whether a store qualifies. launch turns a store
 * into an SSH target name, usually by writing a user config entry, and launchRemote then copies
 * any non-interactive password to the clipboard and runs the editor with a remote argument.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.ClipboardHelper;
import io.miraria.app.prefs.ExternalEditorType;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.SystemState;
import io.miraria.app.secret.SecretQueryState;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.proc.ProcessStoreMarker;
import io.miraria.ext.proc.cloud.CloudHostSshStore;
import io.miraria.ext.proc.teleport.TshNodeStore;
import io.miraria.ext.proc.vm.VmSshStore;

import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public abstract class EditorLauncher {

    /**
     * Shared instances, one per editor kind; each pairs a name key, the program name searched on
     * Linux and macOS, and the Windows lookup type.
     */
    public static final EditorLauncher vsCode =
            create("vscode", "code", ExternalEditorType.VSCODE_WINDOWS);

    public static final EditorLauncher vsCodeInsiders =
            create("vscodeInsiders", "code-insiders", ExternalEditorType.VSCODE_INSIDERS_WINDOWS);

    public static final EditorLauncher cursor =
            create("cursor", "cursor", ExternalEditorType.CURSOR_WINDOWS);

    public static final EditorLauncher windsurf =
        create("windsurf", "windsurf", ExternalEditorType.WINDSURF_WINDOWS);

    public static final EditorLauncher kiro =
            create("kiro", "kiro", ExternalEditorType.KIRO_WINDOWS);

    public static final EditorLauncher trae =
            create("trae", "trae", ExternalEditorType.TRAE_WINDOWS);

    public static final EditorLauncher vsCodium =
            create("vsCodium", "codium", ExternalEditorType.VSCODIUM_WINDOWS);

    public static final EditorLauncher antigravity =
            create("antigravity", "antigravity", ExternalEditorType.ANTIGRAVITY_WINDOWS);

    /**
     * Null means the lookup has not run yet. A reference holding null means the lookup ran and
     * found nothing or failed, so later calls do not retry it.
     */
    private AtomicReference<Path> cachedPath;

    private static EditorLauncher create(String nameKey, String programName, ExternalEditorType.WindowsType windowsType) {
        return new EditorLauncher() {
            @Override
            protected Optional<Path> findExecutable() throws Exception {
                // On Windows the PATH is checked first, and the installation lookup runs only when
                // that is empty; Linux and macOS both search the local shell's PATH for
                // programName.
                return switch (OsType.ofLocal()) {
                    case OsType.Windows ignored -> {
                        yield windowsType.determineFromPath().or(() -> windowsType.determineInstallation());
                    }
                    case OsType.Linux linux -> {
                        yield LocalShell.getShell().view().findProgram(programName).map(s -> s.asLocalPath());
                    }
                    case OsType.MacOs macos -> {
                        yield LocalShell.getShell().view().findProgram(programName).map(s -> s.asLocalPath());
                    }
                };
            }

            @Override
            public String getNameKey() {
                return nameKey;
            }
        };
    }

    protected abstract Optional<Path> findExecutable() throws Exception;

    /**
     * Synchronized so that concurrent first calls run findExecutable only once; an exception is
     * reported as an error event and then cached as not found.
     */
    private synchronized Optional<Path> resolvePath() {
        if (cachedPath == null) {
            cachedPath = new AtomicReference<>();
            try {
                var found = findExecutable();
                cachedPath.set(found.orElse(null));
            } catch (Exception ex) {
                ErrorEventFactory.fromThrowable(ex).handle();
                cachedPath.set(null);
            }
        }

        return Optional.ofNullable(cachedPath.get());
    }

    public abstract String getNameKey();

    /**
     * Runs the lookup now, so later isSupported and launch calls read the cached result.
     */
    public void init() {
        resolvePath();
    }

    /**
     * Returns false whenever no executable was found. A stateful store whose known shell dialect
     * has a dumb mode allowing no interaction is rejected before the type checks. Otherwise only
     * local-client SSH stores, VM stores that support SSH and TshNodeStore qualify.
     */
    public boolean isSupported(DataStore store) {
        if (resolvePath().isEmpty()) {
            return false;
        }

        if (store instanceof StatefulDataStore s
                && s.getState() instanceof SystemState systemState
                && systemState.getShellDialect() != null) {
            if (!systemState.getShellDialect().getDumbMode().supportsAnyPossibleInteraction()) {
                return false;
            }
        }

        if (store instanceof SshBaseStore s && s.isLocalClient()) {
            return true;
        }

        if (store instanceof VmSshStore s && s.supportsSsh()) {
            return true;
        }

        if (store instanceof TshNodeStore) {
            return true;
        }

        return false;
    }

    public boolean launch(DataStore store, FilePath file) throws Exception {
        // Checks run in order and the first matching type wins; a branch returns false when no
        // usable target can be built and true once the editor command has run.
        if (store instanceof WebtopMobileConnect s) {
            // The host name can only be passed on as is if it comes from the default user config file
            var isHostEntryOnly = s.getConfig().getStore().getConfigFile() == null ||
                    s.getConfig().getStore().getConfigFile().toAbsoluteFilePath(LocalShell.getShell())
                            .equals(SshConfig.getUserConfigFile(LocalShell.getShell()));
            if (!isHostEntryOnly) {
                return false;
            }

            // The host entry name is passed straight on as the target, so no config entry is
            // written for this case.
            launchRemote(s.getHostEntry().getName(), s.getPassword(), file);
            return true;
        }

        // Starts the gateway tunnel before any config entry is built; the branch above returns
        // before reaching this point.
        if (store instanceof ProcessStoreMarker tunnelStore && tunnelStore.usesGatewayTunnelSession()) {
            tunnelStore.startGatewayTunnelIfNeeded();
        }

        if (store instanceof SshConfigStringStore s) {
            // Builds a host entry for the store, then writeUserConfig writes it and returns the
            // string passed on as the target.
            var entry = SshConfigWriter.createHostConfigForControl(s);
            if (entry.isEmpty()) {
                return false;
            }

            launchRemote(SshConfigWriter.writeUserConfig(entry.get()), s.getPassword(), file);
            return true;
        }

        if (store instanceof SshStore s) {
            var entry = SshConfigWriter.createHostConfigForControl(s);
            if (entry.isEmpty()) {
                return false;
            }

            launchRemote(SshConfigWriter.writeUserConfig(entry.get()), s.getPassword(), file);
            return true;
        }

        if (store instanceof CloudHostSshStore s) {
            var entry = SshConfigWriter.createHostConfigForControl(s);
            if (entry.isEmpty()) {
                return false;
            }

            launchRemote(SshConfigWriter.writeUserConfig(entry.get()), s.getPassword(), file);
            return true;
        }

        if (store instanceof VmSshStore vm) {
            // VM stores use createHostConfig rather than the control variant, and their password
            // comes from the VM identity.
            var entry = SshConfigWriter.createHostConfig(vm);
            if (entry.isEmpty()) {
                return false;
            }

            launchRemote(
                    SshConfigWriter.writeUserConfig(entry.get()),
                    vm.getIdentity().unwrap().getPassword(),
                    file);
            return true;
        }

        return false;
    }

    private void launchRemote(String targetRef, SecretRetrievalStrategy passwordStrategy, FilePath file)
            throws Exception {
        // The clipboard is filled before the editor process starts.
        copyPassword(passwordStrategy);
        // orElseThrow throws NoSuchElementException when the cache holds no path.
        var cliPath = resolvePath().orElseThrow();
        var shell = LocalShell.getShell();
        // For target myhost and file home/user/a.txt this builds roughly: <editor> --remote
        // ssh-remote+myhost /home/user/a.txt.
        var cmd = CommandBuilder.of()
                .addFile(cliPath.toString())
                .add("--remote")
                .add("ssh-remote+" + targetRef)
                .addFile(toUnixPath(file));
        shell.executeSimpleCommand(cmd);
    }

    // Puts the password into the clipboard if it can be obtained without asking the user
    private static void copyPassword(SecretRetrievalStrategy passwordStrategy) {
        // A null query, or one that needs user input, leaves the clipboard untouched, and only a
        // NORMAL result is copied.
        var query = passwordStrategy.query();
        if (query == null || query.requiresUserInteraction()) {
            return;
        }

        var r = query.query("Password for remote", false);
        if (r.getState() != SecretQueryState.NORMAL) {
            return;
        }

        ClipboardHelper.copyPassword(r.getSecret());
    }

    /**
     * Null stays null. A path without a leading slash gets one, e.g. home/user becomes /home/user,
     * and the result is then converted with toUnix.
     */
    private static FilePath toUnixPath(FilePath path) {
        if (path == null) {
            return null;
        }

        var unixPath = path.startsWith("/") ? path : FilePath.of("/" + path);
        return unixPath.toUnix();
    }
}
