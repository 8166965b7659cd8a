/*
 * Supplies the process layer's implementations behind the ProcessControlProvider hooks: it builds
 * shell environment stores for sub-shells and elevated shells, wraps commands and the local shell,
 * and opens VNC tabs and network-scan modals. The local shell dialect comes from a fixed per-OS
 * list until preferences exist, after which the stored preference decides. Toggling cycles that
 * preference through the list and refreshes the local shell. The storage sync and user handlers
 * are created on first request and kept in fields, so later calls return the same instance. A
 * reference to a shell store that has an environment group resolves to that group's default
 * environment.
 */
package io.miraria.ext.proc;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.BrowserStoreSessionTab;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.vnc.VncBaseStore;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.base.script.ScriptStoreSetup;
import io.miraria.ext.proc.env.ShellEnvironmentGroupStore;
import io.miraria.ext.proc.env.ShellEnvironmentStore;
import io.miraria.ext.proc.git.GitStorageSyncHandler;
import io.miraria.ext.proc.network.NetworkScanDialog;
import io.miraria.ext.proc.user.UserStorageHandler;
import io.miraria.ext.proc.vnc.VncSessionTab;

import java.util.List;

public final class DefaultProcessControlProvider extends ProcessControlProvider {

    /**
     * Null until the first getStorageSyncHandler call, then reused for every later call.
     */
    private GitStorageSyncHandler storageSyncHandler;
    private UserStorageHandler storageUserHandler;

    @Override
    public ShellStore subShellEnvironment(DataStoreEntryRef<ShellStore> parent, ShellDialect type) {
        return ShellEnvironmentStore.builder().host(parent).shell(type).build();
    }

    @Override
    public BrowserStoreSessionTab<?> createVncSession(BrowserFullSessionModel fileBrowser, DataStoreEntryRef<VncBaseStore> vnc) {
        return new VncSessionTab(fileBrowser, vnc);
    }

    @Override
    public DataStoreEntryRef<ShellStore> elevated(DataStoreEntryRef<ShellStore> base) {
        // A fresh entry is built on each call, wrapping base in an elevated environment store and
        // named after it, so "server" becomes "server (root)".
        var usr = DataStoreEntry.createNew(
                base.get().getName() + " (root)", ShellEnvironmentStore.builder().host(base).elevated(true).build());
        return usr.ref();
    }

    @Override
    public void reset() {
        ShellControlCache.reset();
    }

    @Override
    public ShellControl withDefaultScripts(ShellControl session) {
        ScriptStoreSetup.controlWithDefaultScripts(session);
        return session;
    }

    @Override
    public CommandControl command(ShellControl parent, CommandBuilder input, CommandBuilder command) {
        return new CommandControlImpl(parent, input, command);
    }

    @Override
    public ShellControl createLocalProcessControl(boolean temporary) {
        var pc = new LocalShellControl(temporary);
        // The local shell always starts in the current user's home directory, whatever directory
        // the process was launched from.
        pc.setWorkingDirectory(WorkingDirectoryFunction.fixed(FilePath.of(
                AppSystemInfo.ofCurrent().getUserHome())));
        return pc;
    }

    @Override
    public Object getStorageSyncHandler() {
        if (storageSyncHandler == null) {
            storageSyncHandler = new GitStorageSyncHandler();
        }
        return storageSyncHandler;
    }

    @Override
    public Object getStorageUserHandler() {
        if (storageUserHandler == null) {
            storageUserHandler = new UserStorageHandler();
        }
        return storageUserHandler;
    }

    @Override
    public ShellDialect getEffectiveLocalDialect() {
        // Before preferences are loaded, the first dialect for the OS is used, for example BASH on
        // Linux.
        if (AppPrefs.get() == null) {
            return getAvailableLocalDialects().getFirst();
        }

        return AppPrefs.get().localShellDialect().getValue();
    }

    @Override
    public void toggleFallbackShell() {
        var available = getAvailableLocalDialects();
        var set = getEffectiveLocalDialect();
        var index = available.indexOf(set);
        // The modulo wraps around the list. On Windows with POWERSHELL set, index 1 gives (1 + 1)
        // % 2 = 0, so CMD comes next. A dialect missing from the list gives index -1, so the first
        // entry is chosen.
        var next = (index + 1) % available.size();
        var nextLayout = available.get(next);
        var shell = AppPrefs.get();
        // The dialect is written into the preference first, and refreshLocalShell then applies it
        // to the running local shell.
        shell.setFromExternal(shell.localShellDialect(), nextLayout);
        LocalShellControl.refreshLocalShell();
    }

    @Override
    public List<ShellDialect> getAvailableLocalDialects() {
        // The first entry of each list is the default used when no preferences exist, and toggling
        // cycles through the list in this order.
        return switch (OsType.ofLocal()) {
            case OsType.Linux ignored -> List.of(ShellDialects.BASH, ShellDialects.SH);
            case OsType.MacOs ignored -> List.of(ShellDialects.ZSH, ShellDialects.SH);
            case OsType.Windows ignored -> List.of(ShellDialects.CMD, ShellDialects.POWERSHELL);
        };
    }

    @Override
    public <T extends DataStore> DataStoreEntryRef<T> replace(DataStoreEntryRef<T> store) {
        if (store == null) {
            return null;
        }

        // Environment stores are already the resolved target and are returned unchanged.
        if (store.getStore() instanceof ShellEnvironmentStore) {
            return store;
        }

        // A shell store with an environment group is replaced by the environment marked as default
        if (store.getStore() instanceof ShellStore) {
            // Only the first environment group among the store's children is considered.
            var group = DataStorage.get().getStoreChildren(store.get()).stream()
                    .filter(entry -> entry.getStore() instanceof ShellEnvironmentGroupStore)
                    .findFirst();
            if (group.isEmpty()) {
                return store;
            }

            var children = DataStorage.get().getStoreChildren(group.get());
            // getSetDefault is compared against Boolean.TRUE, so a null flag counts as not
            // default. The first environment marked default wins.
            var defaultEnvironment = children.stream()
                    .filter(entry -> entry.getStore() instanceof ShellEnvironmentStore environment
                            && Boolean.TRUE.equals(environment.getState().getSetDefault()))
                    .findFirst();
            if (defaultEnvironment.isPresent()) {
                return defaultEnvironment.get().ref();
            }
        }

        // Non-shell stores, and shells whose group has no default environment, are returned as
        // given.
        return store;
    }

    @Override
    public ModalOverlay createNetworkScanModal() {
        return NetworkScanDialog.createModal();
    }
}
