/*
 * Implements the process-control extension hooks: it builds shell stores for sub-environments and
 * elevated shells, chooses and cycles the local shell dialect, runs commands, and swaps a shell
 * reference for its default environment child. One local shell is created when the provider is
 * constructed and is started before each git clone or pull. The sync and user handlers are created
 * on first request and reused after that.
 */
package io.miraria.ext.proc;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.BrowserStoreSessionTab;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.vnc.VncBaseStore;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.core.SecretValue;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.base.script.ScriptStoreSetup;
import io.miraria.ext.proc.env.ShellEnvironmentGroupStore;
import io.miraria.ext.proc.env.ShellEnvironmentStore;
import io.miraria.ext.proc.git.GitCommands;
import io.miraria.ext.proc.git.GitStorageSyncHandler;
import io.miraria.ext.proc.network.NetworkScanner;
import io.miraria.ext.proc.nswitch.CiscoSwitchView;
import io.miraria.ext.proc.ssh.SshKeygen;
import io.miraria.ext.proc.user.VaultUserHandler;
import io.miraria.ext.proc.vnc.VncSessionTab;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.Property;

@SuppressWarnings("unused")
public final class ProcControlProvider extends ProcessControlProvider {

    /**
     * Created on the first call to getStorageSyncHandler and returned unchanged on every later
     * call.
     */
    private GitStorageSyncHandler storageSyncHandler;
    /**
     * Created on the first call to getStorageUserHandler and then reused, like the sync handler.
     */
    private VaultUserHandler storageUserHandler;

    @Override
    public String generatePublicSshKey(SecretValue pair, SecretRetrievalStrategy passphrase) {
        return SshKeygen.extractPublicKey(pair, passphrase);
    }

    @Override
    public void showSshKeygenDialog(String id, Property<?> generatedIdentityStrategy) {
        // The caller must pass a property that holds SshIdentityStrategy values; a generic cast
        // checks nothing at runtime.
        SshKeygen.showKeyGenerator(id, (Property<SshIdentityStrategy>) generatedIdentityStrategy);
    }

    @Override
    public ShellStore subShellEnvironment(DataStoreEntryRef<ShellStore> parent, ShellDialect dialect) {
        // Returns a new environment store that starts the given dialect on top of the parent
        // shell.
        return ShellEnvironmentStore.builder().host(parent).shell(dialect).build();
    }

    @Override
    public BrowserStoreSessionTab<?> createVncSession(
            BrowserFullSessionModel model, DataStoreEntryRef<VncBaseStore> store) {
        return new VncSessionTab(model, store);
    }

    @Override
    public DataStoreEntryRef<ShellStore> elevated(DataStoreEntryRef<ShellStore> ref) {
        // The new entry is named after the source with a suffix, so "web01" becomes "web01
        // (root)". Its store is an elevated environment running on the given shell.
        return DataStoreEntry.createNew(
                        ref.get().getName() + " (root)",
                        ShellEnvironmentStore.builder().host(ref).elevated(true).build())
                .ref();
    }

    @Override
    public void reset() {
        ActiveShellRegistry.reset();
    }

    @Override
    public ShellControl withDefaultScripts(ShellControl sc) {
        // The control is set up in place and the same instance is returned, so callers can keep
        // chaining.
        ScriptStoreSetup.controlWithDefaultScripts(sc);
        return sc;
    }

    @Override
    public CommandControl command(ShellControl parent, CommandBuilder sc, CommandBuilder builder) {
        return new ChainedCommandControl(parent, sc, builder);
    }

    @Override
    public ShellControl createLocalProcessControl(boolean init) {
        LocalShellControl proc = new LocalShellControl(init);
        // New local shells start in the user's home directory, and that directory is fixed rather
        // than derived from the shell.
        proc.setWorkingDirectory(WorkingDirectoryFunction.fixed(FilePath.of(AppSystemInfo.ofCurrent().getUserHome())));
        return proc;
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
            storageUserHandler = new VaultUserHandler();
        }

