/*
 * Launches desktop editors that can open a remote folder over SSH, and decides which stores they
 * can serve. Each constant is built by create, which finds the editor's executable per local OS.
 * resolvePath caches that lookup on the first call, so init can warm it ahead of use. launch picks
 * an SSH host name from the store type, then launchRemote may copy the password to the clipboard
 * and runs the executable with a remote-target argument and the file path.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.DataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.ClipboardHelper;
import io.miraria.app.prefs.ExternalEditorType;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.secret.SecretQueryState;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.proc.ProcessStoreMarker;
import io.miraria.ext.proc.cloud.CloudHostSshStore;
import io.miraria.ext.proc.teleport.TeleportStore;
import io.miraria.ext.proc.vm.VmSshStore;

import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public abstract class ExternalEditor {

    public static final ExternalEditor vsCode = ExternalEditor.create(
            "vscode", "code", ExternalEditorType.VSCODE_WINDOWS);

    public static final ExternalEditor vsCodeInsiders = ExternalEditor.create(
            "vscodeInsiders", "code-insiders", ExternalEditorType.VSCODE_INSIDERS_WINDOWS);

    public static final ExternalEditor cursor = ExternalEditor.create(
            "cursor", "cursor", ExternalEditorType.CURSOR_WINDOWS);

    public static final ExternalEditor windsurf = ExternalEditor.create(
            "windsurf", "windsurf", ExternalEditorType.WINDSURF_WINDOWS);

    public static final ExternalEditor kiro = ExternalEditor.create(
            "kiro", "kiro", ExternalEditorType.KIRO_WINDOWS);

    public static final ExternalEditor trae = ExternalEditor.create(
            "trae", "trae", ExternalEditorType.TRAE_WINDOWS);

    public static final ExternalEditor vsCodium = ExternalEditor.create(
            "vsCodium", "codium", ExternalEditorType.VSCODIUM_WINDOWS);

    public static final ExternalEditor antigravity = ExternalEditor.create(
            "antigravity", "antigravity", ExternalEditorType.ANTIGRAVITY_WINDOWS);

    /**
     * nameKey becomes the label key for the editor, programName is the executable searched for on
     * Linux and macOS, and t is used only on Windows.
     */
    private static ExternalEditor create(String nameKey, String programName, ExternalEditorType.WindowsType t) {
        return new ExternalEditor() {
            @Override
            protected Optional<Path> determinePath() {
                var localOs = OsType.ofLocal();
                return switch (localOs) {
                    case OsType.Linux l -> LocalShell.getShell()
                            .view()
                            .findProgram(programName)
                            .map(e -> e.asLocalPath());
                    case OsType.MacOs m -> LocalShell.getShell()
                            .view()
                            .findProgram(programName)
                            .map(e -> e.asLocalPath());
                    // On Windows the PATH lookup runs first, and the installation lookup is tried
                    // only if it finds nothing.
                    case OsType.Windows w -> t.determineFromPath().or(t::determineInstallation);
                };
            }

            @Override
            public String getNameKey() {
                return nameKey;
            }
        };
    }

    /**
     * Stays null until the first resolvePath call. After that it holds the found path, or null
     * when nothing was found or the lookup threw.
     */
    private AtomicReference<Path> cachedPath;

    protected abstract Optional<Path> determinePath();

    /**
     * A failed or throwing lookup is cached as null too, so determinePath runs at most once per
     * editor and later calls return empty without retrying. Exceptions are reported through the
     * error event handler instead of being thrown to the caller.
     */
    private Optional<Path> resolvePath() {
        if (cachedPath == null) {
            cachedPath = new AtomicReference<>();
            try {
                cachedPath.set(determinePath().orElse(null));
            } catch (Exception ex) {
                ErrorEventFactory.fromThrowable(ex).handle();
                cachedPath.set(null);
            }
        }
        return Optional.ofNullable(cachedPath.get());
    }

    public abstract String getNameKey();

    /**
     * Calling this early moves the possibly slow program lookup out of the first menu or launch
     * request.
     */
    public void init() {
        resolvePath();
    }

    /**
     * Both conditions must hold: the executable was found, and the store is a local-client SSH
     * store, a VM SSH store or a Teleport store.
     */
    public boolean isApplicable(DataStore store) {
        if (resolvePath().isEmpty()) {
            return false;
        }
        return (store instanceof SshBaseStore sshBaseStore && sshBaseStore.isLocalClient())
                || store instanceof VmSshStore
                || store instanceof TeleportStore;
    }

    public boolean launch(DataStore store, FilePath file) throws Exception {
        // This type is checked before the tunnel start below, so a config-file host never triggers
        // startGatewayTunnelIfNeeded.
        if (store instanceof SshConfigFileHostStore configSshStore) {

            // The host entry name only means something to the editor when it comes from the
            // default SSH config file. A store backed by any other config file is refused with
            // false, while a null config file passes.
            if (configSshStore
                            .getConfig()
                            .getStore()
                            .getConfigFile()
                            != null
                    && !configSshStore
                            .getConfig()
                            .getStore()
                            .getConfigFile()
                            .toAbsoluteFilePath(LocalShell.getShell())
                            .equals(SshConfig.defaultConfigFile(LocalShell.getShell()))) {
                return false;
            }

            launchRemote(configSshStore.getHostEntry().getName(), configSshStore.getPassword(), file);
            return true;
        }

        // Runs before the type checks below, so any tunnel the connection depends on is up before
        // the editor tries to reach the host.
        if (store instanceof ProcessStoreMarker processStore && processStore.usesGatewayTunnelSession()) {
            processStore.startGatewayTunnelIfNeeded();
        }

        if (store instanceof SshConfigStringStore sshConfigStringStore) {
            // When a matching config host exists, installSshConfig writes it and returns the host
            // name that is passed to the editor. An empty result makes launch return false without
            // starting anything.
            var format = SshConfigFiles.getConfigHostFor(sshConfigStringStore);
            if (format.isEmpty()) {
                return false;
            }

            var entry = format.get();
            launchRemote(
                    SshConfigFiles.installSshConfig(entry), sshConfigStringStore.getPassword(), file);
            return true;
        }

        if (store instanceof SshStore sshStore) {
            var format = SshConfigFiles.getConfigHostFor(sshStore);
            if (format.isEmpty()) {
                return false;
            }

            var entry = format.get();
            launchRemote(
                    SshConfigFiles.installSshConfig(entry), sshStore.getPassword(), file);
            return true;
        }

        if (store instanceof CloudHostSshStore cloudHostStore) {
            var format = SshConfigFiles.getConfigHostFor(cloudHostStore);
            if (format.isEmpty()) {
                return false;
            }

            var entry = format.get();
            launchRemote(
                    SshConfigFiles.installSshConfig(entry),
                    cloudHostStore.getPassword(),
                    file);
            return true;
        }

        // Unlike the other SSH branches, the password comes from the VM store's unwrapped
        // identity.
        if (store instanceof VmSshStore vmSshStore) {
            var format = SshConfigFiles.getConfigHostFor(vmSshStore);
            if (format.isEmpty()) {
                return false;
            }

            var entry = format.get();
            launchRemote(
                    SshConfigFiles.installSshConfig(entry),
                    vmSshStore.getIdentity().unwrap().getPassword(),
                    file);
            return true;
        }

        // Teleport stores pass isApplicable but are never launched; they fall through to false
        // like any unmatched store.
        if (store instanceof TeleportStore teleportStore) {
            return false;
        }

        return false;
    }

    /**
     * The password copy comes before the launch, so it is already on the clipboard when the editor
     * asks for it. orElseThrow means this must only run after resolvePath has found the
     * executable.
     */
    private void launchRemote(String remoteName, SecretRetrievalStrategy passwordStrategy, FilePath file)
            throws Exception {
        copyPasswordToClipboard(passwordStrategy);

        var exec = resolvePath().orElseThrow();
        LocalShell.getShell()
                .executeSimpleCommand(CommandBuilder.of()
                        .addFile(exec.toString())
                        .add("--remote")
                        .add("ssh-remote+" + remoteName)
                        .addFile(toUnixPath(file)));
    }

    /**
     * Copies only when a query exists, needs no user interaction, and returns the NORMAL state.
     * Otherwise it returns silently, leaving the user to type the password.
     */
    private static void copyPasswordToClipboard(SecretRetrievalStrategy passwordStrategy) {
        var secretQuery = passwordStrategy.query();
        if (secretQuery == null) {
            return;
        }

        if (secretQuery.requiresUserInteraction()) {
            return;
        }

        var r = secretQuery.query("Password for remote");
        if (r.getState() != SecretQueryState.NORMAL) {
            return;
        }

        ClipboardHelper.copyPassword(r.getSecret());
    }

    /**
     * The remote path is forced to be absolute and in Unix form. For example, home/u/x becomes
     * /home/u/x, and /etc/hosts is kept as it is.
     */
    private static FilePath toUnixPath(FilePath f) {
        if (f == null) {
            return null;
        }

        var startingWithSlash = f.startsWith("/") ? f : FilePath.of("/" + f);
        return startingWithSlash.toUnix();
    }
}
