/*
 * Runs a sub shell inside an already existing parent shell and drives it through the parent's
 * streams and lock. Starting writes a marked launch command into the parent, waits for its start
 * markers, detects the dialect the sub shell answers in, then sets charset, OS data, temp
 * directory and the session variable before running init consumers. Exiting waits for any of the
 * parent's or this shell's exit markers, and close optionally closes the parent too. Terminal
 * opening builds an init script or a plain cd command and hands the finished command to the parent
 * or to a live background session. Every state change takes the parent's ReentrantLock first, so
 * this shell and its parent share one lock.
 */
package io.miraria.ext.proc;

import io.miraria.app.core.AppProperties;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.issue.ErrorEvent;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.ElevationHandler;
import io.miraria.app.process.LocalProcessInputStream;
import io.miraria.app.process.LocalProcessOutputStream;
import io.miraria.app.process.ParentSystemAccess;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.SecretReference;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.process.ShellSecurityPolicy;
import io.miraria.app.process.ShellTemp;
import io.miraria.app.process.ShellTtyState;
import io.miraria.app.process.ShellView;
import io.miraria.app.process.SudoCache;
import io.miraria.app.process.TerminalInitFunction;
import io.miraria.app.process.TerminalInitScriptConfig;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretQuery;
import io.miraria.app.secret.SecretQueryProgress;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.terminal.TerminalLauncher;
import io.miraria.app.util.LicenseProvider;
import io.miraria.core.OsType;
import io.miraria.ext.proc.util.ShellOsDetector;
import io.miraria.ext.proc.util.LocalSudoCache;
import io.miraria.ext.proc.util.ProcessOutputReader;
import io.miraria.ext.proc.util.SecurityPolicyUtil;
import io.miraria.ext.proc.util.ShellDialectDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import lombok.NonNull;
import lombok.Setter;
import lombok.SneakyThrows;

/**
 * Each public entry point that changes state (start, restart, exitAndWait, close, kill, terminal
 * preparation) locks control.getLock(), so calls on a parent and its sub shells are serialized on
 * one lock.
 */
public class PowerShellControl extends AbstractShellControl {

    /**
     * The parent shell whose stdin, stdout and stderr carry this sub shell's traffic; it also
     * supplies the lock, the charset and the elevation for the launch command.
     */
    protected final ShellControl control;
    /**
     * Fixed at construction: true only when the parent was not yet running, in which case close
     * also closes the parent.
     */
    private final boolean manageParent;

    /**
     * Builds the launch command for the sub shell in startSubShell; the unsupported default leaves
     * a shell that was never given one without a usable launch command.
     */
    @NonNull
    protected ShellOpenFunction dumbOpenFunction = ShellOpenFunction.unsupported();

    /**
     * Builds the command used to open a terminal in prepareIntermediateTerminalOpen, with or
     * without the prepared init command.
     */
    @NonNull
    protected ShellOpenFunction terminalOpenFunction = ShellOpenFunction.unsupported();

    /**
     * Applied to the parent when launching the sub shell or a terminal; its prefix, if any, is
     * passed along wrapped in square brackets.
     */
    protected ElevationFunction elevationFunction = ElevationFunction.none();
    /**
     * Describes how this shell relates to the parent system; it drives elevation delegation, local
     * detection and which security policy applies.
     */
    protected ParentSystemAccess parentSystemAccess = ParentSystemAccess.none();

    /**
     * Dialect the sub shell was first launched in when a switch to another dialect happened; null
     * until such a switch, and then preferred over the source dialect in startSubShell.
     */
    protected ShellDialect originalDialect;
    /**
     * UUID of the launch command, added to the exit markers; resetState clears it.
     */
    protected UUID subShellUuid;
    /**
     * Own policy, consulted only when parentSystemAccess gives no access to the parent; null then
     * falls back to a default policy.
     */
    protected ShellSecurityPolicy securityPolicy;
    /**
     * Tri-state cache for canRunTempScripts: null means not yet probed, and resetState clears it
     * so a restarted shell probes again.
     */
    protected Boolean tempScriptAllowed;
    /**
     * Milliseconds exitAndWait waits for an exit marker outside shutdown; during shutdown one
     * second is used instead.
     */
    protected int exitTimeout = 10000;

    @Setter
    protected boolean disableInitTimeout;

