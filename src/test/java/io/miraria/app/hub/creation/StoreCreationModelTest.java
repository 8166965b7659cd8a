/*
 * Creates connections through StoreCreationModel and directly through DataStorage, then reloads
 * the storage from disk and checks that each entry returns with its name and store intact. A store
 * that fails validation is checked to be absent from memory, from the stores folder and after a
 * reload. Both tests share one daemon in background mode, so no window is involved.
 */
package io.miraria.app.hub.creation;

import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.DataStoreProviders;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.command.TerminalCommandStore;
import io.miraria.ext.proc.env.ShellEnvironmentStore;
import io.miraria.ext.proc.ssh.SshStore;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StoreCreationModelTest {

    @BeforeAll
    static void start() {
        // Background mode gives the tests storage and providers without opening the hub window.
        AppOperationMode.startup(AppOperationMode.BACKGROUND);
    }

    /**
     * Dropping the storage and initializing it again reads every entry back from the data dir, so
     * the checks see only what was written to disk.
     */
    private static DataStorage reload() {
        DataStorage.reset();
        DataStorage.init();
        return DataStorage.get();
    }

    @Test
    void connectionsCreatedThroughTheirProvidersAreFoundAfterReload() throws Exception {
        var category = DataStorage.get().getDefaultCategory();

        var envProvider = DataStoreProviders.byId("shellEnvironment").orElseThrow();
        // The provider's default store seeds the model, and the test then replaces it while
        // keeping the default's host.
        var env = new StoreCreationModel(envProvider, null, "Zsh", envProvider.defaultStore(category));
        var defaultEnv = assertInstanceOf(ShellEnvironmentStore.class, env.getStore().getValue());
        env.getStore().setValue(ShellEnvironmentStore.builder().host(defaultEnv.getHost()).shell(ShellDialects.ZSH).build());
        // finish validates and saves, then returns the new entry, whose UUID is used after the
        // reload.
        var envEntry = env.finish();

        var cmdProvider = DataStoreProviders.byId("cmd").orElseThrow();
        var cmd = new StoreCreationModel(cmdProvider, null, "Uptime", cmdProvider.defaultStore(category));
        var defaultCmd = assertInstanceOf(TerminalCommandStore.class, cmd.getStore().getValue());
        cmd.getStore().setValue(TerminalCommandStore.builder().host(defaultCmd.getHost()).cmd("uptime").build());
        var cmdEntry = cmd.finish();

        var ssh = assertInstanceOf(SshStore.class, DataStoreProviders.byId("ssh").orElseThrow().defaultStore(category))
                .toBuilder()
                .host(HostAddress.of("127.0.0.1"))
                .identity(IdentityValue.of("tester"))
                .build();
        // The ssh entry skips the model and is added and saved directly.
        var sshEntry = DataStorage.get().addStoreEntryIfNotPresent(DataStoreEntry.createNew("Loopback", ssh));
        DataStorage.get().saveEntry(sshEntry);

        var storage = reload();
        var reloadedEnv = storage.getStoreEntry(envEntry.getUuid());
        assertEquals("Zsh", reloadedEnv.getName());
        assertEquals(env.getStore().getValue(), reloadedEnv.getStore());
        // $ZSH_VERSION is set only inside zsh, so a non-blank echo shows the reloaded store starts
        // the chosen shell.
        try (var sc = reloadedEnv.<ShellStore>ref().getStore().standaloneControl().start()) {
            assertFalse(sc.command("echo $ZSH_VERSION").readStdoutOrThrow().isBlank());
        }
        var reloadedCmd = storage.getStoreEntry(cmdEntry.getUuid());
        assertEquals(cmd.getStore().getValue(), reloadedCmd.getStore());
        // The default host of a command store resolves to the local machine after the reload.
        assertEquals(storage.local(), reloadedCmd.<TerminalCommandStore>ref().getStore().getHost().get());
        var reloadedSsh = assertInstanceOf(SshStore.class, storage.getStoreEntry(sshEntry.getUuid()).getStore());
        assertEquals(ssh, reloadedSsh);
        // The identity keeps "tester" as a fixed username through saving and loading.
        assertEquals("tester", reloadedSsh.getIdentity().unwrap().getUsername().getFixedUsername().orElseThrow());
    }

    @Test
    void storeFailingValidationIsRefusedAndNotSaved() {
        var provider = DataStoreProviders.byId("shellEnvironment").orElseThrow();
        // No default store: the test sets the store itself on the next line.
        var model = new StoreCreationModel(provider, null, "Nushell", null);
        model.getStore().setValue(ShellEnvironmentStore.builder()
                .host(DataStorage.get().local().ref())
                .shell(ShellDialects.NUSHELL)
                .build());

        var ex = assertThrows(ValidationException.class, model::finish);
        // The message names the missing nu executable, which the test environment lacks.
        assertTrue(ex.getMessage().contains("nu executable nu not found"), ex.getMessage());
        assertTrue(DataStorage.get().getStoreEntryIfPresent(model.getUuid()).isEmpty());
        // No file under stores named after the model's UUID.
        assertFalse(Files.exists(DataStorage.get().getDataDir().resolve("stores").resolve(model.getUuid() + ".json")));
        // Nothing turns up after a reload either, so nothing was written to disk.
        assertTrue(reload().getStoreEntryIfPresent(model.getUuid()).isEmpty());
    }
}
