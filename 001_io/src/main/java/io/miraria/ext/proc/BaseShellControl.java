/*
 * Provides the state and plumbing shared by shell sessions: init snippets and handlers, required
 * licensed features, dialect and OS details, and a link to the data store the shell was opened
 * for. Lines go to stdin encoded with the shell's charset and ended with the dialect's newline
 * when the dialect allows interaction. The source store is re-resolved through DataStorage on each
 * read, so the getStore accessors reflect the current entry's state. Closing is left to subclasses
 * through exitAndWait, and commands are built through ProcessControlProvider.
 */
package io.miraria.ext.proc;

import io.miraria.app.core.AppProperties;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ElevationHandler;
import io.miraria.app.process.ProcessExceptionConverter;
import io.miraria.app.process.SecretReference;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.process.ShellTerminalInitCommand;
import io.miraria.app.process.ShellTtyState;
import io.miraria.app.process.ShellView;
import io.miraria.app.process.SudoCache;
import io.miraria.app.process.SystemState;
import io.miraria.app.process.TerminalInitFunction;
import io.miraria.app.process.TerminalInitScriptConfig;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LicensedFeature;
import io.miraria.core.FailableConsumer;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.proc.util.SecurityPolicyHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.SequencedSet;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;

public abstract class BaseShellControl extends BaseProcessControl implements ShellControl {

    @Getter
    protected final List<ShellTerminalInitCommand> initCommands = new ArrayList<>();
    /**
     * Init handlers accumulate in registration order: onInit appends, unlike the single exit, kill
     * and startup-fail handlers, which each call replaces.
     */
    protected final List<FailableConsumer<ShellControl, Exception>> initHandlers = new ArrayList<>(List.of());
    @Getter
    protected final boolean notFullVersion = !AppProperties.get().isFullVersion();
    /**
     * Insertion-ordered set, so requiring the same feature twice keeps one entry at its first
     * position.
     */
    protected final SequencedSet<LicensedFeature> requiredFeatures = new LinkedHashSet<>();
    protected String shellName;
    protected FilePath systemTemporaryDirectory;
    /**
     * Exit, kill and startup-fail handlers default to no-ops, so they can be invoked without null
     * checks.
     */
    protected Consumer<ShellControl> exitHandler = shellSession -> {};

    protected Runnable killHandler = () -> {};

    protected Consumer<Throwable> startupFailHandler = throwable -> {};
    @Setter
    protected String user;

    @Getter
    protected boolean initializing;

    @Getter
    protected boolean exiting;

    @Getter
    @Setter
    protected ElevationHandler elevationHandler;
    @Getter
    protected String osName;

    protected DataStore sourceStore;
    protected ShellDialect shellDialect;
    @Getter
    protected OsType.Any osType;
    protected WorkingDirectoryFunction workingDirectoryFunction = WorkingDirectoryFunction.none();
    @Getter
    protected boolean interactive = true;
    @Getter
    protected ShellTtyState ttyState;
    protected ShellView shellView;
    protected SudoCache sudoCache;
    @Getter
    @Setter
    protected boolean subShellActive;

    /**
     * Wraps an elevation handler so each request first marks the sudo cache as requiring a
     * password and then delegates. The secret reference passes straight through.
     */
    protected ElevationHandler wrapElevationHandler(ElevationHandler e) {
        return new ElevationHandler() {

            private BaseShellControl shell = BaseShellControl.this;

            @Override
            public final boolean handleRequest(UUID requestId, CountDown countDown, boolean batch, boolean retry) {
                // This is marked before delegating, so the cache records a password requirement
                // even if the delegated request throws.
                shell.getSudoCache().setRequiresPassword();
                return e.handleRequest(requestId, countDown, batch, retry);
            }

            @Override
            public final SecretReference getSecretRef() {
                return e.getSecretRef();
            }
        };
    }

    @Override
    public void writeLine(String text) throws IOException {
        writeLine(text, true);
    }

    @Override
    public void writeLine(String text, boolean trace) throws IOException {
        // A null or closed stdin fails fast with IOException before anything is logged or written.
        if (getStdin() == null || getStdin().isClosed()) {
            throw new IOException("Input is closed");
        }

        if (trace) {
            TrackEvent.withTrace("Writing line")
                    .tag("line", text)
                    .handle();
        }

        // The dialect's own newline is used only when its dumb mode allows any interaction; with
        // no dialect, or one that allows none, a plain LF is sent. For example, an interactive
        // dialect with a CRLF newline turns "ls" into "ls\r\n", and otherwise it becomes "ls\n".
        var newline = getShellDialect() != null && getShellDialect().getDumbMode().supportsAnyPossibleInteraction()
                ? getShellDialect().getNewLine().getNewLineString()
                : "\n";
        // Text and newline are encoded in one write and then flushed, so the line reaches the
        // process immediately.
        getStdin().write((text + newline).getBytes(getCharset()));
        getStdin().flush();
    }

    @Override
    public ShellView view() {
        // Created on the first call and reused on later ones.
        if (shellView == null) {
            shellView = new ShellView(this);
        }

        return shellView;
    }

    @Override
    public void setNonInteractive() {
        this.interactive = false;
    }

    @Override
    public void setWorkingDirectory(WorkingDirectoryFunction workingDirectoryFunction) {
        this.workingDirectoryFunction = workingDirectoryFunction;
    }

