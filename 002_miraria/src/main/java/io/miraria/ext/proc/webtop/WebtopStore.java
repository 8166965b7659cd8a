/*
 * Models a remote desktop container whose shell is reached by running "su abc" inside the host
 * store's shell, and drives the installed program there. Every remote operation first calls
 * getOrStartSession, which reuses a live singleton session or starts a new one. The new session's
 * init step polls for the program, reads its version and records it in the state. That stored
 * version then picks the "-ptb" or plain executable and data directory for later commands.
 * transferSettings copies local preferences, the license, selected cache files and the accent
 * colour into the container, stopping the daemon first and starting it again last.
 */
package io.miraria.ext.proc.webtop;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.core.AppProperties;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.ColorHelper;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.process.StubShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.store.DependentDataStore;
import io.miraria.app.ext.ShellSession;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.store.VersionStoreState;
import io.miraria.core.FilePath;
import io.miraria.core.JacksonMapper;
import io.miraria.app.util.ThreadHelper;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.util.Validators;
import io.miraria.app.webtop.WebtopApp;
import io.miraria.ext.base.service.ServiceHelper;
import io.miraria.ext.proc.docker.DockerStore;
import io.miraria.ext.proc.git.GitRemote;
import io.miraria.ext.proc.netbird.NetbirdCommandView;
import io.miraria.ext.proc.proxmox.ProxmoxContainerStore;
import io.miraria.ext.proc.ssh.SshKeygenStrategy;
import io.miraria.ext.proc.tailscale.TailscaleCommand;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.paint.Color;

import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * All fields are final, so the only thing that changes after building is the version state, which
 * is read through getState and written through setState in newSession.
 */
