package io.miraria.ext.proc.ssh;

import io.miraria.app.action.LauncherUrlProvider;
import io.miraria.app.action.QuickConnectProvider;
import io.miraria.app.core.AppInstallation;
import io.miraria.app.core.MiraRiaDaemon;
import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.core.window.AppMainWindow;
import io.miraria.app.ext.DataStoreProviders;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.SingletonSessionStoreProvider;
import io.miraria.app.hub.action.impl.ScanHubLeafProvider;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretPromptStrategy;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.FilePath;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.ssh.InPlaceKeyStrategy;
import io.miraria.ext.base.identity.ssh.KeyFileStrategy;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.base.identity.ssh.OpenSshAgentStrategy;
import io.miraria.ext.proc.tunnel.DynamicTunnelStore;
import io.miraria.ext.proc.user.VaultDialogs;
import io.miraria.ext.proc.tunnel.SshLocalTunnelStore;
import io.miraria.ext.proc.tunnel.SshRemoteTunnelStore;
import io.miraria.ext.proc.tunnel.SshTunnelGroupStore;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SSH connections against a real OpenSSH server; a password reaches ssh through the askpass of the packaged command
 * line, so these run after the package phase with the daemon's beacon served in this JVM.
 */
class SshStoreIT {

    /**
     * An address of this machine that ssh doesn't take as its own, so that it checks the server's host key.
     */
    private static final String REMOTE_ADDRESS = "198.51.100.7";
    /**
     * Address of the second server in the host key test; it sits on the loopback interface only
     * while that server is open.
     */
    private static final String LAN_ADDRESS = "192.168.213.7";

    /**
     * Started once in start() and closed in stop(); every test connects to its port.
     */
    private static SshServer server;

    @BeforeAll
    static void start() throws Exception {
        // startOn puts the address on the loopback interface and adds a ListenAddress for it,
        // which needs root.
        server = SshServer.startOn(REMOTE_ADDRESS);
        // The local shell puts the data dir's bin folder on its PATH: a stand-in for the editor's command goes there
        var bin = Files.createDirectories(Path.of(System.getProperty("io.miraria.app.dataDir"), "bin"));
        Files.writeString(bin.resolve("code"), "#!/bin/sh\necho \"$@\" > \"$0.args\"\n");
        bin.resolve("code").toFile().setExecutable(true);
        // Files the app writes under the home folder, such as the .ssh/config the editor test
        // reads, end up in the server's temporary folder, which close() deletes.
        System.setProperty("user.home", server.dir.toString());
        // Binding port 0 and closing the socket yields a port that was free a moment ago; the
        // daemon binds it later.
        try (var socket = new ServerSocket(0)) {
            System.setProperty("io.miraria.app.beaconPort", String.valueOf(socket.getLocalPort()));
        }
        // The installation folder is target, where the package phase left the command line whose
        // askpass passes passwords to ssh.
        System.setProperty(AppInstallation.INSTALLATION_DIR_PROPERTY, Path.of("target").toAbsolutePath().toString());
        System.setProperty(MiraRiaDaemon.MODE_PROPERTY, "background");
        // Every property above must be set before this call, since the daemon starts with them.
        MiraRiaDaemon.main(new String[0]);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        AppOperationMode.shutdown();
    }

    private static SshStore host(IdentityValue identity) {
        return SshStore.builder()
                .host(HostAddress.of("127.0.0.1"))
                .port(server.port)
                .identity(identity)
                .useGatewayWithProxyJump(false)
                .build();
    }

    private static KeyFileStrategy keyFile() {
        return new KeyFileStrategy(
                ContextualFileReference.of(server.clientKey.toString()), new SecretNoneStrategy(), false);
    }

    private static String whoami(ShellStore store) throws Exception {
        return run(store, "whoami");
    }

    private static String run(ShellStore store, String command) throws Exception {
        // The entry name is built from the store's hash code. Deleting it in finally keeps a
        // failed command from leaving it stored. readStdoutOrThrow throws when the command fails,
        // so a failed login surfaces as an exception.
        var entry = DataStorage.get().addStoreIfNotPresent("ssh " + store.hashCode(), store);
        try (var sc = entry.<ShellStore>ref().getStore().standaloneControl().start()) {
            return sc.command(command).readStdoutOrThrow();
        } finally {
            DataStorage.get().deleteStoreEntry(entry);
        }
    }

