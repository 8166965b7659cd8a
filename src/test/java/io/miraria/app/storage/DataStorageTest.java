/*
 * Tests the data storage against the real local machine and the local Docker CLI. The operation
 * mode is started once for the class, and every test works on the storage singleton that startup
 * creates. Tests check what is kept on disk by calling reload, which discards the in-memory
 * storage and builds it again from the data directory. Each test that adds an entry deletes it
 * again, so later tests see only the local entry plus whatever they add.
 */
package io.miraria.app.storage;

import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.ShellStore;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.proc.docker.DockerCmdStore;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataStorageTest {

    @BeforeAll
    static void start() {
        AppOperationMode.startup(AppOperationMode.BACKGROUND);
    }

    /**
     * Discards the in-memory storage and reads it again from its data directory, so later
     * assertions see only what was saved. The returned instance replaces the one that earlier
     * calls of get gave.
     */
    private static DataStorage reload() {
        DataStorage.reset();
        DataStorage.init();
        return DataStorage.get();
    }

    @Test
    void localMachineEntryOpensItsShell() throws Exception {
        var local = DataStorage.get().local();
        assertEquals(DataStorage.LOCAL_ID, local.getUuid());
        assertTrue(DataStorage.get().getStoreEntries().contains(local));

        var sc = assertInstanceOf(ShellStore.class, local.getStore()).getOrStartSession();
        // The expected text has no trailing newline, so this relies on readStdoutOrThrow giving
        // stdout without it.
        assertEquals("local entry", sc.command("echo local entry").readStdoutOrThrow());

        var reloaded = reload().local();
        assertEquals(DataStorage.LOCAL_ID, reloaded.getUuid());
        // After a reload the local entry must still be there exactly once; a second copy made on
        // init would make the count 2.
        assertEquals(1, DataStorage.get().getStoreEntries().stream().filter(e -> e.getUuid().equals(DataStorage.LOCAL_ID)).count());
    }

    @Test
    void storeOutsideStorageKeepsItsSessionOnlyWhileItsShellRuns() throws Exception {
        var local = DataStorage.get().local().<ShellStore>ref().getStore();
        // The lambda gives a ShellStore that belongs to no storage entry but opens the same local
        // shell.
        ShellStore store = () -> local.shellFunction();
        var sc = store.getOrStartSession();
        assertEquals("outside", sc.command("echo outside").readStdoutOrThrow());
        sc.close();
        // Once its shell is closed, the store reports no session, so it does not hand out a closed
        // one.
        assertNull(store.getSession());
    }

    @Test
    void fixedHierarchyRefreshesChildrenIntoEntries() throws Exception {
        // The Docker CLI keeps its contexts in its own configuration; no engine is needed to list them
        var storage = DataStorage.get();
        var shell = storage.local().<ShellStore>ref().getStore().getOrStartSession();
        // The random suffix keeps the context name apart from any other context, including one
        // left over by an earlier run.
        var context = "miraria-test-" + UUID.randomUUID();
        // The socket path is only written into the context's configuration; nothing connects to it
        // while the contexts are listed.
        shell.command("docker context create " + context + " --docker host=unix:///tmp/miraria-test.sock").execute();
        try {
            var parent = storage.addStoreIfNotPresent(
                    "Docker", DockerCmdStore.builder().host(storage.local().ref()).build());
            // The first refresh turns each Docker context into a child entry; default is the
            // context the Docker CLI lists without any being created.
            assertTrue(storage.refreshChildren(parent));
            var children = storage.getStoreChildren(parent);
            assertTrue(names(children).containsAll(Set.of("default", context)), names(children).toString());

            // A second refresh over the same contexts must keep the children's UUIDs, so existing
            // children are matched and kept rather than made again.
            assertTrue(storage.refreshChildren(parent));
            assertEquals(uuids(children), uuids(storage.getStoreChildren(parent)));
            // The version is read from the live store before the reload, so it can be compared
            // with the state the reloaded entry carries.
            var version = parent.<DockerCmdStore>ref().getStore().getState().getDockerVersion();

            var reloaded = reload();
            var reloadedParent = reloaded.getStoreEntry(parent.getUuid());
            // The state that listing the children wrote is kept with the entry
            assertEquals(version, ((DockerCmdStore.State) reloadedParent.getStorePersistentState()).getDockerVersion());
            assertTrue(version != null && version.startsWith("Docker v"), version);
            assertEquals(uuids(children), uuids(reloaded.getStoreChildren(reloadedParent)));

            // With the context removed, the next refresh must drop its child entry from the
            // reloaded storage.
            shell.command("docker context rm " + context).execute();
            assertTrue(reloaded.refreshChildren(reloadedParent));
            assertFalse(names(reloaded.getStoreChildren(reloadedParent)).contains(context));

            reloaded.deleteStoreEntry(reloadedParent);
            // The deletion must reach disk: a fresh reload no longer finds the parent.
            assertTrue(reload().getStoreEntryIfPresent(parent.getUuid()).isEmpty());
        } finally {
            // The forced removal, with its error output and exit code discarded, cleans up even
            // when the context was already removed above or the test failed earlier.
            shell.command("docker context rm -f " + context + " 2>/dev/null || true").execute();
        }
    }

    @Test
    void entryWhoseStoreCantBeReadKeepsItsStateWhenSaved() throws Exception {
        var storage = DataStorage.get();
        var entry = storage.addStoreIfNotPresent(
                "Docker of a removed kind", DockerCmdStore.builder().host(storage.local().ref()).build());
        entry.setStorePersistentState(DockerCmdStore.State.builder().dockerVersion("Docker v1").build());
        storage.saveEntry(entry);
        var file = storage.getDataDir().resolve("stores").resolve(entry.getUuid() + ".json");
        // Replaces the store's kind name in the saved file with one that no store type is
        // registered under, so the reload cannot build the store.
        Files.writeString(file, Files.readString(file).replace("\"dockerCmd\"", "\"removedKind\""));

        var reloaded = reload();
        // Saving the whole storage after the reload must write that entry back with its persistent
        // state, not lose the state of a store that could not be read.
        reloaded.save();
        assertTrue(Files.readString(file).contains("Docker v1"), Files.readString(file));
        reloaded.deleteStoreEntry(reloaded.getStoreEntry(entry.getUuid()));
    }

    @Test
    void entrySavedFromTwoThreadsStaysReadable() throws Exception {
        var storage = DataStorage.get();
        var entry = storage.addStoreIfNotPresent(
                "saved twice", DockerCmdStore.builder().host(storage.local().ref()).build());
        var file = storage.getDataDir().resolve("stores").resolve(entry.getUuid() + ".json");
        var unreadable = new AtomicInteger();
        // Each thread saves the entry 200 times and parses the file after every save. A
        // half-written file fails to parse, and required throws when uuid is missing; either case
        // counts as unreadable.
        Runnable saves = () -> {
            for (int i = 0; i < 200; i++) {
                storage.saveEntry(entry);
                try {
                    JacksonMapper.getDefault().readTree(file.toFile()).required("uuid");
                } catch (Exception e) {
                    unreadable.incrementAndGet();
                }
            }
        };
        var other = new Thread(saves);
        other.start();
        // Runs the same loop on the test thread while the other thread runs it, so the saves
        // overlap.
        saves.run();
        other.join();
        assertEquals(0, unreadable.get());
        storage.deleteStoreEntry(entry);
    }

    /**
     * Sets compare children regardless of order; a child made again gets a new UUID and makes two
     * sets differ.
     */
    private static Set<Object> uuids(List<DataStoreEntry> entries) {
        return entries.stream().map(DataStoreEntry::getUuid).collect(Collectors.toSet());
    }

    private static Set<String> names(List<DataStoreEntry> entries) {
        return entries.stream().map(DataStoreEntry::getName).collect(Collectors.toSet());
    }
}
