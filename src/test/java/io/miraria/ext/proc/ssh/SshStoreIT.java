package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppInstallation;
import io.miraria.app.core.MiraRiaDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.ssh.KeyFileStrategy;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * SSH connections against a real OpenSSH server; a password reaches ssh through the askpass of the packaged command
 * line, so these run after the package phase with the daemon's beacon served in this JVM.
 */
class SshStoreIT {

    private static SshServer server;

    @BeforeAll
    static void start() throws Exception {
        server = SshServer.start();
        try (var socket = new ServerSocket(0)) {
            System.setProperty("io.miraria.app.beaconPort", String.valueOf(socket.getLocalPort()));
        }
        System.setProperty(AppInstallation.INSTALLATION_DIR_PROPERTY, Path.of("target").toAbsolutePath().toString());
        System.setProperty(MiraRiaDaemon.MODE_PROPERTY, "background");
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

    private static String whoami(ShellStore store) throws Exception {
        var entry = DataStorage.get().addStoreIfNotPresent("ssh " + store.hashCode(), store);
        try (var sc = entry.<ShellStore>ref().getStore().standaloneControl().start()) {
            return sc.command("whoami").readStdoutOrThrow();
        } finally {
            DataStorage.get().deleteStoreEntry(entry);
        }
    }

    @Test
    void hostLogsInWithPasswordOrKeyFile() throws Exception {
        var password = new SecretInPlaceStrategy(InPlaceSecretValue.of(SshServer.PASSWORD));
        assertEquals(SshServer.USER, whoami(host(IdentityValue.of(SshServer.USER, password, new NoIdentityStrategy()))));

        var key = new KeyFileStrategy(
                ContextualFileReference.of(server.clientKey.toString()), new SecretNoneStrategy(), false);
        assertEquals(SshServer.USER, whoami(host(IdentityValue.of(SshServer.USER, new SecretNoneStrategy(), key))));

        var wrong = new SecretInPlaceStrategy(InPlaceSecretValue.of("not-the-password"));
        assertThrows(Exception.class, () -> whoami(host(IdentityValue.of(SshServer.USER, wrong, new NoIdentityStrategy()))));
    }
}
