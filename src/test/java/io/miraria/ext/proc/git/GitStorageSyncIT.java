package io.miraria.ext.proc.git;

import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.PrefsProvider;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.ext.proc.ProcPrefsProvider;
import io.miraria.ext.proc.env.ShellEnvironmentStore;
import io.miraria.ext.proc.ssh.SshServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The storage synced with bare repositories made here: over a file path, set in the preferences before the start,
 * and over SSH to the test OpenSSH server, whose password the askpass answers from the preferences.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GitStorageSyncIT {

    /**
     * A fresh id for each run, committed to the origin before the start, so finding it afterwards
     * can only come from the pull; the teardown also removes it by this id.
     */
    private static final UUID PULLED = UUID.randomUUID();

    private static Path dir;
    private static Path origin;
    private static SshServer server;

    @BeforeAll
    static void start() throws Exception {
        // Started first and closed in stop; the SSH test needs its port.
        server = SshServer.start();
        dir = Files.createTempDirectory("miraria-git");
        // The directory is opened for reading and traversal by other users, since the SSH server's
        // user must reach the repository it is given ownership of below.
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
        origin = dir.resolve("origin.git");
        // The branch is named main because commitTo pushes to HEAD:main.
        run(dir, "git", "init", "-q", "--bare", "-b", "main", origin.toString());
        commitTo(origin, "stores/" + PULLED + ".json", """
                {"uuid": "%s", "name": "pulled shell", "parentUuid": "00000000-0000-0000-0000-000000000000",
                 "store": {"type": "shellEnvironment", "host": "00000000-0000-0000-0000-000000000000", "shell": "sh"}}
                """.formatted(PULLED));
        // Must run before StandInDaemon.start, because the preferences are read at the start; the
        // data directory comes from the system property the daemon also uses.
        enableSync(Path.of(System.getProperty("io.miraria.app.dataDir")), origin);
        StandInDaemon.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // The test classes after this one share the data directory
        AppPrefs.get().setFromExternal(AppPrefs.get().enableGitStorage, false);
        // The filter catches the pulled entry and every entry the tests added, whose names all
        // begin with "pushed "; the matches are collected before each is deleted.
        DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getUuid().equals(PULLED) || e.getName().startsWith("pushed "))
                .toList()
                .forEach(DataStorage.get()::deleteStoreEntry);
        server.close();
        AppOperationMode.shutdown();
    }

    /**
     * Turns the git sync with the remote on in the preferences of a data directory, before its start.
     */
    static void enableSync(Path dataDir, Path origin) throws Exception {
        // The data directory may not exist yet when a test passes a fresh path; writeString
        // replaces any earlier preferences file whole.
        var settings = Files.createDirectories(dataDir.resolve("settings"));
        Files.writeString(settings.resolve("preferences.json"),
                "{\"enableGitStorage\": true, \"storageGitRemote\": \"" + origin + "\"}");
    }

    /**
     * Errors are merged into the output and all of it is read before waiting, so the assertion
     * message shows git's own error and a failing command fails the test.
     */
    static String run(Path in, String... command) throws Exception {
        var process = new ProcessBuilder(command).directory(in.toFile()).redirectErrorStream(true).start();
        var out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor(60, TimeUnit.SECONDS);
        assertEquals(0, process.exitValue(), String.join(" ", command) + ": " + out);
        return out;
    }

    static void commitTo(Path origin, String file, String content) throws Exception {
        // Each commit gets its own random working clone beside the origin, so repeated calls never
        // collide; cloning an empty bare repository also works, which lets the first commit create
        // main.
        var work = origin.resolveSibling("work-" + UUID.randomUUID());
        run(origin.getParent(), "git", "clone", "-q", origin.toString(), work.toString());
        Files.createDirectories(work.resolve(file).getParent());
        Files.writeString(work.resolve(file), content);
        run(work, "git", "add", "-A");
        // The identity is passed on the command line so the commit does not depend on any global
        // git configuration.
        run(work, "git", "-c", "user.name=test", "-c", "user.email=test@localhost", "commit", "-q", "-m", file);
        run(work, "git", "push", "-q", "origin", "HEAD:main");
    }

    static boolean pushed(Path repository, UUID entry) throws Exception {
        var file = "stores/" + entry + ".json";
        // Polls up to 150 times with 100 ms pauses, about 15 seconds, since the push happens in
        // the background; safe.directory=* lets git read a repository owned by the SSH user, and
        // the empty format leaves only file names.
        for (int i = 0; i < 150; i++) {
            // The files of every commit: the remote may have none yet
            if (run(repository, "git", "-c", "safe.directory=*", "--git-dir=" + repository, "log", "--all",
                            "--name-only", "--format=")
                    .lines()
                    .anyMatch(file::equals)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * Each call uses a new name, so addStoreIfNotPresent adds a new entry whose file the push must
     * then carry.
     */
    private static DataStoreEntry addShell(String name) {
        return DataStorage.get().addStoreIfNotPresent(name, ShellEnvironmentStore.builder()
                .host(DataStorage.get().local().ref())
                .shell(ShellDialects.SH)
                .commands("echo " + name)
                .build());
    }

    @Test
    @Order(1)
    void storageIsPulledAtStartAndPushedWhenItChanges() throws Exception {
        // The entry exists only if the start pulled the file commitTo placed in the origin.
        var pulled = DataStorage.get().getStoreEntryIfPresent(PULLED).orElseThrow();
        assertEquals("pulled shell", pulled.getName());
        assertInstanceOf(ShellEnvironmentStore.class, pulled.getStore());

        assertTrue(pushed(origin, addShell("pushed shell").getUuid()));
    }

    @Test
    @Order(3)
    void sshRemoteLogsInWithThePasswordOfThePreferences() throws Exception {
        // A bare clone of the origin keeps the same history, and handing it to the SSH user lets
        // that user write the pushes.
        var remote = dir.resolve("ssh.git");
        run(dir, "git", "clone", "-q", "--bare", origin.toString(), remote.toString());
        run(dir, "chown", "-R", SshServer.USER, remote.toString());
        var prefs = PrefsProvider.get(ProcPrefsProvider.class);
        AppPrefs.get().setFromExternal(
                prefs.getPasswordStrategy(), new SecretInPlaceStrategy(InPlaceSecretValue.of(SshServer.PASSWORD)));
        AppPrefs.get().setFromExternal(
                AppPrefs.get().storageGitRemote(), "ssh://" + SshServer.USER + "@127.0.0.1:" + server.port + remote);
        // The sync handler is initialised again after both preferences change, so it uses the SSH
        // remote and its password from here on.
        DataStorageSyncHandler.getInstance().init();

        assertTrue(pushed(remote, addShell("pushed over ssh").getUuid()));
    }

    @Test
    @Order(2)
    void askpassAnswersTheUsernameAndPasswordPromptsOfGit() throws Exception {
        var prefs = PrefsProvider.get(ProcPrefsProvider.class);
        AppPrefs.get().setFromExternal(prefs.getUsername(), "alice");
        AppPrefs.get().setFromExternal(
                prefs.getPasswordStrategy(), new SecretInPlaceStrategy(InPlaceSecretValue.of("token")));
        try (var sc = ProcessControlProvider.get().createLocalProcessControl(true).start()) {
            // The environment from GitEnvironment makes git ask the askpass for the username and
            // password set just above.
            var command = GitEnvironment.configureEnvironment(sc, CommandBuilder.of().add("git", "credential", "fill"));
            var control = sc.command(command);
            control.start();
            // The blank line ends the credential description that git credential fill reads.
            control.getStdin().write("protocol=https\nhost=git.example\n\n".getBytes(StandardCharsets.UTF_8));
            control.closeStdin();
            var out = control.readStdoutOrThrow();
            assertTrue(out.contains("username=alice") && out.contains("password=token"), out);
        }
    }
}
