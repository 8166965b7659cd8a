package io.miraria.ext.proc.git;

import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.proc.ssh.SshServer;
import io.miraria.ext.proc.ssh.SshStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import static io.miraria.ext.proc.git.GitStorageSyncIT.pushed;
import static io.miraria.ext.proc.git.GitStorageSyncIT.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A data directory that has been used joins a remote that another data directory, started by itself, pushed to.
 */
class GitStorageJoinIT {

    @AfterAll
    static void stop() {
        AppOperationMode.shutdown();
    }

    private static SshStore host(SshServer server) {
        return server.host().toBuilder()
                .identity(IdentityValue.of(SshServer.USER,
                        new SecretInPlaceStrategy(InPlaceSecretValue.of(SshServer.PASSWORD)), new NoIdentityStrategy()))
                .build();
    }

    @Test
    void usedDataDirKeepsItsConnectionsAndTakesTheRemotes() throws Exception {
        var dir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "git-join").toAbsolutePath();
        var origin = dir.resolve("origin.git");
        run(dir, "git", "init", "-q", "--bare", "-b", "main", origin.toString());
        try (var server = SshServer.start()) {
            // The other data dir holds a connection with a password, which it encrypts with its vault key and pushes
            var other = dir.resolve("other");
            var remoteHost = UUID.randomUUID();
            GitStorageSyncIT.enableSync(other, origin);
            Files.createDirectories(other.resolve("storage").resolve("stores"));
            Files.writeString(other.resolve("storage").resolve("stores").resolve(remoteHost + ".json"),
                    "{\"uuid\": \"" + remoteHost + "\", \"name\": \"remote host\", \"store\": "
                            + JacksonMapper.getDefault().writerFor(DataStore.class).writeValueAsString(host(server))
                            + "}");
            var daemon = new ProcessBuilder(Path.of("target", "bin", "miraria-daemon").toString(),
                            "-Dio.miraria.app.mode=background", "-Dio.miraria.app.dataDir=" + other,
                            "-Dio.miraria.app.beaconPort=" + SshServer.freePort())
                    .redirectErrorStream(true)
                    .redirectOutput(dir.resolve("other.log").toFile())
                    .start();
            try {
                assertTrue(pushed(origin, remoteHost));
            } finally {
                daemon.destroy();
                daemon.waitFor();
            }

            // This data dir has been used before it syncs: it has its own vault key, categories and connection
            System.setProperty("io.miraria.app.dataDir", dir.resolve("used").toString());
            StandInDaemon.start();
            var ownHost = DataStorage.get().addStoreIfNotPresent("own host", host(server)).getUuid();
            AppPrefs.get().setFromExternal(AppPrefs.get().enableGitStorage, true);
            AppPrefs.get().setFromExternal(AppPrefs.get().storageGitRemote(), origin.toString());
            DataStorage.reset();
            DataStorageSyncHandler.getInstance().init();
            DataStorage.init();

            for (var name : List.of("own host", "remote host")) {
                try (var sc = StandInDaemon.stored(name).<ShellStore>ref().getStore().standaloneControl().start()) {
                    assertEquals(SshServer.USER, sc.command("whoami").readStdoutOrThrow());
                }
            }
            assertTrue(pushed(origin, ownHost));
        }
    }
}
