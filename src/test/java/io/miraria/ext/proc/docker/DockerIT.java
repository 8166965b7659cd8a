/*
 * Starts a container and a compose project through the docker command, then removes Docker entries
 * left under the local entry and scans again, so the default context lists both. Tests look up
 * entries under that context by name through child and container. They check stored state, compose
 * projects found from labels, lifecycle actions against what docker container ls reports, the
 * container's shell and terminal, and the inspect action. stop removes the project, the container
 * and the folder, then deletes the Docker entry and shuts the app down.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.ext.base.store.StorePauseActionProvider;
import io.miraria.ext.base.store.StoreRestartActionProvider;
import io.miraria.ext.base.store.StoreStartActionProvider;
import io.miraria.ext.base.store.StoreStopActionProvider;

import java.util.List;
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

    /**
     * A random suffix keeps the container and project names from clashing with ones left by
     * earlier runs.
     */
    private static final String NAME = "miraria-" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * Compose names a project after its folder by default, so this project is NAME-compose, the
     * name the tests look up.
     */
    private static final String PROJECT = "/tmp/" + NAME + "-compose";
    private static DataStoreEntry docker;

    @BeforeAll
    static void start() throws Exception {
        StandInDaemon.start("docker");

        var sc = LocalShell.getShell();
        sc.command("docker run -d --name " + NAME + " alpine").execute();
        // Writes a compose file with one service app on alpine and starts it detached, so the
        // command returns once the service is up.
        sc.command("mkdir -p " + PROJECT + " && printf 'services:\\n  app:\\n    image: alpine\\n' > " + PROJECT
                + "/docker-compose.yaml && docker compose -f " + PROJECT + "/docker-compose.yaml up --detach").execute();

        var local = DataStorage.get().local();
        // A Docker entry that an earlier test's scan left is removed, so that this scan lists everything anew
        DataStorage.get().getStoreChildren(local).stream()
                .filter(e -> e.getStore() instanceof DockerCmdStore)
                .toList()
                .forEach(DataStorage.get()::deleteStoreEntry);
        // Because the old entries were removed, the entry found next is the one this scan made.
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
        // The steps are joined with ; so each cleanup step runs even when an earlier one fails.
        LocalShell.getShell().command("docker compose -f " + PROJECT + "/docker-compose.yaml down; docker rm -f " + NAME
                + "; rm -rf " + PROJECT).execute();
        DataStorage.get().deleteStoreEntry(docker);
        AppOperationMode.shutdown();
    }

    /**
     * Returns an Optional, so each caller picks the failure it wants.
     */
    private static Optional<DataStoreEntry> child(DataStoreEntry parent, String name) {
        return DataStorage.get().getStoreChildren(parent).stream().filter(e -> e.getName().equals(name)).findFirst();
    }

    private static DataStoreEntry container() {
        return child(child(docker, "default").orElseThrow(), NAME).orElseThrow();
    }

    private static String engineStatus() throws Exception {
        // The ^…$ anchors match only this exact name, not names that merely contain it. Only the
        // status text is printed, such as Exited (0) … or Up … (Paused).
        return LocalShell.getShell().command("docker container ls -a -f name=^" + NAME + "$ --format '{{.Status}}'")
                .readStdoutOrThrow();
    }

    @Test
    void containersAndComposeProjectsAreChildrenWithTheirState() throws Exception {
        DockerStore store = container().getStore().asNeeded();
        assertEquals(NAME, store.getContainerName());
        assertEquals(Boolean.TRUE, store.getState().getRunning());
        // The image name is the one given to docker run in start.
        assertEquals("alpine", store.getState().getImageName());

        // The failure message lists the context's children.
        var project = child(child(docker, "default").orElseThrow(), NAME + "-compose").orElseThrow(() -> new AssertionError(
                DataStorage.get().getStoreChildren(child(docker, "default").orElseThrow()).toString()));
        DockerComposeProjectStore projectStore = project.getStore().asNeeded();
        // The project's first config file is the absolute path of the file written in start.
        assertEquals(PROJECT + "/docker-compose.yaml", projectStore.getConfigFiles().getFirst().toString());
        // One running container: the project's single app service.
        assertEquals("running(1)", projectStore.getState().getState());
        // The project's container stands under the project, not beside it
        var service = DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getName().equals(NAME + "-compose-app-1"))
                .findFirst()
                .orElseThrow();
        // The service is searched among all entries, so it is found wherever it sits; its display
        // parent must be the project.
        assertEquals(project, DataStorage.get().getDefaultDisplayParent(service).orElseThrow());
    }

    @Test
    void composeProjectsWithRelativeFilesAreFoundInTheirFolderAlsoWhenStartedLater() throws Exception {
        var context = child(docker, "default").orElseThrow();
        // Each project is created and followed by its own refresh, so the second appears only at a
        // later refresh than the first.
        var projects = List.of(NAME + "-first", NAME + "-later");
        try {
            for (var project : projects) {
                var dir = "/tmp/" + project;
                // Labels a plain container as compose would, with a relative config file and a
                // separate working_dir, so the file has to be resolved against that folder.
                LocalShell.getShell().command("mkdir -p " + dir + " && printf 'services:\\n  app:\\n    image: alpine\\n' > "
                        + dir + "/docker-compose.yaml && docker run -d --name " + project + "-app-1"
                        + " -l com.docker.compose.project=" + project
                        + " -l com.docker.compose.project.config_files=docker-compose.yaml"
                        + " -l com.docker.compose.project.working_dir=" + dir + " alpine").execute();
                DataStorage.get().refreshChildrenOrThrow(context);
                var entry = child(context, project).orElseThrow(() -> new AssertionError(
                        DataStorage.get().getStoreChildren(context).toString()));
                DockerComposeProjectStore store = entry.getStore().asNeeded();
                // The relative docker-compose.yaml is joined to the working dir, giving for
                // example /tmp/NAME-first/docker-compose.yaml.
                assertEquals(dir + "/docker-compose.yaml", store.getConfigFiles().getFirst().toString());
            }
        } finally {
            // Both projects are removed even when an assertion above fails.
            for (var project : projects) {
                LocalShell.getShell().command("docker rm -f " + project + "-app-1; rm -rf /tmp/" + project).execute();
            }
        }
    }

    @Test
    void startStopPauseAndRestartChangeTheContainer() throws Exception {
        // The ref is kept so that getStore after each action reads the store as it stands then.
        var ref = container().<DockerStore>ref();
        new StoreStopActionProvider().createAction(ref.get().ref()).executeSync();
        assertTrue(engineStatus().startsWith("Exited"), engineStatus());
        // The stored state must follow the engine after the stop.
        assertEquals(Boolean.FALSE, ref.getStore().getState().getRunning());

        // The container is started first because only a running container can be paused.
        new StoreStartActionProvider().createAction(ref.get().ref()).executeSync();
        new StorePauseActionProvider().createAction(ref.get().ref()).executeSync();
        assertTrue(engineStatus().endsWith("(Paused)"), engineStatus());

        new StoreRestartActionProvider().createAction(ref.get().ref()).executeSync();
        // Restart must leave the container up and no longer paused.
        assertTrue(engineStatus().startsWith("Up") && !engineStatus().contains("Paused"), engineStatus());
    }

    @Test
    void runningContainerOpensItsShell() throws Exception {
        var entry = container();
        // JUnit does not fix the order of tests, so the container is started first in case another
        // test left it stopped or paused.
        new StoreStartActionProvider().createAction(entry.ref()).executeSync();
        try (var sc = entry.<ShellStore>ref().getStore().standaloneControl().start()) {
            // HOSTNAME is expanded by the container's shell, not by the local one.
            assertEquals(NAME, sc.command("echo $HOSTNAME").readStdoutOrThrow());
        }

        // The single quotes keep $HOSTNAME from being expanded before the command reaches the
        // container's terminal; reading stops once the marker appears.
        var out = StandInDaemon.launch(NAME, "'echo in-$HOSTNAME'", o -> o.contains("in-" + NAME));
        assertTrue(out.contains("in-" + NAME), out);
    }

    @Test
    void inspectShowsWhatTheEngineHolds() throws Exception {
        // The full container id from the engine must appear in the text the inspect action opens.
        var id = LocalShell.getShell().command("docker container inspect --format '{{.Id}}' " + NAME).readStdoutOrThrow();
        new ContainerInspectProvider().createAction(container().ref()).executeSync();
        assertTrue(StandInDaemon.openedText(id), "The inspect output of " + NAME + " was not opened");
    }
}
