package io.miraria.app.storage;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.ShellStore;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class DataStorageTest {

    @BeforeAll
    static void start() {
        AppOperationMode.startup(AppOperationMode.BACKGROUND);
    }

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
        assertEquals("local entry", sc.command("echo local entry").readStdoutOrThrow());

        var reloaded = reload().local();
        assertEquals(DataStorage.LOCAL_ID, reloaded.getUuid());
        assertEquals(1, DataStorage.get().getStoreEntries().stream().filter(e -> e.getUuid().equals(DataStorage.LOCAL_ID)).count());
    }

    @Test
    void fixedHierarchyRefreshesChildrenIntoEntries() throws Exception {
        var storage = DataStorage.get();
        var parent = storage.addStoreIfNotPresent(
                "Login shells", LoginShellsStore.builder().host(storage.local().ref()).build());
        storage.getStoreChildren(parent).forEach(storage::deleteStoreEntry);

        assertTrue(storage.refreshChildren(parent));
        var children = storage.getStoreChildren(parent);
        var expected = storage.local().<ShellStore>ref().getStore().getOrStartSession()
                .command("grep '^/' /etc/shells | sort -u").readStdoutOrThrow().lines().collect(Collectors.toSet());
        assertFalse(expected.isEmpty());
        assertEquals(expected, paths(children));

        assertTrue(storage.refreshChildren(parent));
        assertEquals(uuids(children), uuids(storage.getStoreChildren(parent)));

        var reloaded = reload();
        var reloadedParent = reloaded.getStoreEntry(parent.getUuid());
        assertEquals(uuids(children), uuids(reloaded.getStoreChildren(reloadedParent)));
        assertEquals(expected, paths(reloaded.getStoreChildren(reloadedParent)));

        reloaded.deleteStoreEntry(reloadedParent);
        assertTrue(reload().getStoreEntryIfPresent(parent.getUuid()).isEmpty());
    }

    private static Set<Object> uuids(List<DataStoreEntry> entries) {
        return entries.stream().map(DataStoreEntry::getUuid).collect(Collectors.toSet());
    }

    private static Set<String> paths(List<DataStoreEntry> entries) {
        return entries.stream()
                .map(e -> ((LoginShellStore) e.getStore()).getPath())
                .collect(Collectors.toSet());
    }

    @JsonTypeName("testLoginShells")
    @Value
    @Builder
    @Jacksonized
    public static class LoginShellsStore implements FixedHierarchyStore {

        DataStoreEntryRef<ShellStore> host;

        @Override
        public List<DataStoreEntryRef<LoginShellStore>> listChildren() throws Exception {
            var sc = host.getStore().getOrStartSession();
            return sc.command("grep '^/' /etc/shells").readStdoutOrThrow().lines()
                    .distinct()
                    .map(path -> DataStoreEntry.createNew(path, LoginShellStore.builder().path(path).build())
                            .<LoginShellStore>ref())
                    .toList();
        }
    }

    @JsonTypeName("testLoginShell")
    @Value
    @Builder
    @Jacksonized
    public static class LoginShellStore implements FixedChildStore {

        String path;
    }

    public static class LoginShellsProvider implements DataStoreProvider {

        @Override
        public String getId() {
            return "testLoginShells";
        }

        @Override
        public List<Class<?>> getStoreClasses() {
            return List.of(LoginShellsStore.class);
        }
    }

    public static class LoginShellProvider implements DataStoreProvider {

        @Override
        public String getId() {
            return "testLoginShell";
        }

        @Override
        public List<Class<?>> getStoreClasses() {
            return List.of(LoginShellStore.class);
        }
    }
}