    @Test
    void hostLogsInWithPasswordOrKeyFile() throws Exception {
        var password = new SecretInPlaceStrategy(InPlaceSecretValue.of(SshServer.PASSWORD));
        // Password only, with no key.
        assertEquals(SshServer.USER, whoami(host(IdentityValue.of(SshServer.USER, password, new NoIdentityStrategy()))));

        var key = keyFile();
        assertEquals(SshServer.USER, whoami(host(IdentityValue.of(SshServer.USER, new SecretNoneStrategy(), key))));

        var wrong = new SecretInPlaceStrategy(InPlaceSecretValue.of("not-the-password"));
        // Any exception counts, since a refused login can fail at several steps.
        assertThrows(Exception.class, () -> whoami(host(IdentityValue.of(SshServer.USER, wrong, new NoIdentityStrategy()))));
    }

    @Test
    void promptedPasswordIsAskedForInADialog() throws Exception {
        // Only in GUI mode does the prompt strategy show a dialog.
        AppOperationMode.switchTo(AppOperationMode.GUI);
        try {
            var store = host(IdentityValue.of(SshServer.USER, new SecretPromptStrategy(), new NoIdentityStrategy()));
            // whoami blocks until the dialog is answered, so it runs on its own thread; get()
            // returns its result or rethrows its failure wrapped.
            var login = new FutureTask<>(() -> whoami(store));
            new Thread(login).start();
            var dialog = VaultDialogs.await("Authentication", null);
            VaultDialogs.type(dialog, SshServer.PASSWORD);
            VaultDialogs.press(dialog, "OK");
            assertEquals(SshServer.USER, login.get());
        } finally {
            // Without a window nothing asks: the other tests' wrong passwords fail at once
            AppOperationMode.switchTo(AppOperationMode.BACKGROUND);
        }
    }

    @Test
    void newHostKeyIsTrustedOnlyWhenConfirmed() throws Exception {
        PlatformThread.startToolkit();
        // The preference is shared app state, so the finally block turns it off again.
        AppPrefs.get().setFromExternal(AppPrefs.get().dontAcceptNewHostKeys(), true);
        // The same key file host, aimed at the address ssh does not take as local, so the server's
        // key is checked.
        var store = host(IdentityValue.of(SshServer.USER, new SecretNoneStrategy(), keyFile())).toBuilder()
                .host(HostAddress.of(REMOTE_ADDRESS))
                .build();
        try {
            var refused = new FutureTask<>(() -> whoami(store));
            new Thread(refused).start();
            var first = VaultDialogs.await("SSH trust key", null);
            // Cancelling refuses the key, so the login fails and get() throws ExecutionException.
            VaultDialogs.press(first, "Cancel");
            assertThrows(ExecutionException.class, refused::get);

            var trusted = new FutureTask<>(() -> whoami(store));
            new Thread(trusted).start();
            VaultDialogs.press(VaultDialogs.await("SSH trust key", first), "OK");
            // Confirming the key lets the second login through.
            assertEquals(SshServer.USER, trusted.get());
            // The key is known now: no more question
            assertEquals(SshServer.USER, whoami(store));

            // A host of the local network is asked for in the same way
            try (var lan = SshServer.startOn(LAN_ADDRESS)) {
                // The second server's own client key and port, reached through its local network
                // address.
                var lanStore = lan.host().toBuilder().host(HostAddress.of(LAN_ADDRESS)).build();
                var lanRefused = new FutureTask<>(() -> whoami(lanStore));
                new Thread(lanRefused).start();
                VaultDialogs.press(VaultDialogs.await("SSH trust key", null), "Cancel");
                // Leaving the try closes the server, which removes the address and the known host
                // line ssh kept for it.
                assertThrows(ExecutionException.class, lanRefused::get);
            }
        } finally {
            AppPrefs.get().setFromExternal(AppPrefs.get().dontAcceptNewHostKeys(), false);
        }
    }

    @Test
    void hostAddedThroughItsDialogOpensInTheTerminal() throws Exception {
        // Run once with a key file path and once with an in-place password.
        addAndLaunch("launchhost", KeyFileStrategy.class, server.clientKey.toString());
        addAndLaunch("passwordhost", SecretInPlaceStrategy.class, SshServer.PASSWORD);
    }