    /**
     * The parent's running state is read here once, so whether close also closes the parent is
     * fixed for the object's lifetime.
     */
    public PowerShellControl(ShellControl shellControl) {
        this.control = shellControl;
        this.manageParent = !shellControl.isRunning(false);
        this.elevationHandler = new ElevationHandler() {
            @Override
            public boolean handleRequest(
                    UUID requestId, CountDown countDown, boolean confirm, boolean writeOnStdin) {
                // With same-user access to the parent, elevation prompts are forwarded to the
                // parent's handler rather than asked again here.
                if (getParentSystemAccess().supportsSameUsers()) {
                    return getParent()
                            .getElevationHandler()
                            .handleRequest(requestId, countDown, confirm, writeOnStdin);
                }

                // Otherwise an askpass request is registered with the secret manager under this
                // shell's secret reference, with a confirmation prompt that can ask for
                // confirmation depending on the confirm flag.
                SecretQueryProgress prompts = SecretManager.expectAskpass(
                        requestId,
                        getSecretRef().getSecretId(),
                        List.of(SecretQuery.confirmElevationIfNeeded(SecretQuery.prompt(true), confirm)),
                        SecretQuery.prompt(false),
                        List.of(),
                        List.of(),
                        countDown,
                        writeOnStdin,
                        true);
                prompts.preAdvance(3);
                return true;
            }

            @Override
            public SecretReference getSecretRef() {
                // With same-user access the parent's secret reference is reused, so both levels
                // share one stored secret.
                if (getParentSystemAccess().supportsSameUsers()) {
                    return shellControl.getElevationHandler().getSecretRef();
                }

                // Without a source store id a fresh random UUID is used, so the reference differs
                // on every call and nothing stored under an earlier one is found again.
                var id = getSourceStoreId().orElse(UUID.randomUUID());
                return new SecretReference(id, 3);
            }
        };
    }

    @Override
    public void setExitTimeout(int exitTimeout) {
        this.exitTimeout = exitTimeout;
    }

    @Override
    public void setDumbOpen(@NonNull ShellOpenFunction openFunction) {
        this.dumbOpenFunction = openFunction;
    }

    @Override
    public void setTerminalOpen(@NonNull ShellOpenFunction openFunction) {
        this.terminalOpenFunction = openFunction;
    }

    @Override
    public Optional<ShellControl> getParentControl() {
        return Optional.of(control);
    }

    /**
     * Created lazily on first use and then kept for the life of this object.
     */
    @Override
    public SudoCache getSudoCache() {
        if (sudoCache == null) {
            sudoCache = new LocalSudoCache(this);
        }
        return sudoCache;
    }

    @Override
    public void closeStdout() throws IOException {
        control.closeStdout();
    }

    /**
     * Copies the parent's exit UUIDs and appends this sub shell's launch UUID, so an exit marker
     * from either level ends a wait in exitAndWait.
     */
    @Override
    public List<UUID> getExitUuids() {
        var set = new ArrayList<>(control.getExitUuids());
        if (subShellUuid != null) {
            set.add(subShellUuid);
        }
        return set;
    }

    @Override
    public ParentSystemAccess getParentSystemAccess() {
        return parentSystemAccess;
    }

    /**
     * Example: a parent whose local access is identity, combined with a parentSystemAccess of
     * none, gives this shell's access to the local machine; isLocal and the license checks depend
     * on the result.
     */
    @Override
    public ParentSystemAccess getLocalSystemAccess() {
        return ParentSystemAccess.combine(getParent().getLocalSystemAccess(), getParentSystemAccess());
    }

    @Override
    public boolean isLocal() {
        return getLocalSystemAccess().isIdentity();
    }

    @Override
    public ReentrantLock getLock() {
        return control.getLock();
    }

    @Override
    public ShellDialect getOriginalShellDialect() {
        return originalDialect != null ? originalDialect : getShellDialect();
    }

    @Override
    public void setOriginalShellDialect(ShellDialect originalShellDialect) {
        this.originalDialect = originalShellDialect;
    }

    /**
     * The lock is taken before ensureStarted so a concurrent exit or kill cannot interleave with
     * startup.
     */
    @Override
    public ShellControl start() {
        try {
            control.getLock().lock();
            ensureStarted();
            return this;
        } finally {
            control.getLock().unlock();
        }
    }

    @Override
    public LocalProcessInputStream getStdout() {
        return control.getStdout();
    }

    @Override
    public LocalProcessOutputStream getStdin() {
        return control.getStdin();
    }

    @Override
    public LocalProcessInputStream getStderr() {
        return control.getStderr();
    }

    /**
     * The parent is checked first, so an unlicensed parent throws before this shell's own checks
     * run.
     */
    @Override
    public void checkLicenseOrThrow() {
        control.checkLicenseOrThrow();

        // Local shells are always licensed
        if (getLocalSystemAccess().isIdentity()) {
            return;
        }

        // The detected dialect and OS name are used when known, otherwise the source store's
        // values, so the check also works before startup.
        var dialect = getCurrentDialect() != null ? getCurrentDialect() : getSourceDialect();
        if (dialect != null) {
            LicenseProvider.get()
                    .getFeature(dialect.getLicenseFeatureId())
                    .throwIfUnsupported();
        }
        var os = getOsName() != null ? getOsName() : getSourceOsName();
        if (os != null) {
            LicenseProvider.get().checkOsNameOrThrow(os);
        }

        for (var f : requiredFeatures) {
            f.throwIfUnsupported();
        }
    }

