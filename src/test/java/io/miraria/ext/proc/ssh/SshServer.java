package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.DataStoreProviders;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.SingletonSessionStoreProvider;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.ssh.KeyFileStrategy;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.commons.io.FileUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Debian's OpenSSH server on a free port of 127.0.0.1, with a host key and a client key made for the test. The user
 * {@code miraria-test} (made by .ci/run, password {@code miraria-sudo}) logs in with the password or the client key.
 * It can also listen on an address that the test puts on this machine's loopback interface (which needs root, as
 * CI has), for the addresses that ssh doesn't take as this machine's own.
 */
public final class SshServer implements AutoCloseable {

    public static final String USER = "miraria-test";
    public static final String PASSWORD = "miraria-sudo";

    public final Path dir;
    public final Path clientKey;
    public final int port;
    private final Process process;
    private String alias;

    private SshServer(Path dir, Path clientKey, int port, Process process) {
        this.dir = dir;
        this.clientKey = clientKey;
        this.port = port;
        this.process = process;
    }

    /**
     * The server, also listening on the address, which is put on the loopback interface until it is closed.
     */
    public static SshServer startOn(String address) throws Exception {
        run("ip", "addr", "replace", address + "/32", "dev", "lo");
        var server = start(dir -> List.of("ListenAddress " + address));
        server.alias = address;
        return server;
    }

    public static SshServer start() throws Exception {
        return start(dir -> List.of());
    }

    /**
     * The same server with more lines in its configuration, made from its folder (for example a forced command).
     */
    public static SshServer start(Function<Path, List<String>> extraConfig) throws Exception {
        var dir = Files.createTempDirectory("miraria-sshd");
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir.resolve("host_key").toString());
        var clientKey = dir.resolve("client_key");
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", clientKey.toString());
        Files.copy(dir.resolve("client_key.pub"), dir.resolve("authorized_keys"));
        Files.setPosixFilePermissions(dir.resolve("authorized_keys"), PosixFilePermissions.fromString("rw-r--r--"));
        Files.createDirectories(Path.of("/run/sshd"));
        int port;
        try (var socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.writeString(dir.resolve("sshd_config"), String.join("\n",
                "ListenAddress 127.0.0.1",
                "Port " + port,
                "HostKey " + dir.resolve("host_key"),
                "PidFile " + dir.resolve("sshd.pid"),
                "AuthorizedKeysFile " + dir.resolve("authorized_keys"),
                "StrictModes no",
                "PasswordAuthentication yes",
                "KbdInteractiveAuthentication no",
                "UsePAM yes",
                "AllowTcpForwarding yes",
                "GatewayPorts no",
                "X11Forwarding yes",
                "PrintMotd no",
                "Subsystem sftp internal-sftp",
                String.join("\n", extraConfig.apply(dir)),
                ""));
        var process = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", dir.resolve("sshd_config").toString())
                .redirectErrorStream(true)
                .redirectOutput(dir.resolve("sshd.log").toFile())
                .start();
        var deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            try (var ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > deadline || !process.isAlive()) {
                    throw new IllegalStateException("sshd did not start: " + Files.readString(dir.resolve("sshd.log")));
                }
                Thread.sleep(100);
            }
        }
        return new SshServer(dir, clientKey, port, process);
    }

    /**
     * An RSA host key besides the Ed25519 one, for the checks that ask a server for its RSA key.
     */
    public static Function<Path, List<String>> rsaHostKey() {
        return dir -> {
            try {
                run("ssh-keygen", "-q", "-t", "rsa", "-N", "", "-f", dir.resolve("rsa_host_key").toString());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return List.of("HostKey " + dir.resolve("rsa_host_key"));
        };
    }

    private static void run(String... command) throws Exception {
        var p = new ProcessBuilder(List.of(command)).inheritIO().start();
        if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new IllegalStateException("Failed: " + String.join(" ", command));
        }
    }

    /**
     * An SSH host of this server that logs in as the test user with the client key.
     */
    public SshStore host() {
        var key = new KeyFileStrategy(ContextualFileReference.of(clientKey.toString()), new SecretNoneStrategy(), false);
        return SshStore.builder()
                .host(HostAddress.of("127.0.0.1"))
                .port(port)
                .identity(IdentityValue.of(USER, new SecretNoneStrategy(), key))
                .useGatewayWithProxyJump(false)
                .build();
    }

    /**
     * That the tunnel's session, started, forwards the port to the service, and, stopped, closes the port; the tunnel
     * is deleted then.
     */
    public static void assertForwards(DataStoreEntry tunnel, int port, ServerSocket service) throws Exception {
        var provider = (SingletonSessionStoreProvider) DataStoreProviders.byStore(tunnel.getStore()).orElseThrow();
        provider.setSessionEnabled(tunnel, true);
        assertTrue(provider.isSessionRunning(tunnel));
        try (var client = new Socket("127.0.0.1", port); var accepted = service.accept()) {
            client.getOutputStream().write(42);
            client.getOutputStream().flush();
            assertEquals(42, accepted.getInputStream().read());
        }

        provider.setSessionEnabled(tunnel, false);
        assertFalse(provider.isSessionRunning(tunnel));
        // The server drops a remote listener once it sees the client gone, a moment after the session stops
        for (var tries = 0; tries < 50 && listens(port); tries++) {
            Thread.sleep(100);
        }
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
        DataStorage.get().deleteStoreEntry(tunnel);
    }

    private static boolean listens(int port) {
        try (var ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static int freePort() throws IOException {
        try (var socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
        FileUtils.deleteDirectory(dir.toFile());
        if (alias != null) {
            run("ip", "addr", "del", alias + "/32", "dev", "lo");
            // ssh kept this server's host key for the address, which the next server on its port won't have
            new ProcessBuilder("ssh-keygen", "-q", "-R", "[" + alias + "]:" + port)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start()
                    .waitFor();
        }
    }
}