        return storageUserHandler;
    }

    @Override
    public ShellDialect getEffectiveLocalDialect() {
        // When prefs are not available, the first dialect listed for the OS is used, for example
        // bash on Linux.
        if (AppPrefs.get() == null) {
            return getAvailableLocalDialects().getFirst();
        }

        return AppPrefs.get().localShellDialect().getValue();
    }

    /**
     * The method is synchronized, so concurrent calls on this provider run one at a time. For the
     * special dialect tested here, each input line runs separately; a failing line adds its
     * captured output instead of aborting, and the results are joined with newlines. Every other
     * dialect runs the whole text as one command and throws on failure.
     */
    @Override
    public synchronized String executeMcpCommand(ShellControl shellControl, String command) throws Exception {
        if (shellControl.getShellDialect() == ShellDialects.CISCO) {
            var view = new CiscoSwitchView(shellControl);
            var out = new ArrayList<String>();
            for (var line : command.lines().toList()) {
                try {
                    out.add(view.execCommand(line));
                } catch (ProcessOutputException e) {
                    out.add(e.getOutput());
                }
            }
            return String.join("\n", out);
        }
        return shellControl.command(command).readStdoutOrThrow();
    }

    @Override
    public void toggleFallbackShell() {
        var list = getAvailableLocalDialects();
        // If the effective dialect is not in the list, indexOf returns -1 and next becomes 0.
        var current = list.indexOf(getEffectiveLocalDialect());
        // This wraps around, for example on Windows with [CMD, POWERSHELL]: CMD is index 0, so
        // next is 1 and gives POWERSHELL; from POWERSHELL, (1+1)%2 is 0 and gives CMD.
        var next = (current + 1) % list.size();
        // Unlike getEffectiveLocalDialect, this step requires prefs to be loaded.
        AppPrefs.get().setFromExternal(AppPrefs.get().localShellDialect(), list.get(next));
        // Cached values are cleared so that later local shells pick up the new dialect.
        LocalShellControl.resetCachedValues();
    }

    @Override
    public List<ShellDialect> getAvailableLocalDialects() {
        // Each OS yields two dialects, and the first is the fallback used when prefs are absent.
        return switch (OsType.ofLocal()) {
            case OsType.Linux linux -> List.of(ShellDialects.BASH, ShellDialects.SH);
            case OsType.MacOs macOs -> List.of(ShellDialects.ZSH, ShellDialects.SH);
            case OsType.Windows windows -> List.of(ShellDialects.CMD, ShellDialects.POWERSHELL);
        };
    }

    @Override
    public <T extends DataStore> DataStoreEntryRef<T> replace(DataStoreEntryRef<T> ref) {
        if (ref == null) {
            return null;
        }

        // Environment stores pass through as they are, so a reference that was already replaced is
        // not replaced again.
        if (ref.getStore() instanceof ShellEnvironmentStore) {
            return ref;
        }

        if (ref.getStore() instanceof ShellStore) {
            // Only the first environment group under the shell is examined.
            var env = DataStorage.get().getStoreChildren(ref.get()).stream()
                    .filter(entry -> entry.getStore() instanceof ShellEnvironmentGroupStore)
                    .findFirst();
            if (env.isEmpty()) {
                return ref;
            }

            var children = DataStorage.get().getStoreChildren(env.get());
            var defaultChild = children.stream()
                    .filter(dataStoreEntry -> {
                        if (!(dataStoreEntry.getStore() instanceof ShellEnvironmentStore shellEnv)) {
                            return false;
                        }

                        // An explicit default flag on the store takes precedence. Otherwise the
                        // state's setDefault decides, and null counts as false.
                        var defaultEnv = shellEnv.getDefaultEnvironment() != null
                                ? shellEnv.getDefaultEnvironment()
                                : Boolean.TRUE.equals(shellEnv.getState().getSetDefault());
                        return defaultEnv;
                    })
                    .findFirst();
            if (defaultChild.isPresent()) {
                return defaultChild.get().ref();
            }
        }

        // The input reference is returned when it is not a shell, has no group, or has no default
        // child.
        return ref;
    }

    @Override
    public ModalOverlay createNetworkScanModal() {
        return NetworkScanner.createModal();
    }

    /**
     * This runs at construction, so the local shell exists even if no git method is ever called.
     */
    private final ShellControl localProcessControl = createLocalProcessControl(true);

    @Override
    public void cloneRepository(String remote, Path destination) throws Exception {
        // The shared shell must be running before its view can search for programs.
        localProcessControl.start();
        var gitPresent = localProcessControl.view().findProgram("git").isPresent();
        if (!gitPresent) {
            // A missing git is raised as an expected error, not as an internal failure.
            throw ErrorEventFactory.expected(
                    new IllegalStateException(
                            "Git command-line tools are not available in the PATH but are required to clone a git repository. For more details, see https://git-scm.com/downloads."));
        }

        // The remote is added as a literal argument and the destination as a file argument, both
        // rendered by the builder for this shell.
        var cmd = CommandBuilder.of()
                .add("git", "clone")
                .addLiteral(remote)
                .addFile(destination);
        // The command is passed through GitCommands.buildGitCommand with the shell before it
        // executes.
        localProcessControl.command(GitCommands.buildGitCommand(localProcessControl, cmd)).execute();
    }

    @Override
    public void pullRepository(Path localDir) throws Exception {
        localProcessControl.start();
        var gitPresent =
                localProcessControl.view().findProgram("git").isPresent();
        if (!gitPresent) {
            throw ErrorEventFactory.expected(
                    new IllegalStateException(
                            "Git command-line tools are not available in the PATH but are required to pull from a git repository. For more details, see https://git-scm.com/downloads."));
        }

        var cmd = CommandBuilder.of().add("git", "pull");
        // Pull takes no path argument; it runs with the repository directory as its working
        // directory.
        localProcessControl
                .command(GitCommands.buildGitCommand(localProcessControl, cmd))
                .withWorkingDirectory(FilePath.of(localDir))
                .execute();
    }
}