    @Override
    @SneakyThrows
    public String prepareIntermediateTerminalOpen(
            TerminalInitFunction terminalInit, TerminalInitScriptConfig scriptConfig, WorkingDirectoryFunction vsc) {
        // The parent lock is held for the whole preparation, including the exit of this sub shell
        // and the start of the parent below.
        try {
            control.getLock().lock();
            var osDialect = getShellDialect() != null ? getShellDialect() : getSourceDialect();

            synchronized (initCommands) {
                // A command counts as runnable unless a dialect is known and the command cannot
                // run in it; with no known dialect every init command counts.
                if (vsc.isSpecified() || initCommands.stream().anyMatch(c -> {
                    if (osDialect != null && !c.canPotentiallyRunInDialect(osDialect)) {
                        return false;
                    }

                    return true;
                })) {
                    // When canRunTempScripts returns true, the working directory and all init
                    // commands are dropped, so later steps see neither.
                    if (canRunTempScripts(this)) {
                        vsc = WorkingDirectoryFunction.none();
                        initCommands.clear();
                    }
                }
            }

            String sc;
            // A skippable init needs only a cd command, which may be null; the license is still
            // checked because no shell start does it here.
            if (canSkipInit(terminalInit, scriptConfig, vsc, this)) {
                checkLicenseOrThrow();
                sc = buildCdCommand(vsc);
            } else {
                var ps = this;
                // For an interactive source without a TTY, the store's background session is
                // started so that it can serve as the replacement control below.
                if (ps.getSourceStore().isPresent()
                        && ps.getSourceStore().get() instanceof ShellStore shellStore) {
                    if ((ps.getSourceDialect() == null
                                    || ps.getSourceDialect().getDumbMode().supportsAnyPossibleInteraction())
                            && (ps.getSourceTtyState() == null || ps.getSourceTtyState() == ShellTtyState.NONE)) {
                        shellStore.getOrStartSession();
                    }
                }

                // The init script is prepared in the live background session if there is one,
                // otherwise in this shell.
                var shellControl = getActiveReplacementBackgroundSession().orElse(this);
                try {
                    sc = prepareTerminalInit(
                            (PowerShellControl) shellControl,
                            terminalInit,
                            scriptConfig,
                            vsc);
                } catch (ProcessOutputException ex) {
                    // A full disk on the target only makes the init file impossible; it is
                    // reported as an expected, omitted error and the terminal opens with just a cd
                    // command.
                    if (ex.getOutput().toLowerCase().contains("no space left on device")) {
                        ErrorEventFactory.fromThrowable(ex)
                                .expected()
                                .omit()
                                .handle();
                        checkLicenseOrThrow();
                        sc = buildCdCommand(vsc);
                    } else {
                        throw ex;
                    }
                }
            }

            // The terminal command is run through the parent's live background session if there is
            // one, otherwise through the parent itself.
            var parent = getParent();
            var activeSession = parent.getActiveReplacementBackgroundSession();
            var actualControl = activeSession.orElse(parent);

            var remot = activeSession.isPresent();
            // Without a background session this sub shell is exited so the parent is free to run
            // the terminal preparation itself.
            if (!remot) {
                exitAndWait();
            }
            actualControl.start();
            try {
                // A null init command, from a skipped init or a non-interactive dialect, selects
                // the variant without an init command.
                var cmd = sc != null
                        ? terminalOpenFunction.prepareWithInitCommand(sc).buildFull(actualControl)
                        : terminalOpenFunction.prepareWithoutInitCommand().buildFull(actualControl);
                var elevated = elevationFunction.apply(actualControl);
                // Elevation is needed when the elevation function applies to the parent or when a
                // requested user differs from the parent's current user.
                var userChange = user != null && !user.equals(actualControl.view().user());
                if (elevated || userChange) {
                    cmd = actualControl
                            .getShellDialect()
                            .getAskpass()
                            .elevateTerminalCommandWithPreparedAskpass(
                                    actualControl,
                                    actualControl.getElevationHandler(),
                                    cmd,
                                    elevationFunction.getPrefix() != null ? "[" + elevationFunction.getPrefix() + "]" : null,
                                    user);
                }

                TrackEvent.withDebug("Preparing for terminal open")
                        .tag("terminalCommand", cmd)
                        .handle();
                // The fully built command is handed on as a fixed init function with no working
                // directory, since the cd is already part of the command.
                return actualControl.prepareIntermediateTerminalOpen(
                        TerminalInitFunction.fixed(cmd), scriptConfig, WorkingDirectoryFunction.none());
            } finally {
                // The parent is closed again only when it was started here; a live background
                // session stays open.
                if (!remot) {
                    actualControl.close();
                }
            }
        } finally {
            control.getLock().unlock();
        }
    }

    @Override
    public ShellControl withSecurityPolicy(ShellSecurityPolicy policy) {
        securityPolicy = policy;
        return this;
    }

    /**
     * Example: a shell with no access to its parent uses its own policy or the default; a shell
     * with any access defers to the parent's effective policy, recursively up the chain.
     */
    @Override
    public ShellSecurityPolicy getEffectiveSecurityPolicy() {
        if (!parentSystemAccess.supportsAnyAccess()) {
            return securityPolicy != null ? securityPolicy : new SecurityPolicyUtil(true);
        }

        return getParent().getEffectiveSecurityPolicy();
    }