    /**
     * Adds a host through the ssh dialog of the add menu, with the chosen kind of password or identity and its text.
     */
    private static void addAndLaunch(String name, Class<?> kind, String secret) throws Exception {
        var dialog = StandInDaemon.creationDialog("ssh");
        StandInDaemon.choose(dialog, kind);
        // Typed in field order: name, address, port, user, then the key path or the password.
        VaultDialogs.type(dialog, name, "127.0.0.1", String.valueOf(server.port), SshServer.USER, secret);
        // The address field takes the typed address as Enter does
        PlatformThread.runLaterIfNeededBlocking(
                () -> ((ComboBox<?>) dialog.getScene().getRoot().lookup(".combo-box")).commitValue());
        // The dialog's OK stores the host under the typed name.
        VaultDialogs.press(dialog, "OK");
        var entry = StandInDaemon.stored(name);
        try {
            // $((6*7)) only becomes 42 when a shell runs the command, so output containing "-42"
            // shows the command ran remotely and was not just echoed; launch waits for that text.
            var out = StandInDaemon.launch(name, "'echo $(whoami)-$((6*7))'", o -> o.contains("-42"));
            assertTrue(out.contains(SshServer.USER + "-42"), out);
            // The terminal's init script shows the message of the day, which the server leaves to the login shell
            var motd = Files.readAllLines(Path.of("/etc/motd")).stream().filter(l -> !l.isBlank()).findFirst();
            assertTrue(out.contains(motd.orElseThrow()), out);
        } finally {
            DataStorage.get().deleteStoreEntry(entry);
        }
    }

    @Test
    void generatedKeyLogsInAsInPlaceKey() throws Exception {
        var output = server.dir.resolve("generated");
        // Writes the key pair to output and output.pub, then appends the public key to
        // authorized_keys so the server accepts it.
        SshKeygenStrategy.Ed25519.builder().build().generateKey("miraria test", null, output);
        Files.writeString(server.dir.resolve("authorized_keys"), Files.readString(Path.of(output + ".pub")),
                StandardOpenOption.APPEND);
        // The private key goes into the store as bytes, not as a file path.
        var key = InPlaceKeyStrategy.builder()
                .key(InPlaceSecretValue.of(Files.readAllBytes(output)))
                .password(new SecretNoneStrategy())
                .publicKey(Files.readString(Path.of(output + ".pub")))
                .build();
        assertEquals(SshServer.USER, whoami(host(IdentityValue.of(SshServer.USER, new SecretNoneStrategy(), key))));
    }