    @Override
    public Optional<DataStore> getSourceStore() {
        // With no source store, or while DataStorage is unavailable, the result is empty.
        if (sourceStore == null) {
            return Optional.empty();
        }

        var ds = DataStorage.get();
        if (ds == null) {
            return Optional.empty();
        }

        // A registered entry is preferred, falling back to one still in progress, and the entry's
        // store is returned so callers see its current instance. If no entry exists, the store
        // passed in is returned as is.
        var entry = ds.getStoreEntryIfPresent(sourceStore, true).or(() -> ds.getStoreEntryInProgressIfPresent(sourceStore));
        if (entry.isEmpty()) {
            return Optional.of(sourceStore);
        }

        return Optional.of(entry.get().getStore());
    }

    @Override
    public Optional<UUID> getSourceStoreId() {
        // Resolves the store first, then looks up its entry the same way to get the UUID; a store
        // without any entry yields empty.
        return getSourceStore()
                .flatMap(dataStore -> DataStorage.get()
                        .getStoreEntryIfPresent(dataStore, true)
                        .or(() -> DataStorage.get().getStoreEntryInProgressIfPresent(dataStore)))
                .map(DataStoreEntry::getUuid);
    }

    @Override
    public ShellControl withSourceStore(DataStore sourceStore) {
        // The store is saved before its policy is applied, so each call to this method also
        // replaces the policy.
        this.sourceStore = sourceStore;

        // Apply the security policy that belongs to the source store
        withSecurityPolicy(SecurityPolicyHelper.getPolicy(sourceStore));
        return this;
    }

    @Override
    public void requireLicensedFeature(LicensedFeature feature) {
        requiredFeatures.add(feature);
    }

    @Override
    public ShellControl onInit(FailableConsumer<ShellControl, Exception> handler) {
        initHandlers.add(handler);
        return this;
    }

    @Override
    public ShellControl onExit(Consumer<ShellControl> handler) {
        exitHandler = handler;
        return this;
    }

    @Override
    public ShellControl onKill(Runnable handler) {
        killHandler = handler;
        return this;
    }

    @Override
    public ShellControl onStartupFail(Consumer<Throwable> handler) {
        this.startupFailHandler = handler;
        return this;
    }

    @Override
    public FilePath getSystemTemporaryDirectory() {
        return systemTemporaryDirectory;
    }

    @Override
    public ShellControl withInitSnippet(ShellTerminalInitCommand command, boolean append) {
        // Snippets already present (by equals) are ignored and keep their position. With append
        // false, a new snippet goes ahead of all others, so adding C to [A, B] gives [C, A, B].
        if (initCommands.contains(command)) {
            return this;
        }

        if (append) {
            initCommands.add(command);
        } else {
            initCommands.addFirst(command);
        }
        return this;
    }

    @Override
    public ShellControl subShell() {
        // Each call builds a new PowerShellControl around this shell.
        return new PowerShellControl(this);
    }

    @Override
    public CommandControl command(CommandBuilder builder) {
        return ProcessControlProvider.get().command(this, builder, builder);
    }

    @Override
    public abstract void exitAndWait() throws IOException;

    protected boolean isNotPowerShellCommand(String command) {
        // True only for a non-null command that does not contain New-PSSession.
        return command != null && !command.contains("New-PSSession");
    }

    /**
     * Returns null when there is no source store or its state is not a ShellStoreState, and false
     * when the running flag is unset, so callers can tell unknown apart from stopped.
     */
    public Boolean getStoreRunningState() {
        var s = getSourceStore();
        if (s.isPresent()
                && s.get() instanceof StatefulDataStore<?> sds
                && sds.getState() instanceof ShellStoreState shellStoreState) {
            return shellStoreState.getRunning() != null ? shellStoreState.getRunning() : false;
        }
        return null;
    }

    /**
     * Like the other getStore accessors, this reads the source store's SystemState and yields null
     * when the store is missing, stateless or holds another state type.
     */
    public ShellDialect getStoreShellDialect() {
        var s = getSourceStore();
        if (s.isPresent()
                && s.get() instanceof StatefulDataStore<?> sds
                && sds.getState() instanceof SystemState systemState) {
            return systemState.getShellDialect();
        }
        return null;
    }

    public ShellTtyState getStoreTtyState() {
        var s = getSourceStore();
        if (s.isPresent()
                && s.get() instanceof StatefulDataStore<?> sds
                && sds.getState() instanceof SystemState systemState) {
            return systemState.getTtyState() != null ? systemState.getTtyState() : null;
        }
        return null;
    }

    public String getStoreOsName() {
        var s = getSourceStore();
        if (s.isPresent()
                && s.get() instanceof StatefulDataStore<?> sds
                && sds.getState() instanceof SystemState systemState) {
            return systemState.getOsName() != null ? systemState.getOsName() : null;
        }
        return null;
    }

    @Override
    public ShellControl withExceptionConverter(ProcessExceptionConverter converter) {
        this.exceptionConverter = converter;
        return this;
    }

    @Override
    public String prepareTerminalOpen(TerminalInitScriptConfig config, WorkingDirectoryFunction dir) throws Exception {
        // Opening a terminal directly takes the intermediate path with a no-op init function.
        return prepareIntermediateTerminalOpen(TerminalInitFunction.none(), config, dir);
    }

    @Override
    public ShellDialect getShellDialect() {
        return shellDialect;
    }

    /**
     * This reads the field directly, so overriding getShellDialect does not change what it
     * returns.
     */
    public ShellDialect getDialect() {
        return shellDialect;
    }
}