    /**
     * Elevation goes through the current dialect's askpass, with the handler resolved from this
     * shell's elevation handler.
     */
    @Override
    public String buildElevatedCommand(
            CommandConfiguration cConfig, String prefix, UUID commandId, CountDown c, String elevatedUser)
            throws Exception {
        return getShellDialect()
                .getAskpass()
                .elevateDumbCommand(
                        this, commandId, resolveElevationHandler(elevationHandler), c, prefix, elevatedUser, cConfig);
    }

    /**
     * Order matters: this sub shell is closed first, then the parent is restarted, then start runs
     * the whole sub shell launch again.
     */
    @Override
    public void restart() throws Exception {
        try {
            control.getLock().lock();
            close();
            control.restart();
            start();
        } finally {
            control.getLock().unlock();
        }
    }

    @Override
    public ShellControl elevated(ElevationFunction elevationFunction) {
        this.elevationFunction = elevationFunction;
        return this;
    }

    /**
     * Returns a session only for a ShellStore source whose dialect, if known, supports interaction
     * and whose TTY state, if known, is NONE.
     */
    @Override
    public Optional<ShellControl> getActiveReplacementBackgroundSession() {
        if (getSourceStore().isEmpty() || !(getSourceStore().get() instanceof ShellStore st)) {
            return Optional.empty();
        }

        var d = getSourceDialect();
        if (d != null && !d.getDumbMode().supportsAnyPossibleInteraction()) {
            return Optional.empty();
        }

        var t = getSourceTtyState();
        if (t != null && t != ShellTtyState.NONE) {
            return Optional.empty();
        }

        var ss = st.getSession();
        if (ss != null) {
            // A session that fails the quiet liveness check is treated as absent.
            return ss.checkAliveQuiet() ? Optional.of(ss.getShellControl()) : Optional.empty();
        }

        return Optional.empty();
    }

    /**
     * A local view is installed lazily only for a local shell without a user switch; otherwise the
     * view from the superclass is used.
     */
    @Override
    public ShellView view() {
        if (shellView == null && getLocalSystemAccess().isIdentity() && user == null) {
            shellView = new LocalShellView(this);
        }
        return super.view();
    }

    /**
     * Applies to the parent first, then to this shell.
     */
    @Override
    public void setNonInteractive() {
        control.setNonInteractive();
        super.setNonInteractive();
    }

    @Override
    @SneakyThrows
    public void exitAndWait() {
        try {
            control.getLock().lock();
            // Refreshing first catches a parent that died, so a dead shell is reset without
            // waiting for markers.
            refreshRunningState();

            if (!running) {
                resetState();
                return;
            }

            TrackEvent.withInfo("Exiting sub shell ...")
                    .tag("type", getShellDialect().getId())
                    .tag("command", name)
                    .tag("id", subShellUuid)
                    .handle();

            // The exit handler runs and the exiting flag is set before any exit output is read.
            exitHandler.accept(this);
            exiting = true;

            // With a closed stream no exit output can be read, so the wait is skipped and the
            // state is reset directly.
            if (!isAnyStreamClosed()) {
                getShellDialect().getDumbMode().prepareDumbExit(this);

                if (isRunning(true)) {
                    var shutdown = AppOperationMode.isInShutdown();
                    // One deadline covers both reads: with exitTimeout at 10000, a stderr read
                    // taking 9 seconds leaves the stdout read about one second.
                    var deadline = System.currentTimeMillis() + (shutdown ? 1000 : exitTimeout);
                    var stderrTimedOut = false;
                    if (getParent().getTtyState().isHasSeparateStreams()) {
                        var eo = ProcessOutputReader.readUntilAnyMarker(
                                control.getStderr(),
                                control.getCharset(),
                                getExitUuids().stream().map(uuid -> uuid.toString()).toList(),
                                null,
                                deadline,
                                false);
                        // An empty result from the stderr read means no marker arrived before the
                        // deadline, and stdout is then not read at all.
                        stderrTimedOut = eo.isEmpty();
                    }

                    var success = false;
                    if (!stderrTimedOut) {
                        var o = ProcessOutputReader.readUntilAnyMarker(
                                control.getStdout(),
                                control.getCharset(),
                                getExitUuids().stream().map(uuid -> uuid.toString()).toList(),
                                null,
                                deadline,
                                true);
                        // Success requires an exit marker on stdout before the deadline.
                        success = !o.isEmpty();
                    }

                    // A shell that has exited by now counts as closed even without a marker; only
                    // a still running one raises the timeout error, which is ignored during
                    // shutdown.
                    if (isRunning(true) && !success) {
                        var cause = new IOException("Wait for shell exit timed out as the process did not exit in time");
                        ErrorEvent.ErrorEventBuilder event = ErrorEventFactory.fromThrowable(cause);
                        event.expected();
                        if (shutdown) {
                            event.ignore();
                        }
                        ErrorEventFactory.preconfigure(event);
                        throw cause;
                    }
                }
            }

            TrackEvent.info("Exit complete");
            resetState();
        } finally {
            control.getLock().unlock();
        }
    }

    /**
     * Clears all per-run state and tells the parent that no sub shell is active, so the next start
     * or probe begins from scratch.
     */
    private void resetState() {
        running = false;
        subShellUuid = null;
        initializing = false;
        exiting = false;
        tempScriptAllowed = null;
        control.setSubShellActive(false);
    }