    @Test
    void agentIdentityLogsIn() throws Exception {
        // The agent listens at the path in SSH_AUTH_SOCK, the variable ssh reads, so ssh can find
        // it; any leftover file at that path is removed first.
        var socket = Path.of(System.getenv("SSH_AUTH_SOCK"));
        Files.deleteIfExists(socket);
        // -D keeps the agent in the foreground, so destroy() in finally stops it.
        var agent = new ProcessBuilder("ssh-agent", "-D", "-a", socket.toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        try {
            // Polls up to 200 times 50 ms, 10 seconds, for the agent's socket.
            for (int i = 0; i < 200 && !Files.exists(socket); i++) {
                Thread.sleep(50);
            }
            var add = new ProcessBuilder("ssh-add", "-q", server.clientKey.toString()).inheritIO().start();
            // Exit code 0 means ssh-add loaded the client key into the agent.
            assertEquals(0, add.waitFor());
            var identity = OpenSshAgentStrategy.builder().forwardAgent(false).build();
            assertEquals(SshServer.USER, whoami(host(IdentityValue.of(SshServer.USER, new SecretNoneStrategy(), identity))));
        } finally {
            agent.destroy();
        }
    }

    @Test
    void x11IsForwardedWhenAsked() throws Exception {
        var key = keyFile();
        var identity = IdentityValue.of(SshServer.USER, new SecretNoneStrategy(), key);
        // With forwarding the session gets a DISPLAY on localhost; without it the echo prints an
        // empty line.
        assertTrue(run(host(identity).toBuilder().forwardX11(true).build(), "echo $DISPLAY").startsWith("localhost:1"));
        assertEquals("", run(host(identity), "echo $DISPLAY"));
    }

    @Test
    void editorOpensTheHostThroughItsRemoteExtension() throws Exception {
        var key = keyFile();
        var entry = DataStorage.get().addStoreIfNotPresent(
                "editor host", host(IdentityValue.of(SshServer.USER, new SecretNoneStrategy(), key)));
        try {
            // One launcher accepts this host and the other does not.
            assertTrue(EditorLauncher.vsCode.isSupported(entry.getStore()));
            assertFalse(EditorLauncher.cursor.isSupported(entry.getStore()));
            SshVsCodeActionProvider.Action.builder()
                    .ref(entry.ref())
                    .file(FilePath.of("/tmp"))
                    .build()
                    .executeImpl();
            // The arguments look like "--remote ssh-remote+<alias> /tmp"; the first and third are
            // checked directly, and the alias is what follows the prefix in the second.
            var args = Files.readString(Path.of(System.getProperty("io.miraria.app.dataDir"), "bin", "code.args"))
                    .strip()
                    .split(" ");
            assertEquals(List.of("--remote", "/tmp"), List.of(args[0], args[2]));
            var alias = args[1].substring("ssh-remote+".length());
            // The alias must appear in .ssh/config under the home set in start(), together with
            // the server's port.
            var config = Files.readString(server.dir.resolve(".ssh").resolve("config"));
            assertTrue(config.contains("Host " + alias), config);
            assertTrue(config.contains("Port " + server.port), config);
        } finally {
            DataStorage.get().deleteStoreEntry(entry);
        }
    }

    @Test
    void configFileListsItsHostsWithTheirIdentity() throws Exception {
        var config = server.dir.resolve("config");
        // alpha has a full login, beta only a HostName, and a wildcard pattern follows them; only
        // the two named hosts become children.
        Files.writeString(config, String.join("\n",
                "Host alpha",
                "  HostName 127.0.0.1",
                "  Port " + server.port,
                "  User " + SshServer.USER,
                "  IdentityFile " + server.clientKey,
                "Host beta",
                "  HostName 127.0.0.1",
                "Host *.example",
                "  User nobody",
                ""));
        var storage = DataStorage.get();
        var file = storage.addStoreIfNotPresent("config", SshConnectionStore.builder()
                .host(storage.local().ref())
                .configFile(ContextualFileReference.of(config.toString()))
                .build());
        try {
            // refreshChildren returns true once it has read the file.
            assertTrue(storage.refreshChildren(file));
            var children = storage.getStoreChildren(file);
            assertEquals(Set.of("alpha", "beta"), children.stream().map(DataStoreEntry::getName).collect(Collectors.toSet()));

            var alpha = children.stream().filter(e -> e.getName().equals("alpha")).findFirst().orElseThrow();
            // alpha's store type is asserted, and its key file identity comes from the
            // IdentityFile line.
            var host = assertInstanceOf(WebtopMobileConnect.class, alpha.getStore());
            var identity = assertInstanceOf(KeyFileStrategy.class, host.getIdentity().unwrap().getSshIdentity());
            assertEquals(server.clientKey.toString(), identity.getFile().toString());
            // alpha connects with the port, user and key taken from the file.
            try (var sc = host.standaloneControl().start()) {
                assertEquals(SshServer.USER, sc.command("whoami").readStdoutOrThrow());
            }

            StoreViewState.init();
            // The extract action replaces alpha's inline identity with a reference to a new
            // identity entry, named after the key file, client_key.
            new SshConfigIdentityExtractProvider().createAction(file.ref()).executeImpl();
            var extracted = storage.getStoreEntry(alpha.getUuid()).<WebtopMobileConnect>ref().getStore().getIdentity();
            assertInstanceOf(IdentityValue.Ref.class, extracted);
            assertEquals("client_key", storage.getStoreEntryIfPresent(extracted.unwrap(), false).orElseThrow().getName());
        } finally {
            storage.deleteStoreEntry(file);
        }
    }

    @Test
    void configDirectoryListsTheHostsOfItsConfigFile() throws Exception {
        // The file is named config and the store gets its folder, not the file, so the hosts are
        // read from the config inside that folder.
        Files.writeString(server.dir.resolve("config"), String.join("\n",
                "Host gamma",
                "  HostName 127.0.0.1",
                "  Port " + server.port,
                "  User " + SshServer.USER,
                "  IdentityFile " + server.clientKey,
                ""));
        var storage = DataStorage.get();
        var dir = storage.addStoreIfNotPresent("config dir", SshConnectionStore.builder()
                .host(storage.local().ref())
                .configFile(ContextualFileReference.of(server.dir.toString()))
                .build());
        try {
            assertTrue(storage.refreshChildren(dir));
            var gamma = storage.getStoreChildren(dir).stream()
                    .filter(e -> e.getName().equals("gamma"))
                    .findFirst()
                    .orElseThrow();
            try (var sc = gamma.<ShellStore>ref().getStore().standaloneControl().start()) {
                assertEquals(SshServer.USER, sc.command("whoami").readStdoutOrThrow());
            }
        } finally {
            storage.deleteStoreEntry(dir);
        }
    }

    @Test
    void scanAddsTheHostsSshConfig() throws Throwable {
        var storage = DataStorage.get();
        var host = storage.addStoreIfNotPresent(
                "scanned host", host(IdentityValue.of(SshServer.USER, new SecretNoneStrategy(), keyFile())));
        try (var sc = host.<ShellStore>ref().getStore().standaloneControl().start()) {
            // Writes three hosts to the remote ~/.ssh/config; backup has a Port but no HostName.
            sc.command("mkdir -p ~/.ssh && printf 'Host one\\n  HostName 127.0.0.1\\nHost two\\n  HostName localhost\\nHost backup\\n  Port 22\\n' > ~/.ssh/config")
                    .execute();
            var all = FXCollections.<ScanProvider.ScanOpportunity>observableArrayList();
            var selected = FXCollections.<ScanProvider.ScanOpportunity>observableArrayList();
            // The scan fills both lists with opportunities, and the ssh config one must be among
            // the selected ones; running it then adds a config entry under the host.
            ScanHubLeafProvider.ALL_PROVIDERS.scan(all, selected, host, sc);
            var sshConfig = selected.stream()
                    .filter(o -> o.getProvider() instanceof SshConfigScanProvider)
                    .findFirst()
                    .orElseThrow();
            sshConfig.getProvider().scan(host, sc);
            var config = storage.getStoreChildren(host).stream()
                    .filter(e -> e.getStore() instanceof SshConnectionStore)
                    .findFirst()
                    .orElseThrow();
            assertEquals(Set.of("one", "two", "backup"), storage.getStoreChildren(config).stream()
                    .map(DataStoreEntry::getName)
                    .collect(Collectors.toSet()));
            // Without a HostName, ssh connects to the alias itself
            var backup = storage.getStoreChildren(config).stream()
                    .filter(e -> e.getName().equals("backup"))
                    .findFirst()
                    .orElseThrow();
            // The host's address is the alias backup itself.
            assertEquals("backup", ((SshBaseStore<?>) backup.getStore()).getHostAddress().get());
            // Removes the remote config again; this step only runs when the assertions passed.
            sc.command("rm -f ~/.ssh/config").execute();
        } finally {
            storage.deleteStoreEntry(host);
        }
    }

    @Test
    void configStringSavedThroughItsDialogConnects() throws Exception {
        var dialog = StandInDaemon.creationDialog("sshConfigString");
        // The text area is filled on the platform thread, and the call waits until it has run.
        PlatformThread.runLaterIfNeededBlocking(() -> ((TextArea) dialog.getScene().getRoot().lookup(".text-area"))
                .setText(String.join("\n",
                        "HostName 127.0.0.1",
                        "Port " + server.port,
                        "User " + SshServer.USER,
                        "IdentityFile " + server.clientKey)));
        // The one typed field is the entry's name.
        VaultDialogs.type(dialog, "config string");
        VaultDialogs.press(dialog, "OK");
        var entry = StandInDaemon.stored("config string");
        try (var sc = entry.<ShellStore>ref().getStore().standaloneControl().start()) {
            assertEquals(SshServer.USER, sc.command("whoami").readStdoutOrThrow());
        } finally {
            DataStorage.get().deleteStoreEntry(entry);
        }
    }

    @Test
    void quickConnectAndUrlsFindTheStoredHost() throws Exception {
        var provider = QuickConnectProvider.byName("ssh").orElseThrow();
        // user@host:port, parsed into host, port and user below.
        var target = SshServer.USER + "@127.0.0.1:" + server.port;
        var store = assertInstanceOf(SshStore.class, provider.createStore(target, null));
        assertEquals("127.0.0.1", store.getHost().get());
        assertEquals(server.port, store.getPort());
        assertEquals(SshServer.USER, store.getIdentity().unwrap().getUsername().getFixedUsername().orElseThrow());
        // Nothing is stored for this target yet.
        assertTrue(provider.findExisting(store).isEmpty());

        var entry = DataStorage.get().addStoreIfNotPresent("quick", store);
        try {
            // A store made again from the same target finds the entry just added.
            assertEquals(entry, provider.findExisting(provider.createStore(target, null)).orElseThrow());
            // ssh and sftp URLs of the same target each give their own action.
            assertInstanceOf(SshUrlActionProvider.Action.class,
                    LauncherUrlProvider.byScheme("ssh").orElseThrow().createAction(URI.create("ssh://" + target)));
            assertInstanceOf(SftpUrlActionProvider.Action.class,
                    LauncherUrlProvider.byScheme("sftp").orElseThrow().createAction(URI.create("sftp://" + target)));
        } finally {
            DataStorage.get().deleteStoreEntry(entry);
        }
    }

    @Test
    void tunnelsForwardWhileTheirSessionRuns() throws Exception {
        var storage = DataStorage.get();
        var key = keyFile();
        var host = storage.addStoreIfNotPresent(
                "tunnel host", host(IdentityValue.of(SshServer.USER, new SecretNoneStrategy(), key)));
        // A local service with backlog 1 on loopback; each tunnel forwards to it.
        try (var service = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            var remote = SshServer.freePort();
            var remoteTunnel = storage.addStoreIfNotPresent("remote tunnel", SshRemoteTunnelStore.builder()
                    .host(host.ref())
                    .remoteAddress("127.0.0.1")
                    .remotePort(remote)
                    .originAddress("127.0.0.1")
                    .originPort(service.getLocalPort())
                    .build());
            // Adding a remote tunnel puts it under a tunnel group entry, which sits under the
            // host.
            var group = storage.getStoreEntry(remoteTunnel.getParentUuid());
            assertInstanceOf(SshTunnelGroupStore.class, group.getStore());
            assertEquals(host.getUuid(), group.getParentUuid());
            // The server listens on the remote port and forwards what arrives there to the
            // service.
            SshServer.assertForwards(remoteTunnel, remote, service);

            var local = SshServer.freePort();
            // Here the local port is forwarded through the server to the service.
            SshServer.assertForwards(storage.addStoreIfNotPresent("local tunnel", SshLocalTunnelStore.builder()
                    .host(host.ref())
                    .originAddress("127.0.0.1")
                    .originPort(local)
                    .remoteAddress("127.0.0.1")
                    .remotePort(service.getLocalPort())
                    .build()), local, service);

            var socks = SshServer.freePort();
            var dynamic = storage.addStoreIfNotPresent("dynamic tunnel", DynamicTunnelStore.builder()
                    .host(host.ref())
                    .address("127.0.0.1")
                    .port(socks)
                    .build());
            var provider = (SingletonSessionStoreProvider) DataStoreProviders.byStore(dynamic.getStore()).orElseThrow();
            // The window reads the tunnel active while its session runs
            AppOperationMode.switchTo(AppOperationMode.GUI);
            provider.setSessionEnabled(dynamic, true);
            // Looks for the row whose user data is the dynamic tunnel entry and whose information
            // label starts with "Active".
            StandInDaemon.await("the active tunnel", () -> AppMainWindow.get().getStage().getScene().getRoot()
                    .lookupAll(".store-entry-comp").stream()
                    .filter(n -> n.getUserData() == dynamic && ((Label) n.lookup(".information")).getText()
                            .startsWith("Active"))
                    .findFirst());
            AppOperationMode.switchTo(AppOperationMode.BACKGROUND);
            // The connection goes through the SOCKS port, so the tunnel opens it to the service.
            var proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socks));
            try (var client = new Socket(proxy); ) {
                client.connect(new InetSocketAddress("127.0.0.1", service.getLocalPort()));
                try (var accepted = service.accept()) {
                    client.getOutputStream().write(7);
                    client.getOutputStream().flush();
                    // The byte sent through the proxy arrives at the service.
                    assertEquals(7, accepted.getInputStream().read());
                }
            }
            // The dynamic tunnel is stopped and deleted here, as assertForwards does for the other
            // two.
            provider.setSessionEnabled(dynamic, false);
            storage.deleteStoreEntry(dynamic);
        } finally {
            // The host is deleted even when an assertion fails.
            storage.deleteStoreEntry(host);
        }
    }
}
