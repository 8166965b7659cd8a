package io.miraria.ext.proc.git;

import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.proc.ssh.SshServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import static io.miraria.ext.proc.git.GitStorageSyncIT.pushed;
import static io.miraria.ext.proc.git.GitStorageSyncIT.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A data directory that has been used joins, at its start, an SSH remote that another data directory, started by
 * itself, pushed to; git logs in with the password of the preferences.
 */
class GitStorageJoinIT {

    @AfterAll
    static void stop() {
        AppOperationMode.shutdown();
    }

    /**
     * Writes a connection to the test server with its password into the data directory, whose next start encrypts it.
     */
    private static UUID writeHost(Path dataDir, String name, SshServer server) throws Exception {
        var uuid = UUID.randomUUID();
        var host = server.host().toBuilder()
                .identity(IdentityValue.of(SshServer.USER,
                        new SecretInPlaceStrategy(InPlaceSecretValue.of(SshServer.PASSWORD)), new NoIdentityStrategy()))
                .build();
        var stores = Files.createDirectories(dataDir.resolve("storage").resolve("stores"));
        Files.writeString(stores.resolve(uuid + ".json"), "{\"uuid\": \"" + uuid + "\", \"name\": \"" + name
                + "\", \"store\": " + JacksonMapper.getDefault().writerFor(DataStore.class).writeValueAsString(host)
                + "}");
        return uuid;
    }

    /**
     * Turns the git sync with the remote on in the preferences, with the password that git's SSH prompt is answered
     * with.
     */
    private static void enableSync(Path dataDir, String remote) throws Exception {
        var password = JacksonMapper.getDefault().writerFor(SecretRetrievalStrategy.class)
                .writeValueAsString(new SecretInPlaceStrategy(InPlaceSecretValue.of(SshServer.PASSWORD)));
        Files.writeString(Files.createDirectories(dataDir.resolve("settings")).resolve("preferences.json"),
                "{\"enableGitStorage\": true, \"storageGitRemote\": \"" + remote + "\", \"gitPassword\": " + password
                        + "}");
    }

    /**
     * Runs the daemon on the data directory in the background mode until the check holds.
     */
    private static void runDaemon(Path dataDir, Callable<Boolean> done) throws Exception {
        var daemon = new ProcessBuilder(Path.of("target", "bin", "miraria-daemon").toString(),
                        "-Dio.miraria.app.mode=background", "-Dio.miraria.app.dataDir=" + dataDir,
                        "-Dio.miraria.app.beaconPort=" + SshServer.freePort())
                .redirectErrorStream(true)
                .redirectOutput(dataDir.resolveSibling(dataDir.getFileName() + ".log").toFile())
                .start();
        try {
            assertTrue(done.call());
        } finally {
            daemon.destroy();
            daemon.waitFor();
        }
    }

    @Test
    void usedDataDirJoinsAtStartWithThePasswordOfThePreferences() throws Exception {
        var dir = Files.createTempDirectory("miraria-git-join");
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
        var origin = dir.resolve("origin.git");
        run(dir, "git", "init", "-q", "--bare", "-b", "main", origin.toString());
        run(dir, "chown", "-R", SshServer.USER, origin.toString());
        try (var server = SshServer.start()) {
            var remote = "ssh://" + SshServer.USER + "@127.0.0.1:" + server.port + origin;

            // The other data dir pushes a connection with a password, encrypted with its vault key
            var other = dir.resolve("other");
            enableSync(other, remote);
            var remoteHost = writeHost(other, "remote host", server);
            runDaemon(other, () -> pushed(origin, remoteHost));

            // This data dir has been used before it syncs: its own vault key encrypts its own connection
            var used = dir.resolve("used");
            var ownHost = writeHost(used, "own host", server);
            var ownFile = used.resolve("storage").resolve("stores").resolve(ownHost + ".json");
            runDaemon(used, () -> {
                for (int i = 0; i < 600 && !Files.readString(ownFile).contains("\"key\" : \"vault\""); i++) {
                    Thread.sleep(100);
                }
                return Files.readString(ownFile).contains("\"key\" : \"vault\"");
            });

            enableSync(used, remote);
            System.setProperty("io.miraria.app.dataDir", used.toString());
            StandInDaemon.start();
            for (var name : List.of("own host", "remote host")) {
                try (var sc = StandInDaemon.stored(name).<ShellStore>ref().getStore().standaloneControl().start()) {
                    assertEquals(SshServer.USER, sc.command("whoami").readStdoutOrThrow());
                }
            }
            assertTrue(pushed(origin, ownHost));
        }
    }
}
