/*
 * Implements the process control provider hooks: it creates local shell and command controls,
 * elevated store entries, VNC session tabs and the network scan modal. The git sync and user
 * storage handlers are created lazily on first request and then reused. The local shell dialect
 * comes from preferences and falls back to a fixed per-OS list, which toggleFallbackShell cycles
 * through. replace maps a plain shell store to the default shell environment found beneath its
 * first environment child.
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
import io.miraria.ext.proc.env.EnvironmentStore;
import io.miraria.ext.proc.env.ShellEnvironmentStore;
import io.miraria.ext.proc.git.GitStorageSyncHandler;
import io.miraria.ext.proc.network.NetworkScanModal;
import io.miraria.ext.proc.user.UserStorageHandler;
import io.miraria.ext.proc.vnc.VncSessionTab;

import java.util.List;

public final class ShellProcessProvider extends ProcessControlProvider {

    /**
     * Both handler fields stay null until their getter is first called, and that same instance is
     * returned on later calls.
     */
    private GitStorageSyncHandler storageSyncHandler;
    private UserStorageHandler storageUserHandler;

    @Override
    public BrowserStoreSessionTab<?> createVncSession(
            BrowserFullSessionModel model, DataStoreEntryRef<VncBaseStore> entryRef) {
        return new VncSessionTab(model, entryRef);
    }

    @Override
    public DataStoreEntryRef<ShellStore> elevated(DataStoreEntryRef<ShellStore> origin) {
        // Wraps the origin in a new ShellEnvironmentStore marked elevated, so an origin named
        // "web1" yields an entry named "web1 (root)" that uses the origin as its host.
        return DataStoreEntry.createNew(
                        origin.get().getName() + " (root)",
                        ShellEnvironmentStore.builder()
                                .host(origin)
                                .elevated(true)
                                .build())
                .ref();
    }

    @Override
    public void reset() {
        ProcessCleanup.reset();
    }

    @Override
    public ShellControl withDefaultScripts(ShellControl parent) {
        // The default scripts are applied to the given control itself, and that same instance is
        // returned, not a new control.
        ScriptStoreSetup.controlWithDefaultScripts(parent);
        return parent;
    }

    @Override
    public CommandControl command(ShellControl shellControl, CommandBuilder command, CommandBuilder display) {
        return new ProcessCommandControl(shellControl, command, display);
    }

    @Override
    public ShellControl createLocalProcessControl(boolean elevated) {
        var pc = new LocalProcessControl(elevated);
        // A new local control starts in the current user's home directory through a fixed
        // working-directory function.
        pc.setWorkingDirectory(
                WorkingDirectoryFunction.fixed(FilePath.of(AppSystemInfo.ofCurrent().getUserHome())));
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
        if (AppPrefs.get() == null) {
            // Before preferences exist, the first dialect of the OS list is used, for example BASH
            // on Linux.
            return getAvailableLocalDialects().getFirst();
        }

        return AppPrefs.get().localShellDialect().getValue();
    }

    @Override
    public void toggleFallbackShell() {
        var all = getAvailableLocalDialects();
        // Cycles through the OS list. On Windows, CMD at index 0 gives (0 + 1) % 2 = 1, which is
        // POWERSHELL, and POWERSHELL at index 1 wraps to 0. A dialect that is not in the list
        // gives indexOf -1, so the result is the first entry. Unlike getEffectiveLocalDialect,
        // this method needs AppPrefs to be loaded.
        var i = all.indexOf(getEffectiveLocalDialect());
        var next = (i + 1) % all.size();
        AppPrefs.get().setFromExternal(AppPrefs.get().localShellDialect(), all.get(next));
        // The local shell is reset only after the new dialect has been written to the preference.
        LocalProcessControl.resetLocalShell();
    }

    @Override
    public List<ShellDialect> getAvailableLocalDialects() {
        // The first entry of each list doubles as the default when preferences are missing.
        return switch (OsType.getLocal()) {
            case OsType.Linux linux -> List.of(ShellDialects.BASH, ShellDialects.SH);
            case OsType.MacOs macOs -> List.of(ShellDialects.ZSH, ShellDialects.SH);
            case OsType.Windows windows -> List.of(ShellDialects.CMD, ShellDialects.POWERSHELL);
        };
    }

    @Override
    public <T extends DataStore> DataStoreEntryRef<T> replace(DataStoreEntryRef<T> ref) {
        // A null reference is passed back as null.
        if (ref == null) {
            return null;
        }

        // Already an environment store
        if (ref.getStore() instanceof ShellEnvironmentStore) {
            return ref;
        }

        // Replace plain shell stores with their default environment
        if (ref.getStore() instanceof ShellStore) {
            // Only the first child whose store is an EnvironmentStore is searched. Among its
            // children, the first ShellEnvironmentStore whose setDefault is Boolean.TRUE wins, and
            // a null flag counts as false. If there is no environment or no default, the original
            // ref is returned.
            var env = DataStorage.get().getStoreChildren(ref.get()).stream()
                    .filter(entry -> entry.getStore() instanceof EnvironmentStore)
                    .findFirst();
            if (env.isEmpty()) {
                return ref;
            }

            var defaultEnv = DataStorage.get().getStoreChildren(env.get()).stream()
                    .filter(entry -> {
                        if (entry.getStore() instanceof ShellEnvironmentStore sh && Boolean.TRUE.equals(sh.getState().getSetDefault())) {
                            return true;
                        }

                        return false;
                    })
                    .findFirst();
            if (defaultEnv.isPresent()) {
                return defaultEnv.get().ref();
            }
        }

        // Stores that are neither shell nor environment stores come back unchanged.
        return ref;
    }

    @Override
    public ModalOverlay createNetworkScanModal() {
        return NetworkScanModal.create();
    }
}