    /**
     * This can only clear the running flag: a dead parent marks the sub shell stopped, while a
     * live parent leaves it unchanged.
     */
    @Override
    public void refreshRunningState() {
        control.refreshRunningState();
        if (!control.isRunning(false)) {
            running = false;
        }
    }

    @Override
    @SneakyThrows
    public void closeStdin() {
        control.closeStdin();
    }

    @Override
    public boolean isAnyStreamClosed() {
        return control.isAnyStreamClosed();
    }

    /**
     * If exiting or closing the parent fails, kill forces the shell down before the exception is
     * rethrown.
     */
    @Override
    public void close() throws Exception {
        try {
            control.getLock().lock();
            TrackEvent.withTrace("Closing sub shell ...")
                    .tag("manageParent", manageParent)
                    .handle();

            exitAndWait();

            if (manageParent) {
                control.close();
            }
        } catch (Exception e) {
            kill();
            throw e;
        } finally {
            control.getLock().unlock();
        }
    }

    /**
     * This shell is closed first; shutting down the parent afterwards avoids reading exit markers
     * from a parent that is already down.
     */
    @Override
    public void shutdown() throws Exception {
        close();
        control.shutdown();
    }

    @Override
    public void kill() {
        try {
            control.getLock().lock();
            // running is captured before resetState clears it, so the kill handler runs only for a
            // shell that was actually running; the parent is killed in every case.
            var wasRunning = running;
            TrackEvent.withTrace("Killing sub shell")
                    .tag("command", name)
                    .handle();

            resetState();
            if (wasRunning) {
                killHandler.run();
            }
            control.kill();
        } finally {
            control.getLock().unlock();
        }
    }

    @Override
    public void killExternal() {
        control.killExternal();
    }

    /**
     * Called with the control that will hold the script, which is this shell or a background
     * session; it starts that control and checks its license first.
     */
    private String prepareTerminalInit(
            PowerShellControl parent,
            TerminalInitFunction terminalInit,
            TerminalInitScriptConfig scriptConfig,
            WorkingDirectoryFunction workingDirectory)
            throws Exception {
        try {
            parent.start();
            parent.checkLicenseOrThrow();

            synchronized (initCommands) {
                // Unlike the outer check, the parent's dialect is used here without a null check.
                if (workingDirectory.isSpecified()
                        || initCommands.stream().anyMatch(c -> c.canPotentiallyRunInDialect(parent.getShellDialect()))) {
                    if (canRunTempScripts(parent)) {
                        workingDirectory = WorkingDirectoryFunction.none();
                        initCommands.clear();
                    }
                }
            }

            // Skipping yields only a cd command for the working directory, or null when none is
            // needed.
            if (canSkipInit(terminalInit, scriptConfig, workingDirectory, parent)) {
                return parent.buildCdCommand(workingDirectory);
            }

            // A dialect without interaction cannot run an init script, so the terminal opens with the
            // init command alone, or without one (null).
            if (!parent.getShellDialect().getDumbMode().supportsAnyPossibleInteraction()) {
                return terminalInit.isSpecified() ? terminalInit.apply(parent) : null;
            }

            // The first list holds setup lines: terminal environment preparation and the
            // MIRARIA_SESSION variable set to the application session id.
            var commands = new ArrayList<String>();
            commands.add(
                    parent.getOriginalShellDialect().prepareTerminalEnvironmentCommands(false));
            commands.add(parent.getOriginalShellDialect().getSetEnvironmentVariableCommand("MIRARIA_SESSION", AppProperties.get().getSessionId().toString()));

            // The second list holds user-facing commands in order: custom script environment, then
            // each runnable init command's terminal content, then terminal-specific commands, then
            // the init function's command.
            var targetEnvironmentCommands = new ArrayList<String>();
            var tn = parent.getOriginalShellDialect().prepareEnvironmentForCustomTerminalScripts();
            if (tn != null) {
                targetEnvironmentCommands.add(tn);
            }
            synchronized (initCommands) {
                for (var file : initCommands) {
                    if (!file.canPotentiallyRunInDialect(parent.getOriginalShellDialect())) {
                        continue;
                    }

                    var content = file.terminalContent(parent);
                    if (content.isPresent()) {
                        targetEnvironmentCommands.add(content.get());
                    }
                }
            }

            var fn = terminalInit.isSpecified() ? terminalInit.apply(parent) : null;
            // Terminal-specific commands are used only when the init function produced no command,
            // so the two never both appear.
            var tsc = fn == null && scriptConfig.getTerminalSpecificCommands().isSpecified()
                    ? scriptConfig.getTerminalSpecificCommands().apply(parent)
                    : null;
            if (tsc != null) {
                targetEnvironmentCommands.add(tsc);
            }
            if (fn != null) {
                targetEnvironmentCommands.add(fn);
            }
            // The flag is computed from the init command and passed both to the init file builder
            // and to the launch command.
            var pshInit = parent.isNotPsSession(fn);
            var file = TerminalLauncher.constructTerminalInitFile(
                    parent.getOriginalShellDialect(),
                    parent,
                    workingDirectory,
                    commands,
                    targetEnvironmentCommands,
                    scriptConfig,
                    pshInit);
            // The returned command runs the written init file by its path in the original dialect.
            return parent.getOriginalShellDialect()
                    .terminalInitCommand(parent, file.toString(), pshInit);
        } catch (Exception ex) {
            kill();
            throw ex;
        }
    }