@Value
@Jacksonized
@SuperBuilder(toBuilder = true)
@JsonTypeName("webtop")
public final class WebtopStore
        implements DataStore, DependentDataStore, SingletonSessionStore<ShellSession>, StatefulDataStore<VersionStoreState> {

    /**
     * The container store the desktop runs in. isLocal and open only recognise Docker and Proxmox
     * container stores here, while newSession opens a shell on any store.
     */
    private final DataStoreEntryRef<ShellStore> host;

    /**
     * True only when the recorded version contains "PTB", as in "MiraRia PTB v<output>" written by
     * newSession. A null version, or the empty state set on startup failure, gives false.
     */
    private boolean isPtb() {
        if (getState().getVersion() != null && getState().getVersion().contains("PTB")) {
            return true;
        }

        return false;
    }

    /**
     * The executable is picked from the stored state, so before any session has initialised,
     * commands go to the plain "miraria" name.
     */
    private CommandBuilder commandBase() {
        return CommandBuilder.of().add(isPtb() ? "miraria-ptb" : "miraria");
    }

    @Override
    public Class<VersionStoreState> getStateClass() {
        return VersionStoreState.class;
    }

    /**
     * A store that cannot be cached to storage has no cached session, so only a local host is
     * served, through the shared local shell. Otherwise a live cached session is reused and
     * wrapped in a StubShellControl, and a dead one is stopped and replaced by a fresh start.
     */
    @SneakyThrows
    public ShellControl getOrStartSession() {
        if (!canCacheToStorage()) {
            if (isLocal()) {
                return LocalShell.get(WebtopStore.class);
            } else {
                throw new IllegalStateException("Remote non-stored webtop store is not supported");
            }
        }

        var session = getSession();
        if (session != null) {
            session.getShellControl().refreshRunningState();
            if (session.checkAliveQuiet()) {
                session.getShellControl().waitForSubShellExit();
                return new StubShellControl(session.getShellControl());
            } else {
                stopSessionIfNeeded();
            }
        }

        var started = startSessionIfNeeded();
        return new StubShellControl(started.getShellControl());
    }

    /**
     * An unset MIRARIA_VPN variable gives empty, and a value that ofOptionsName does not map may
     * give empty too.
     */
    public Optional<WebtopVpnType> queryVpnType() throws Exception {
        var shellControl = getOrStartSession();
        var env = shellControl.view().getEnvironmentVariable("MIRARIA_VPN");
        if (env.isPresent()) {
            return WebtopVpnType.ofOptionsName(env.get());
        }

        return Optional.empty();
    }

    public Optional<String> queryTailscaleDeviceName() throws Exception {
        var shellControl = getOrStartSession();
        var ts = new TailscaleCommand(shellControl);
        return ts.getSelfHostName();
    }

    public Optional<String> queryNetbirdFqdn() {
        var shellControl = getOrStartSession();
        var nb = new NetbirdCommandView(shellControl);
        return nb.getFqdn();
    }

    /**
     * Makes an Ed25519 key pair in the local temp directory, deletes both local files after
     * reading them, appends the public key to the remote user's authorized_keys, and returns both
     * halves. Math.abs keeps Integer.MIN_VALUE negative, so the name can be "key--2147483648.key",
     * which is still a valid file name.
     */
    public SshKeyPair generateSshKeyPair(String comment) throws Exception {
        var shellControl = getOrStartSession();
        var options = SshKeygenStrategy.Ed25519.builder().build();
        var file = AppSystemInfo.ofCurrent().getTemp().resolve("key-" + Math.abs(new Random().nextInt()) + ".key");
        // Removes a leftover file with the same random name so key generation does not find an
        // existing file.
        Files.deleteIfExists(file);
        options.generateKey(comment, null, file);
        var priv = Files.readAllBytes(file);
        var pub = Files.readString(Path.of(file + ".pub"));
        Files.deleteIfExists(file);
        Files.deleteIfExists(Path.of(file + ".pub"));

        // Add to authorized keys
        var p = shellControl.view().userHome().join(".ssh", "authorized_keys");
        shellControl.view().mkdir(p.getParent());
        // Stripping stops blank lines from building up: existing "a\n\n" becomes "a\n<pub>\n". A
        // missing or blank file becomes just "<pub>\n".
        var existing = shellControl.view().fileExists(p)
                ? shellControl.view().readTextFile(p).strip()
                : null;
        var updated =
                existing == null || existing.isBlank() ? pub + "\n" : existing + "\n" + pub + "\n";
        shellControl.view().writeTextFile(p, updated);

        return new SshKeyPair(pub, priv);
    }

    /**
     * The remote data directory is ".miraria-ptb" or ".miraria" under the remote user's home,
     * chosen the same way as commandBase.
     */
    public FilePath getDataDir() throws Exception {
        var shellControl = getOrStartSession();
        return shellControl.view().userHome().join(isPtb() ? ".miraria-ptb" : ".miraria");
    }

    /**
     * Runs a fixed script path inside the container instead of commandBase, so it does not depend
     * on the stored version.
     */
    public void startDaemon() throws Exception {
        var shellControl = getOrStartSession();
        shellControl.command(CommandBuilder.of().add("/defaults/miraria_start.sh"))
                .execute();
    }

    /**
     * A graceful stop that waits comes first. A force stop follows only when executeAndCheck
     * returns false, and its own result is ignored.
     */
    public void stopDaemon() throws Exception {
        var shellControl = getOrStartSession();
        var handled = shellControl
                .command(commandBase().add("daemon", "stop", "--wait"))
                .executeAndCheck();
        if (!handled) {
            shellControl
                    .command(commandBase().add("daemon", "stop", "--force"))
                    .executeAndCheck();
        }
    }

    /**
     * A Docker host counts as local when its command host is the local entry, and a Proxmox
     * container when its install host is. Any other store type always counts as local.
     */
    public boolean isLocal() {
        var store = host.getStore();
        if (store instanceof DockerStore docker) {
            var ctx = docker.getContext().getStore();
            var dockerCommandHost =
                    ctx.getCmd().getStore().getHost();
            return DataStorage.get().local().equals(dockerCommandHost.get());
        }

        if (store instanceof ProxmoxContainerStore prox) {
            var proxHost =
                    prox.getInstall().getStore().getHost();
            return DataStorage.get().local().equals(proxHost.get());
        }

        return true;
    }

    @SneakyThrows
    public void openMobileConnectDialog() {
        var shellControl = getOrStartSession();
        shellControl
                .command(CommandBuilder.of()
                        .add(commandBase())
                        .add("open")
                        .addQuoted("miraria://webtop/mobile-connect"))
                .execute();
    }

    @SneakyThrows
    public void installApps(List<WebtopApp> apps) {
        if (apps.isEmpty()) {
            return;
        }

        var shellControl = getOrStartSession();
        var s = apps.stream().map(a -> a.getId()).collect(Collectors.joining(";"));
        shellControl
                .command(CommandBuilder.of()
                        .add(commandBase())
                        .add("open")
                        .addQuoted("miraria://webtop/install-packages/" + s))
                .execute();
    }

    /**
     * Launches the service mapped to container port 3000, searched as a mapped service for Docker
     * and as a custom service for Proxmox. Nothing happens when no service is found or the host is
     * another type.
     */
    @SneakyThrows
    public void open() {
        var s = host.get().getStore();
        if (s instanceof DockerStore docker) {
            var section = ServiceHelper.findMappedServiceStore(docker.getSelfEntry().ref(), 3000);
            if (section.isPresent()) {
                var ds = section.get().get();
                ds.getProvider().launch(ds).run();
            }
            return;
        }

        if (host.get().getStore() instanceof ProxmoxContainerStore pve) {
            var section = ServiceHelper.findCustomServiceStore(pve.getSelfEntry().ref(), 3000);
            if (section.isPresent()) {
                var ds = section.get().get();
                ds.getProvider().launch(ds).run();
            }
        }
    }

    @SneakyThrows
    public void transferSettings() {
        // Without a local preferences file the method returns at once, so the license, cache files
        // and accent colour are not copied either.
        var storageFile = AppProperties.get().getDataDir().resolve("settings", "preferences.json");
        if (!Files.exists(storageFile)) {
            return;
        }

        var content = Files.readString(storageFile);
        // To remove local settings
        var node = JacksonMapper.getDefault().readTree(content);

        var excludes = new ArrayList<String>();

        // Only exclude local repos, not remote ones
        var prefs = AppPrefs.get();
        // Only a git remote that parses to a file remote is excluded, so remote repository URLs
        // still carry over. HTTP API enablement, the API key and UI scale are always excluded.
        if (prefs.storageGitRemote().get() != null) {
            var parsed = GitRemote.parse(prefs.storageGitRemote().get());
            if (parsed.isPresent() && parsed.get() instanceof GitRemote.FileRemote) {
                excludes.add(prefs.getMapping(prefs.storageGitRemote()).getKey());
            }
        }
        excludes.add(prefs.getMapping(prefs.enableHttpApi()).getKey());
        excludes.add(prefs.getMapping(prefs.apiKey()).getKey());
        excludes.add(prefs.getMapping(prefs.uiScale()).getKey());
        // The cast assumes the preferences JSON has an object at the top level.
        for (String exclude : excludes) {
            ((ObjectNode) node).remove(exclude);
        }

        var shellControl = getOrStartSession();

        // All settings files below are written while the remote daemon is stopped, and startDaemon
        // at the end brings it back.
        stopDaemon();

        var settings = getDataDir().join("settings");
        shellControl.view().mkdir(settings);
        var target = getDataDir().join("settings", "preferences.json");
        shellControl.view().writeTextFile(target, node.toPrettyString());

        var licenseFile = AppProperties.get().getDataDir().resolve("settings", "license");
        var targetLicenseFile = getDataDir().join("settings", "license");
        if (Files.exists(licenseFile)) {
            shellControl.view().writeRawFile(targetLicenseFile, Files.readAllBytes(licenseFile));
        }

        shellControl.view().mkdir(getDataDir().join("cache"));

        var cacheFiles = List.of(
                "disabledIconSources",
                "sortMode",
                "hashicorpVaultConfig",
                "openBaoConfig",
                "httpProxyTest",
                "recentQuickConnections",
                "recentSearches",
                "recentUrls",
                "selectedCategory",
                "transferSpeedEstimate",
                "enabledRoles");
        // A cache file is copied only when it exists locally and is absent remotely, so remote
        // cache files that already exist are never overwritten.
        for (String cacheFile : cacheFiles) {
            var localFile = AppProperties.get().getDataDir().resolve("cache").resolve(cacheFile + ".cache");
            if (!Files.exists(localFile)) {
                continue;
            }

            var f = getDataDir().join("cache", cacheFile + ".cache");
            if (!shellControl.view().fileExists(f)) {
                shellControl.view().writeTextFile(f, Files.readString(localFile));
            }
        }

        // Try to set accent color
        AtomicReference<Color> accent = new AtomicReference<>();
        // The accent colour has to be read on the JavaFX thread. The call blocks until it is read,
        // and the AtomicReference carries the value out of the lambda.
        PlatformThread.runLaterIfNeededBlocking(() -> {
            accent.set(Platform.getPreferences().getAccentColor());
        });
        // Without a platform accent colour, kdeglobals is left untouched.
        if (accent.get() != null) {
            var s = ColorHelper.toRgb(accent.get());
            // $HOME is left for the remote shell to expand, and the colour string is quoted as a
            // single argument.
            shellControl
                    .command(CommandBuilder.of()
                            .add(
                                    "kwriteconfig6",
                                    "--file",
                                    "$HOME/.config/kdeglobals",
                                    "--group",
                                    "General",
                                    "--key",
                                    "AccentColor")
                            .addQuoted(s))
                    .execute();
        }

        startDaemon();
    }

    @Override
    public void checkComplete() throws ValidationException {
        Validators.nonNull(host);
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(host);
    }

    /**
     * Builds the session on the host's standalone shell, using a sub shell that switches user with
     * su. With an init command, that command is passed as su's extra argument.
     */
    @Override
    public ShellSession newSession() {
        return new ShellSession(() -> {
            var shellControl = host.getStore().standaloneControl();
            var subShell = shellControl.subShell();
            subShell.setDumbOpen(new ShellOpenFunction() {

                @Override
                public CommandBuilder prepareWithoutInitCommand() {
                    return CommandBuilder.of().add("su", "abc");
                }

                @Override
                public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                    return CommandBuilder.of().add("su", "abc", command);
                }
            });
            subShell.onInit(shellControl1 -> {
                var progTout = 120;
                int i;
                // Polls up to 120 times, one second apart, for either executable. If it only
                // appears after the first try, an extra 10 seconds pass before continuing, so the
                // worst wait is about 130 seconds.
                for (i = 0; i < progTout; i++) {
                    var found = subShell.view().findProgram("miraria").isPresent()
                            || subShell.view().findProgram("miraria-ptb").isPresent();
                    if (found) {
                        // Wait longer if the installation only showed up after polling
                        if (i > 0) {
                            ThreadHelper.sleep(10000);
                        }
                        break;
                    }

                    ThreadHelper.sleep(1000);
                }

                // The loop runs to 120 only when neither executable was found, which is reported
                // as an expected error instead of an internal one.
                if (i == progTout) {
                    throw ErrorEventFactory.expected(new IllegalStateException(
                            "Connection to webtop succeeded but no MiraRia installation was detected after timeout"));
                }

                // When both executables exist, the "-ptb" one wins, for the version query and for
                // every later command through isPtb.
                var isPtb = subShell.view().findProgram("miraria-ptb").isPresent();
                var v = "v" + subShell.command(CommandBuilder.of()
                                .add(isPtb ? "miraria-ptb" : "miraria", "version"))
                        .readStdoutOrThrow();
                setState(VersionStoreState.builder()
                        .version("MiraRia " + (isPtb ? "PTB " : "") + v)
                        .build());
            });
            // A failed start clears the version, so isPtb falls back to false and the provider
            // badge has no version.
            subShell.onStartupFail(exit -> {
                setState(VersionStoreState.builder().build());
            });
            return subShell;
        });
    }

    /**
     * The public key is the text of the ".pub" file, and the private key is the raw bytes of the
     * key file.
     */
    @Value
    public static class SshKeyPair {
        String publicKey;
        byte[] privateKey;
    }
}
