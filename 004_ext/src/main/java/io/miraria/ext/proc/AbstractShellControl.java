/*
 * Shared base for shell-session controls: it holds the setup a caller gives before start (init
 * snippets, init callbacks, exit, kill and startup-failure handlers, licensed features, working
 * directory, elevation handler) and exposes the dialect, OS and TTY fields, which are not assigned
 * in this class. Most setup methods return this, so calls chain. onInit adds to a list, while the
 * exit, kill and startup-fail setters each replace a single handler. Source-store lookups go
 * through DataStorage and prefer the store held by a registered or in-progress entry. The
 * getSource* helpers read cached dialect, OS, TTY and running values from that store's state.
 * Writes to the shell go through writeLine, which needs an open stdin.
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
import io.miraria.ext.proc.util.SecurityPolicyUtil;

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
import lombok.experimental.Accessors;

public abstract class AbstractShellControl extends AbstractProcessControl implements ShellControl {

    @Getter
    protected final List<ShellTerminalInitCommand> initCommands = new ArrayList<>();

    /**
     * Read once from the application properties when the control is built, so a later change to
     * the full-version flag does not affect an existing control.
     */
    @Getter
    protected final boolean notFullVersion = !AppProperties.get().isFullVersion();

    /**
     * Callbacks registered through onInit, kept in registration order; registering another adds to
     * the list rather than replacing one.
     */
    protected final List<FailableConsumer<ShellControl, Exception>> initConsumers = new ArrayList<>(List.of());
    /**
     * Insertion-ordered set, so requiring the same feature twice keeps a single entry at its first
     * position.
     */
    protected final SequencedSet<LicensedFeature> requiredFeatures = new LinkedHashSet<>();
    protected String name;
    protected FilePath temporaryDirectory;
    /**
     * The three handlers start as no-ops, so they can be invoked without a null check; each
     * matching on* method replaces the current handler.
     */
    protected Consumer<ShellControl> exitHandler = shellProcessControl -> {};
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
    @Getter
    @Accessors(fluent = true)
    protected ShellDialect shellDialect;

    @Getter
    protected OsType.Any osType;

    protected WorkingDirectoryFunction workingDirectoryFunction = WorkingDirectoryFunction.none();

    /**
     * True until setNonInteractive is called; nothing in this class sets it back to true.
     */
    @Getter
    protected boolean interactive = true;

    @Getter
    protected ShellTtyState ttyState;

    /**
     * Created lazily by view() and then reused for the life of this control.
     */
    protected ShellView shellView;

    protected SudoCache sudoCache;

    @Getter
    @Setter
    protected boolean subShellActive;

    @Override
    public void writeLine(String content) throws IOException {
        writeLine(content, true);
    }

    @Override
    public void writeLine(String content, boolean sensitive) throws IOException {
        // Fails with an IOException when stdin was never opened or is already closed, instead of
        // failing inside the stream.
        if (getStdin() == null || getStdin().isClosed()) {
            throw new IOException("Input is closed");
        }

        if (sensitive) {
            TrackEvent.withTrace("Writing line")
                    .tag("line", content)
                    .handle();
        }
        // Uses the dialect's own newline only when a dialect is known and its dumb mode allows
        // interaction; otherwise, for example before any dialect is set, it falls back to a plain
        // line feed.
        var lineBreak = getShellDialect() != null && getShellDialect().getDumbMode().supportsAnyPossibleInteraction()
                ? getShellDialect().getNewLine().getNewLineString()
                : "\n";
        // Encodes with the control's charset and flushes at once, so the shell receives the whole
        // line now rather than when the buffer fills.
        getStdin().write((content + lineBreak).getBytes(getCharset()));
        getStdin().flush();
    }

    /**
     * True only for non-null content without the New-PSSession text; null gives false.
     */
    protected boolean isNotPsSession(String content) {
        return content != null && !content.contains("New-PSSession");
    }

    @Override
    public ShellView view() {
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
        // Without a configured store there is nothing to resolve.
        if (this.sourceStore == null) {
            return Optional.empty();
        }

        // When storage is unavailable, nothing is reported, not even the configured store.
        var storage = DataStorage.get();
        if (storage == null) {
            return Optional.empty();
        }

        // Prefers the store of a registered entry, then one still being created, so callers get
        // the instance owned by storage when one matches.
        var match = storage.getStoreEntryIfPresent(sourceStore, true)
                .or(() -> storage.getStoreEntryInProgressIfPresent(sourceStore));
        // A store unknown to storage is still returned as configured.
        if (match.isEmpty()) {
            return Optional.of(sourceStore);
        }

        return Optional.of(match.get().getStore());
    }

    @Override
    public Optional<UUID> getSourceStoreId() {
        // Repeats the registered-then-in-progress lookup on the resolved store, so a store that
        // storage does not track yields an empty id even though getSourceStore returns it.
        return getSourceStore()
                .flatMap(dataStore -> DataStorage.get()
                        .getStoreEntryIfPresent(dataStore, true)
                        .or(() -> DataStorage.get().getStoreEntryInProgressIfPresent(dataStore)))
                .map(DataStoreEntry::getUuid);
    }

    @Override
    public ShellControl withSourceStore(DataStore sourceStore) {
        this.sourceStore = sourceStore;
        // Also derives a security policy from the new store and applies it, so changing the store
        // changes the policy as well.
        withSecurityPolicy(SecurityPolicyUtil.forStore(sourceStore));
        return this;
    }

    @Override
    public void requireLicensedFeature(LicensedFeature feature) {
        requiredFeatures.add(feature);
    }

    @Override
    public ShellControl onInit(FailableConsumer<ShellControl, Exception> run) {
        initConsumers.add(run);
        return this;
    }

    @Override
    public ShellControl onExit(Consumer<ShellControl> r) {
        exitHandler = r;
        return this;
    }

    @Override
    public ShellControl onKill(Runnable r) {
        killHandler = r;
        return this;
    }

    @Override
    public ShellControl onStartupFail(Consumer<Throwable> onFail) {
        this.startupFailHandler = onFail;
        return this;
    }

    @Override
    public FilePath getSystemTemporaryDirectory() {
        return temporaryDirectory;
    }

    @Override
    public ShellControl withInitSnippet(ShellTerminalInitCommand snippet, boolean append) {
        // Duplicates, judged by equals, are ignored so a snippet is listed once; append puts a new
        // one last, otherwise it becomes first.
        if (!initCommands.contains(snippet)) {
            if (append) {
                initCommands.add(snippet);
            } else {
                initCommands.addFirst(snippet);
            }
        }

        return this;
    }

    @Override
    public ShellControl subShell() {
        // Each call returns a fresh PowerShellControl built from this control, whatever the
        // concrete type of this control is.
        return new PowerShellControl(this);
    }

    @Override
    public CommandControl command(CommandBuilder builder) {
        // Command creation is delegated to the registered process control provider, with this
        // control as the shell to run on.
        return ProcessControlProvider.get().command(this, builder, builder);
    }

    @Override
    public abstract void exitAndWait() throws IOException;

    /**
     * Tri-state result: null when there is no source store or its state is not a ShellStoreState,
     * false when the state records no running flag, otherwise the recorded flag.
     */
    public Boolean getSourceRunning() {
        final var storeOpt = getSourceStore();
        if (storeOpt.isEmpty()) {
            return null;
        }
        final var store = storeOpt.get();

        if (store instanceof StatefulDataStore<?> statefulStore) {
            final var state = statefulStore.getState();
            if (state instanceof ShellStoreState shellStoreState) {
                return shellStoreState.getRunning() != null ? shellStoreState.getRunning() : false;
            }
        }
        return null;
    }

    /**
     * Dialect recorded in the source store's SystemState, or null when there is no store, no such
     * state or no recorded value.
     */
    public ShellDialect getSourceDialect() {
        final var storeOpt = getSourceStore();
        if (storeOpt.isEmpty()) {
            return null;
        }
        final var store = storeOpt.get();

        if (store instanceof StatefulDataStore<?> statefulStore) {
            final var state = statefulStore.getState();
            if (state instanceof SystemState systemState) {
                return systemState.getShellDialect();
            }
        }
        return null;
    }

    /**
     * Same lookup as getSourceDialect, applied to the recorded TTY state.
     */
    public ShellTtyState getSourceTtyState() {
        final var storeOpt = getSourceStore();
        if (storeOpt.isEmpty()) {
            return null;
        }
        final var store = storeOpt.get();

        if (store instanceof StatefulDataStore<?> statefulStore) {
            final var state = statefulStore.getState();
            if (state instanceof SystemState systemState) {
                if (systemState.getTtyState() != null) {
                    return systemState.getTtyState();
                }
            }
        }
        return null;
    }

    /**
     * Same lookup, applied to the recorded OS name.
     */
    public String getSourceOsName() {
        final var storeOpt = getSourceStore();
        if (storeOpt.isEmpty()) {
            return null;
        }
        final var store = storeOpt.get();

        if (store instanceof StatefulDataStore<?> statefulStore) {
            final var state = statefulStore.getState();
            if (state instanceof SystemState systemState) {
                if (systemState.getOsName() != null) {
                    return systemState.getOsName();
                }
            }
        }
        return null;
    }

    /**
     * Null when there is no source store, the state is not a SystemState, or no OS type has been
     * recorded.
     */
    public OsType.Any getSourceOsType() {
        var store = getSourceStore();
        if (store.isPresent()
                && store.get() instanceof StatefulDataStore<?> statefulStore
                && statefulStore.getState() instanceof SystemState systemState) {
            return systemState.getOsType();
        }
        return null;
    }

    /**
     * Returns the same field as getShellDialect and shellDialect().
     */
    public ShellDialect getCurrentDialect() {
        return shellDialect;
    }

    @Override
    public ShellControl withExceptionConverter(ProcessExceptionConverter converter) {
        this.exceptionConverter = converter;
        return this;
    }

    @Override
    public String prepareTerminalOpen(TerminalInitScriptConfig config, WorkingDirectoryFunction outputFunction)
            throws Exception {
        // A direct terminal open is the intermediate open with a no-op init function.
        return prepareIntermediateTerminalOpen(TerminalInitFunction.none(), config, outputFunction);
    }

    @Override
    public ShellDialect getShellDialect() {
        return shellDialect;
    }

    /**
     * Wraps the handler so that each elevation request first marks the sudo cache as needing a
     * password and then delegates; the secret reference passes through unchanged.
     */
    protected ElevationHandler resolveElevationHandler(ElevationHandler handler) {
        return new ElevationHandler() {
            @Override
            public boolean handleRequest(
                    UUID requestId, CountDown countDown, boolean sameElevationMethodAsBefore, boolean readOnly) {
                getSudoCache().setRequiresPassword();
                return handler.handleRequest(requestId, countDown, sameElevationMethodAsBefore, readOnly);
            }

            @Override
            public SecretReference getSecretRef() {
                return handler.getSecretRef();
            }
        };
    }
}