    /**
     * Returns the cached answer when present; a control that is not running returns false without
     * caching, so a later call probes again.
     */
    private boolean canRunTempScripts(PowerShellControl control) throws Exception {
        if (tempScriptAllowed != null) {
            return tempScriptAllowed;
        }

        if (!control.isRunning(false)) {
            return false;
        }

        if (!getEffectiveSecurityPolicy().permitTempScriptCreation()) {
            return true;
        }

        // On Linux the answer comes from creating and deleting a test file in the system temporary
        // directory and caching the outcome.
        if (control.getOsType() == OsType.LINUX) {
            var file = control.getSystemTemporaryDirectory().join("miraria-test");
            var worked = control.command(CommandBuilder.of()
                            .add("touch")
                            .addFile(file)
                            .add("&&", "rm", "-f")
                            .addFile(file))
                    .executeAndCheck();
            if (!worked) {
                tempScriptAllowed = true;
            } else {
                tempScriptAllowed = false;
            }
            return tempScriptAllowed;
        }

        // Any other OS type caches false without probing.
        tempScriptAllowed = false;
        return tempScriptAllowed;
    }

    /**
     * Returns null when no directory is given or the original dialect cannot interact; otherwise
     * an inline cd for the source OS type, which the launch command may itself return as null.
     */
    private String buildCdCommand(WorkingDirectoryFunction workingDirectoryFunction) {
        if (!workingDirectoryFunction.isSpecified()) {
            return null;
        }

        if (!getOriginalShellDialect().getDumbMode().supportsAnyPossibleInteraction()) {
            return null;
        }

        var d = workingDirectoryFunction.apply(this);
        return getOriginalShellDialect()
                .getLaunchCommand()
                .inlineCdCommand(getSourceOsType(), d.toString());
    }

    /**
     * Returns true when the terminal can open with at most a cd command. The checks run in order
     * and the first one that decides wins, so reordering them changes results.
     */
    protected boolean canSkipInit(
            TerminalInitFunction terminalInit,
            TerminalInitScriptConfig scriptConfig,
            WorkingDirectoryFunction workingDirectory,
            ShellControl parent) {
        // An explicit init function or terminal-specific commands always need the init script.
        if (terminalInit.isSpecified() || scriptConfig.getTerminalSpecificCommands().isSpecified()) {
            return false;
        }

        if (originalDialect != null && !originalDialect.getDumbMode().supportsAnyPossibleInteraction()) {
            return true;
        }

        var sout = getSourceDialect();
        // A marker dialect is treated as an unknown source dialect.
        if (sout != null && sout.isMarkerDialect()) {
            sout = null;
        }
        if (sout != null && !sout.getDumbMode().supportsAnyPossibleInteraction()) {
            return true;
        }

        // A source with a TTY skips the init script, since an init script needs the interactive
        // dumb mode.
        var t = getSourceTtyState();
        if (t != null && t != ShellTtyState.NONE) {
            return true;
        }

        // Without knowing that the source is running nothing more can be learned, so the init
        // script is kept.
        var r = getSourceRunning();
        if (r == null || !r) {
            return false;
        }

        if (!parent.isRunning(false)) {
            // A parent that is not running and needs elevation outside Windows cannot skip when no
            // secret is stored, since starting it would prompt.
            var needsElevation = elevationFunction.isSpecified() && osType != OsType.WINDOWS;
            if (needsElevation
                    && SecretManager.get(getElevationHandler().getSecretRef()).isEmpty()) {
                return false;
            }
        }

        var os = getSourceOsName();
        if (sout == null || os == null) {
            return false;
        }

        // This may throw for a non-local shell in a limited version before any terminal opens.
        if (notFullVersion && !getLocalSystemAccess().isIdentity()) {
            LicenseProvider.get().checkOsNameOrThrow(os);
        }

        // A working directory computed at runtime needs a running shell, so it cannot be inlined.
        if (workingDirectory.isSpecified() && !workingDirectory.isFixed()) {
            return false;
        }

        var type = getSourceOsType();
        if (type == null) {
            return false;
        }

        // A fixed directory still needs the dialect to offer an inline cd; a null cd keeps the
        // init script.
        if (workingDirectory.isSpecified() && workingDirectory.isFixed()) {
            var cd = getOriginalShellDialect()
                    .getLaunchCommand()
                    .inlineCdCommand(type, workingDirectory.apply(this).toString());
            if (cd == null) {
                return false;
            }
        }

        // When the policy forbids temp script creation there can be no script, so the init is
        // skipped.
        var policySkip = !getEffectiveSecurityPolicy().permitTempScriptCreation();
        if (policySkip) {
            return true;
        }

        // Finally, skipping is possible only when no init command may run in the current dialect;
        // with no dialect detected every command counts, and any command keeps the script.
        synchronized (initCommands) {
            var runnableCommands = initCommands.stream()
                    .filter(shellTerminalInitCommand -> {
                        if (shellDialect != null
                                && !shellTerminalInitCommand.canPotentiallyRunInDialect(shellDialect)) {
                            return false;
                        }

                        return true;
                    })
                    .toList();
            return runnableCommands.size() > 0 ? false : true;
        }
    }

