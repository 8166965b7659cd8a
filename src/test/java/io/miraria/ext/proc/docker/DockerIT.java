package io.miraria.ext.proc.docker;

import io.miraria.app.core.AppInstallation;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.core.MiraRiaDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.ext.base.store.StorePauseActionProvider;
import io.miraria.ext.base.store.StoreRestartActionProvider;
import io.miraria.ext.base.store.StoreStartActionProvider;
import io.miraria.ext.base.store.StoreStopActionProvider;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Containers and compose projects of the local machine, through the {@code docker} stand-in of {@code stubs/bin}.
 */
class DockerIT {

    private static final String NAME = "miraria-" + UUID.randomUUID().toString().substring(0, 8);
    private static final String PROJECT = "/tmp/" + NAME + "-compose";
    private static DataStoreEntry docker;

    @BeforeAll
    static void start() throws Exception {
        // The local shell puts the data dir's bin folder on its PATH: the docker stand-in goes there
        var bin = Files.createDirectories(Path.of(System.getProperty("io.miraria.app.dataDir"), "bin"));
        Files.copy(Path.of("stubs", "bin", "docker"), bin.resolve("docker"), StandardCopyOption.REPLACE_EXISTING);
        try (var socket = new ServerSocket(0)) {
            System.setProperty("io.miraria.app.beaconPort", String.valueOf(socket.getLocalPort()));
        }
        System.setProperty(AppInstallation.INSTALLATION_DIR_PROPERTY, Path.of("target").toAbsolutePath().toString());
        System.setProperty(MiraRiaDaemon.MODE_PROPERTY, "background");
        MiraRiaDaemon.main(new String[0]);

        var sc = LocalShell.getShell();
        sc.command("docker run -d --name " + NAME + " alpine").execute();
        sc.command("mkdir -p " + PROJECT + " && printf 'services:\\n  app:\\n    image: alpine\\n' > " + PROJECT
                + "/docker-compose.yaml && docker compose -f " + PROJECT + "/docker-compose.yaml up --detach").execute();

        var local = DataStorage.get().local();
        // A Docker entry that an earlier test's scan left is removed, so that this scan lists everything anew
        DataStorage.get().getStoreChildren(local).stream()
                .filter(e -> e.getStore() instanceof DockerCmdStore)
                .toList()
                .forEach(DataStorage.get()::deleteStoreEntry);
        new DockerScanProvider().scan(local, LocalShell.getShell());
        docker = DataStorage.get().getStoreChildren(local).stream()
                .filter(e -> e.getStore() instanceof DockerCmdStore)
                .findFirst()
                .orElseThrow();
        // The scan lists the contexts, and each new context its containers
        assertTrue(child(docker, "default").isPresent());
    }

    @AfterAll
    static void stop() throws Exception {
        LocalShell.getShell().command("docker compose -f " + PROJECT + "/docker-compose.yaml down; docker rm -f " + NAME
                + "; rm -rf " + PROJECT).execute();
        DataStorage.get().deleteStoreEntry(docker);
        AppOperationMode.shutdown();
    }

    private static Optional<DataStoreEntry> child(DataStoreEntry parent, String name) {
        return DataStorage.get().getStoreChildren(parent).stream().filter(e -> e.getName().equals(name)).findFirst();
    }

    private static DataStoreEntry container() {
        return child(child(docker, "default").orElseThrow(), NAME).orElseThrow();
    }

    private static String engineStatus() throws Exception {
        return LocalShell.getShell().command("docker container ls -a -f name=^" + NAME + "$ --format '{{.Status}}'")
                .readStdoutOrThrow();
    }

    @Test
    void containersAndComposeProjectsAreChildrenWithTheirState() throws Exception {
        DockerStore store = container().getStore().asNeeded();
        assertEquals(NAME, store.getContainerName());
        assertEquals(Boolean.TRUE, store.getState().getRunning());
        assertEquals("alpine", store.getState().getImageName());

        var project = child(child(docker, "default").orElseThrow(), NAME + "-compose").orElseThrow(() -> new AssertionError(
                DataStorage.get().getStoreChildren(child(docker, "default").orElseThrow()).toString()));
        DockerComposeProjectStore projectStore = project.getStore().asNeeded();
        assertEquals(PROJECT + "/docker-compose.yaml", projectStore.getConfigFiles().getFirst().toString());
        assertEquals("running(1)", projectStore.getState().getState());
        // The project's container stands under the project, not beside it
        var service = DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getName().equals(NAME + "-compose-app-1"))
                .findFirst()
                .orElseThrow();
        assertEquals(project, DataStorage.get().getDefaultDisplayParent(service).orElseThrow());
    }

    @Test
    void startStopPauseAndRestartChangeTheContainer() throws Exception {
        var ref = container().<DockerStore>ref();
        new StoreStopActionProvider().createAction(ref.get().ref()).executeSync();
        assertTrue(engineStatus().startsWith("Exited"), engineStatus());
        assertEquals(Boolean.FALSE, ref.getStore().getState().getRunning());

        new StoreStartActionProvider().createAction(ref.get().ref()).executeSync();
        new StorePauseActionProvider().createAction(ref.get().ref()).executeSync();
        assertTrue(engineStatus().endsWith("(Paused)"), engineStatus());

        new StoreRestartActionProvider().createAction(ref.get().ref()).executeSync();
        assertTrue(engineStatus().startsWith("Up") && !engineStatus().contains("Paused"), engineStatus());
    }

    @Test
    void runningContainerOpensItsShell() throws Exception {
        var entry = container();
        new StoreStartActionProvider().createAction(entry.ref()).executeSync();
        try (var sc = entry.<ShellStore>ref().getStore().standaloneControl().start()) {
            assertEquals(NAME, sc.command("echo $HOSTNAME").readStdoutOrThrow());
        }

        var cli = Path.of("target", "bin", "miraria").toAbsolutePath();
        var port = System.getProperty("io.miraria.app.beaconPort");
        var launch = new ProcessBuilder("script", "-qec", cli + " launch " + NAME + " --port=" + port
                        + " 'echo in-$HOSTNAME'", "/dev/null")
                .redirectErrorStream(true);
        launch.environment().put("PATH", Path.of("stubs", "bin").toAbsolutePath() + ":" + System.getenv("PATH"));
        var process = launch.start();
        var out = new StringBuilder();
        var reader = Thread.ofVirtual().start(() -> {
            try (var in = process.getInputStream()) {
                int c;
                while ((c = in.read()) != -1 && !out.toString().contains("in-" + NAME)) {
                    out.append((char) c);
                }
            } catch (Exception ignored) {
            }
        });
        reader.join(Duration.ofSeconds(60));
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
        assertTrue(out.toString().contains("in-" + NAME), out.toString());
    }

    @Test
    void inspectShowsWhatTheEngineHolds() throws Exception {
        var id = LocalShell.getShell().command("docker container inspect --format '{{.Id}}' " + NAME).readStdoutOrThrow();
        new ContainerInspectProvider().createAction(container().ref()).executeSync();
        var edits = AppSystemInfo.ofCurrent().getTemp().resolve("miraria-edit");
        var deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            try (var dirs = Files.list(edits)) {
                var newest = dirs.max(Comparator.comparing(d -> d.toFile().lastModified()));
                if (newest.isPresent() && Files.exists(newest.get().resolve("output.txt"))
                        && Files.readString(newest.get().resolve("output.txt")).contains(id)) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("The inspect output of " + NAME + " was not opened");
    }
}