    /**
     * Idempotent: a running shell returns at once, and a call made while startup is under way
     * returns without waiting for it.
     */
    @SneakyThrows
    protected void ensureStarted() {
        // If the shell is found not running, stale flags from a dead run are cleared before
        // deciding whether to start.
        if (!isRunning(true)) {
            resetState();
        }

        if (running) {
            return;
        }

        if (initializing) {
            return;
        }

        // A running parent with a closed stream cannot carry a new sub shell.
        if (control.isRunning(true) && isAnyStreamClosed()) {
            throw new IllegalStateException("Stdin is closed");
        }

        control.start();

        // On any startup failure the shell is killed, the failure handler is notified and a
        // converted exception is thrown; the pending secret request for this shell's UUID is
        // completed either way.
        try {
            startSubShell();
            ActiveShellRegistry.register(this);
        } catch (Throwable ex) {
            kill();
            startupFailHandler.accept(ex);
            throw exceptionConverter.convert(ex);
        } finally {
            SecretManager.completeRequest(getUuid());
        }
    }

    /**
     * Launches the sub shell through the parent and runs it up to a ready, initialized state.
     */
    @SneakyThrows
    public void startSubShell() {
        CommandBuilder command = null;
        var sout = getSourceDialect();
        if (sout != null && sout.isMarkerDialect()) {
            sout = null;
        }
        // An earlier switch is remembered in originalDialect; a dialect that needs switching gets
        // an inline command that launches it and moves on, and that dialect is recorded as the
        // original.
        var current = originalDialect != null ? originalDialect : sout;
        var switchTo = current != null ? current.getDumbMode().getSwitchDialect() : null;
        if (switchTo != null) {
            TrackEvent.withTrace("Switching to " + switchTo.getDisplayName()).handle();

            command = current.getDumbMode().prepareInlineDumbCommand(this, dumbOpenFunction);
            originalDialect = current;
        }

        if (command == null) {
            command = dumbOpenFunction.prepareWithoutInitCommand();
        }
        if (command == null) {
            throw new IllegalStateException("Invalid command");
        }

        // The command is built against the parent, and a blank result is rejected like a missing
        // one.
        var cmd = command.buildFull(control);
        if (cmd.isBlank()) {
            throw new IllegalStateException("Invalid command");
        }
        var countDown = command.getCountDown();
        // The command's UUID becomes subShellUuid, the marker that exitAndWait later waits for.
        subShellUuid = command.getUuid();

        var elevated = elevationFunction.apply(control);
        var userChange = user != null && !user.equals(control.view().user());
        if (elevated || userChange) {
            cmd = control.buildElevatedCommand(
                    new DirectoryCommandConfiguration(cmd, null),
                    elevationFunction.getPrefix() != null ? "[" + elevationFunction.getPrefix() + "]" : null,
                    subShellUuid,
                    countDown,
                    user);
        }
        // The final command, elevated or not, is kept as the name used in log events.
        this.name = cmd;

        TrackEvent.withInfo("Starting sub shell ...")
                .tag("manageParent", manageParent)
                .tag("command", name)
                .tag("elevated", elevated)
                .handle();

        var writeScript = control.getShellDialect().requiresScript(cmd);
        // Wraps the command with start and pre markers so the launch output can be told apart from
        // earlier output on the parent's streams.
        var entry = new MarkedCommand(
                UUID.randomUUID(),
                subShellUuid,
                UUID.randomUUID(),
                subShellUuid,
                cmd,
                null,
                getParent().getTtyState().isHasSeparateStreams(),
                writeScript);

        TrackEvent.withTrace("Executing sub shell command...")
                .tag("command", cmd)
                .handle();

        var full = entry.fullCommand(control);
        // The parent is marked as hosting a sub shell before the launch line is written to its
        // stdin.
        control.setSubShellActive(true);
        control.writeLine(full);

        // One 5 second deadline covers both marker reads, and stderr is read only when the parent
        // has separate streams.
        var deadline = System.currentTimeMillis() + 5000;
        ProcessOutputReader.readUntilAnyMarker(
                control.getStdout(), control.getCharset(), List.of(entry.getStartMarkerId().toString()), full, deadline, false);
        if (getParent().getTtyState().isHasSeparateStreams()) {
            ProcessOutputReader.readUntilAnyMarker(
                    control.getStderr(), control.getCharset(), List.of(entry.getPreMarkerId().toString()), full, deadline, true);
        }
        running = true;
        // The 25000 passed to the countdown starts it once the launch markers are read; the
        // dialect detector gets the same countdown.
        countDown.start(25000);
        initializing = true;

        // The original dialect, or else the source dialect, is passed to the detector as the
        // expected dialect.
        var clazz = originalDialect != null
                ? originalDialect
                : getSourceDialect();
        var det = new ShellDialectDetector(
                this, control.getCharset(), full, subShellUuid.toString(), countDown, clazz, disableInitTimeout);
        det.detectDialect();
        shellDialect = det.getDetectedDialect();
        if (notFullVersion) {
            LicenseProvider.get()
                    .getFeature(getCurrentDialect().getLicenseFeatureId())
                    .throwIfUnsupported();
        }

        // If the detected dialect itself needs a switch, it becomes originalDialect and the shell
        // restarts, so the next launch takes the switch path above.
        if (getCurrentDialect().getDumbMode().getSwitchDialect() != null) {
            originalDialect = getCurrentDialect();
            restart();
            return;
        }

        // A non-interactive dialect takes its OS name and TTY state from detection alone, runs the
        // init consumers and ends startup here.
        if (!getCurrentDialect().getDumbMode().supportsAnyPossibleInteraction()) {
            osName = det.getDialectData();
            if (osName != null && notFullVersion && !getLocalSystemAccess().isIdentity()) {
                LicenseProvider.get().checkOsNameOrThrow(osName);
            }
            ttyState = det.getTtyState();

            for (var c : initConsumers) {
                c.accept(this);
            }
            initializing = false;
            return;
        }

        if (getStdin().isClosed()) {
            throw new IllegalStateException();
        }

        shellDialect.getDumbMode().prepareInlineShellSwitch(this);

        det.verifyStderr();

        ttyState = det.getTtyState();
        var track = TrackEvent.withInfo("Detected shell environment...")
                .tag("shellType", getShellDialect().getId())
                .tag("ttyState", getTtyState());
        shellDialect.getDumbMode().prepareImmediateDumbInit(this);

        // Charset, OS type, temp directory and OS name are detected only when not already set, so
        // values set beforehand are kept.
        if (charset == null) {
            charset = getShellDialect().determineCharset(this);
        }
        if (osType == null) {
            osType = ShellOsDetector.detectOsFromShell(this);
        }
        getShellDialect().getDumbMode().prepareDumbInit(this);
        if (temporaryDirectory == null) {
            temporaryDirectory = ShellOsDetector.findTempDirectory(this);
        }
        ShellTemp.checkTempDirectory(this);
        if (osName == null) {
            osName = ShellOsDetector.getOsName(this);
        }

        track.tag("charset", charset.name())
                .tag("osType", osType.getName())
                .tag("temp", temporaryDirectory)
                .handle();

        if (notFullVersion && !getLocalSystemAccess().isIdentity()) {
            LicenseProvider.get().checkOsNameOrThrow(osName);
        }

        // initializing stays true until initShell has returned, so a nested start during it
        // returns early.
        initShell();
        initializing = false;
    }

    /**
     * Sets the session variable, changes to the working directory if one is given, runs the init
     * consumers and ends with an echo marker so that all their output is consumed.
     */
    @SneakyThrows
    protected void initShell() {
        writeLine(getCurrentDialect()
                .getSetEnvironmentVariableCommand(
                        "MIRARIA_SESSION", AppProperties.get().getSessionId().toString()));

        if (workingDirectoryFunction.isSpecified()) {
            var d = workingDirectoryFunction.apply(this);
            if (d != null) {
                view().cd(d.toString());
            }
        }

        for (var c : initConsumers) {
            c.accept(this);
        }

        writeEchoMarker();
    }

    /**
     * Writes an echo of a fresh UUID and reads each stream up to it within one 10 second deadline,
     * so later commands start on empty streams.
     */
    protected void writeEchoMarker() throws IOException {
        UUID uuid = UUID.randomUUID();
        var deadline = System.currentTimeMillis() + 10000;
        // With separate streams the marker is echoed to both stdout and stderr; any non-blank
        // stderr text before it is logged as a warning.
        if (this.getTtyState().isHasSeparateStreams()) {
            this.writeLine(" " + getShellDialect().getEchoCommand(uuid.toString(), false)
                    + getShellDialect().getConcatenationOperator()
                    + getShellDialect().getEchoCommand(uuid.toString(), true));
            ProcessOutputReader.readUntilAnyMarker(
                    this.getStdout(), getCharset(), List.of(uuid.toString()), null, deadline, false);
            var e = ProcessOutputReader.readUntilAnyMarker(
                    this.getStderr(), getCharset(), List.of(uuid.toString()), null, deadline, true);
            if (e.isPresent() && !e.get().isBlank()) {
                TrackEvent.withWarn(e.get()).handle();
            }
        } else {
            this.writeLine(" " + getShellDialect().getEchoCommand(uuid.toString(), false));
            ProcessOutputReader.readUntilAnyMarker(
                    this.getStdout(), getCharset(), List.of(uuid.toString()), null, deadline, false);
        }
    }

    /**
     * The parent passed to the constructor.
     */
    public ShellControl getParent() {
        return control;
    }

    @Override
    public void setParentSystemAccess(ParentSystemAccess parentSystemAccess) {
        this.parentSystemAccess = parentSystemAccess;
    }
}
