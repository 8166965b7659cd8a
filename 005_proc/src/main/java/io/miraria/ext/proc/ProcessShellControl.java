package io.miraria.ext.proc;

import io.miraria.app.core.AppProperties;
import io.miraria.app.core.mode.OperationMode;
import io.miraria.app.ext.ShellStore;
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
import io.miraria.app.process.SecretReference;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.process.ShellSecurityPolicy;
import io.miraria.app.process.ShellTerminalInitCommand;
import io.miraria.app.process.ShellTtyState;
import io.miraria.app.process.ShellView;
import io.miraria.app.process.SudoCache;
import io.miraria.app.process.TerminalInitFunction;
import io.miraria.app.process.TerminalInitScriptConfig;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.app.terminal.TerminalLauncher;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretQuery;
import io.miraria.app.process.ShellTemp;
import io.miraria.core.FailableConsumer;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.proc.util.ShellOsDetector;
import io.miraria.ext.proc.util.ShellReader;
import io.miraria.ext.proc.util.ShellDialectDetector;
import io.miraria.ext.proc.util.SecurityPolicyUtil;
import io.miraria.ext.proc.util.LocalSudoCache;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Generated;
import lombok.NonNull;
import lombok.SneakyThrows;

public class ProcessShellControl extends AbstractShellControl {

    protected final ShellControl parentControl;
    private final boolean manageParent;
    @NonNull
    protected ShellOpenFunction dumbOpenFunction = ShellOpenFunction.unsupported();
    @NonNull
    protected ShellOpenFunction terminalOpenFunction = ShellOpenFunction.unsupported();
    protected ElevationFunction elevationFunction = ElevationFunction.none();
    protected ParentSystemAccess parentAccess = ParentSystemAccess.none();
    protected ShellDialect originalDialect;
    protected ShellSecurityPolicy securityPolicy;
    protected Boolean tempScriptAllowed;

    public ProcessShellControl(ShellControl parentControl) {
        this.parentControl = parentControl;
        this.manageParent = !parentControl.isRunning(false);
        this.elevationHandler = new ElevationHandler() {

            @Override
            public boolean handleRequest(UUID requestId, CountDown countDown, boolean retry, boolean withQueue) {
                if (getParentSystemAccess().supportsSameUsers()) {
                    return getParent().getElevationHandler().handleRequest(requestId, countDown, retry, withQueue);
                }

                var p = SecretManager.expectAskpass(
                        requestId,
                        getSecretRef().getSecretId(),
                        List.of(SecretQuery.confirmElevationIfNeeded(SecretQuery.prompt(true), retry)),
                        SecretQuery.prompt(false),
                        List.of(),
                        List.of(),
                        countDown,
                        withQueue);
                p.preAdvance(3);
                return true;
            }

            @Override
            public SecretReference getSecretRef() {
                if (getParentSystemAccess().supportsSameUsers()) {
                    return parentControl.getElevationHandler().getSecretRef();
                }

                // Without shared users, use a secret bound to the source store
                var storeId = getSourceStoreId().orElse(UUID.randomUUID());
                return new SecretReference(storeId, 3);
            }
        };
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
        return Optional.of(parentControl);
    }

    @Override
    public SudoCache getSudoCache() {
        if (sudoCache == null) {
            sudoCache = new LocalSudoCache(this);
        }
        return sudoCache;
    }

    @Override
    public void closeStdout() throws IOException {
        parentControl.closeStdout();
    }

    @Override
    public List<UUID> getExitUuids() {
        var list = new ArrayList<>(parentControl.getExitUuids());
        if (exitUuid != null) {
            list.add(exitUuid);
        }
        return list;
    }

    @Override
    public ParentSystemAccess getParentSystemAccess() {
        return parentAccess;
    }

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
        return parentControl.getLock();
    }

    @Override
    public ShellDialect getOriginalShellDialect() {
        if (originalDialect != null) {
            return originalDialect;
        }

        return getShellDialect();
    }

    @Override
    public void setOriginalShellDialect(ShellDialect originalDialect) {
        this.originalDialect = originalDialect;
    }

    @Override
    public ShellControl start() {
        try {
            parentControl.getLock().lock();
            initialize();
            return this;
        } finally {
            parentControl.getLock().unlock();
        }
    }

    @Override
    public LocalProcessInputStream getStdout() {
        return parentControl.getStdout();
    }

    @Override
    public LocalProcessOutputStream getStdin() {
        return parentControl.getStdin();
    }

    @Override
    public LocalProcessInputStream getStderr() {
        return parentControl.getStderr();
    }

    @Override
    public void checkLicenseOrThrow() {
        parentControl.checkLicenseOrThrow();

        // Check whole chain
        var local = getLocalSystemAccess();
        if (local.isIdentity()) {
            return;
        }

        // Dialect is not known yet, preemptively check with the detected or originally requested one
        var dialect = getDetectedDialect() != null ? getDetectedDialect() : getExpectedDialect();
        if (dialect != null) {
            LicenseProvider.get()
                    .getFeature(dialect.getLicenseFeatureId())
                    .throwIfUnsupported();
        }

        var os = getOsName() != null ? getOsName() : getExpectedOsName();
        if (os != null) {
            LicenseProvider.get().checkOsNameOrThrow(os);
        }

        for (LicensedFeature feature : licensedFeatures) {
            feature.throwIfUnsupported();
        }
    }

    @Override
    @SneakyThrows
    public String prepareIntermediateTerminalOpen(
            TerminalInitFunction initCommands,
            TerminalInitScriptConfig configuration,
            WorkingDirectoryFunction directory)
            throws IOException {
        try {
            parentControl.getLock().lock();

            var systemDialect = getShellDialect() != null ? getShellDialect() : getExpectedDialect();
            var dir = directory;
            if ((dir.isSpecified()
                            || terminalInitCommands.stream()
                                    .anyMatch(command -> {
                                        if (systemDialect == null || command.canPotentiallyRunInDialect(systemDialect)) {
                                            return true;
                                        }
                                        return false;
                                    }))
                    && canCreateTempScripts(this)) {
                dir = WorkingDirectoryFunction.none();
                terminalInitCommands.clear();
            }

            String toExecute;
            var canSkip = canSkipTerminalInit(initCommands, configuration, dir, this);
            if (canSkip) {
                checkLicenseOrThrow();
                toExecute = buildInlineCdCommand(dir);
            } else {
                // Try to initialize the control
                var sourceStore = getSourceStore();
                if (sourceStore.isPresent() && sourceStore.get() instanceof ShellStore ss) {
                    var dumb = getExpectedDialect();
                    var xexec = getExpectedTtyState();
                    if ((dumb == null || dumb.getDumbMode().supportsAnyPossibleInteraction())
                            && (xexec == null || xexec == ShellTtyState.NONE)) {
                        ss.getOrStartSession();
                    }
                }

                var controlForInit = (ProcessShellControl)
                        getActiveReplacementBackgroundSession().orElse(this);
                toExecute = prepareTerminalInitFile(controlForInit, initCommands, configuration, dir);
            }

            var replacement = getParent().getActiveReplacementBackgroundSession();
            var cc = replacement.orElse(getParent());
            var shouldExit = replacement.isEmpty();
            if (shouldExit) {
                exitAndWait();
            }
            cc.start();

            try {
                // Customize open cmd with dialect
                var toExecuteAsCommand = toExecute != null
                        ? terminalOpenFunction
                                .prepareWithInitCommand(toExecute)
                                .buildFull(cc)
                        : terminalOpenFunction
                                .prepareWithoutInitCommand()
                                .buildFull(cc);

                // If elevation is necessary, wrap it using the askpass handler
                var elev = elevationFunction.apply(cc);
                var tMismatch = this.user != null && !this.user.equals(cc.view().user());
                if (elev || tMismatch) {
                    toExecuteAsCommand = cc.getShellDialect()
                            .getAskpass()
                            .elevateTerminalCommandWithPreparedAskpass(
                                    cc,
                                    cc.getElevationHandler(),
                                    toExecuteAsCommand,
                                    elevationFunction.getPrefix() != null ? "[" + elevationFunction.getPrefix() + "]" : null,
                                    user);
                }

                TrackEvent.withDebug("Preparing for terminal open")
                        .tag("terminalCommand", toExecuteAsCommand)
                        .handle();

                // Handle init command handling on top
                return cc.prepareIntermediateTerminalOpen(
                        TerminalInitFunction.fixed(toExecuteAsCommand), configuration, WorkingDirectoryFunction.none());
            } finally {
                if (shouldExit) {
                    cc.close();
                }
            }
        } finally {
            parentControl.getLock().unlock();
        }
    }

    @Override
    public ShellControl withSecurityPolicy(ShellSecurityPolicy p) {
        this.securityPolicy = p;
        return this;
    }

    @Override
    public ShellSecurityPolicy getEffectiveSecurityPolicy() {
        if (!parentAccess.supportsAnyAccess()) {
            if (securityPolicy != null) {
                return securityPolicy;
            }

            return new SecurityPolicyUtil(true);
        }

        return getParent().getEffectiveSecurityPolicy();
    }

    @Override
    public String buildElevatedCommand(
            CommandConfiguration conf, String command, UUID requestId, CountDown countDown, String user)
            throws Exception {
        return getShellDialect()
                .getAskpass()
                .elevateDumbCommand(this, requestId, prepareElevationHandler(elevationHandler), countDown, command, user, conf);
    }

    @Override
    public void restart() throws Exception {
        try {
            parentControl.getLock().lock();
            close();
            parentControl.restart();
            start();
        } finally {
            parentControl.getLock().unlock();
        }
    }

    @Override
    public ShellControl elevated(ElevationFunction elevationFunction) {
        this.elevationFunction = elevationFunction;
        return this;
    }

    @Override
    public Optional<ShellControl> getActiveReplacementBackgroundSession() {
        return getSourceStore()
                .flatMap(s -> {
                    if (!(s instanceof ShellStore ss)) {
                        return Optional.empty();
                    }

                    var dumb = getExpectedDialect();
                    if (dumb != null && !dumb.getDumbMode().supportsAnyPossibleInteraction()) {
                        return Optional.empty();
                    }

                    var xexec = getExpectedTtyState();
                    if (xexec != null && xexec != ShellTtyState.NONE) {
                        return Optional.empty();
                    }

                    var session = ss.getSession();
                    if (session == null) {
                        return Optional.empty();
                    }

                    if (ss.checkSessionAlive()) {
                        return Optional.of(session.getShellControl());
                    } else {
                        return Optional.empty();
                    }
                });
    }

    @Override
    public ShellView view() {
        if (shellView == null && getLocalSystemAccess().isIdentity()) {
            shellView = new LocalShellView(this);
        }

        return super.view();
    }

    @Override
    public void setNonInteractive() {
        parentControl.setNonInteractive();
        super.setNonInteractive();
    }

    @Override
    public void exitAndWait() throws IOException {
        try {
            parentControl.getLock().lock();
            refreshRunningState();
            if (!running) {
                resetData();
                return;
            }

            TrackEvent.withInfo("Exiting sub shell ...")
                    .tag("type", getShellDialect().getId())
                    .tag("command", startCommand)
                    .tag("id", exitUuid)
                    .handle();

            exitHook.accept(this);

            exiting = true;
            if (!isAnyStreamClosed()) {
                getShellDialect().getDumbMode().prepareDumbExit(this);

                if (isRunning(true)) {
                    var timeout =
                            OperationMode.isInShutdown() ? Duration.ofSeconds(1).toMillis() : Duration.ofSeconds(10).toMillis();
                    timeout = System.currentTimeMillis() + timeout;

                    // Wait for the exit markers, first on stderr if it is a separate stream
                    boolean stdErrMissing = false;
                    if (getParent().getTtyState().isHasSeparateStreams()) {
                        var stderrMatcher = ShellReader.readUntil(
                                parentControl.getStderr(),
                                parentControl.getCharset(),
                                getExitUuids().stream().map(uuid -> uuid.toString()).toList(),
                                null,
                                timeout,
                                false);
                        stdErrMissing = stderrMatcher.isEmpty();
                    }

                    var exited = !stdErrMissing
                            && ShellReader.readUntil(
                                            parentControl.getStdout(),
                                            parentControl.getCharset(),
                                            getExitUuids().stream().map(uuid -> uuid.toString()).toList(),
                                            null,
                                            timeout,
                                            true)
                                    .isPresent();
                    if (isRunning(true) && !exited) {
                        throw ErrorEventFactory.expected(
                                new IOException("Wait for shell exit timed out as the process did not exit in time"));
                    }
                }
            }
            TrackEvent.info("Exit complete");
            resetData();
        } finally {
            parentControl.getLock().unlock();
        }
    }

    @Override
    public void resetData() {
        running = false;
        exitUuid = null;
        initializing = false;
        exiting = false;
        tempScriptAllowed = null;
        parentControl.setSubShellActive(false);
    }

    @Override
    public void refreshRunningState() {
        parentControl.refreshRunningState();
        if (!parentControl.isRunning(false)) {
            running = false;
        }
    }

    @Override
    public void closeStdin() throws IOException {
        parentControl.closeStdin();
    }

    @Override
    public boolean isAnyStreamClosed() {
        return parentControl.isAnyStreamClosed();
    }

    @Override
    public void close() throws Exception {
        try {
            parentControl.getLock().lock();
            TrackEvent.withTrace("Closing sub shell ...")
                    .tag("manageParent", manageParent)
                    .handle();
            exitAndWait();
            if (manageParent) {
                parentControl.close();
            }
        } catch (Exception ex) {
            kill();
            throw ex;
        } finally {
            parentControl.getLock().unlock();
        }
    }

    @Override
    public void shutdown() throws Exception {
        close();
        parentControl.shutdown();
    }

    @Override
    public void kill() {
        try {
            parentControl.getLock().lock();
            var r = running;
            TrackEvent.withTrace("Killing sub shell")
                    .tag("command", startCommand)
                    .handle();
            resetData();
            if (r) {
                killHook.run();
            }
            parentControl.kill();
        } finally {
            parentControl.getLock().unlock();
        }
    }

    @Override
    public void killExternal() {
        parentControl.killExternal();
    }

    private String prepareTerminalInitFile(
            ProcessShellControl sc,
            TerminalInitFunction initCommands,
            TerminalInitScriptConfig configuration,
            WorkingDirectoryFunction directory)
            throws Exception {
        try {
            sc.start();
            sc.checkLicenseOrThrow();
            if ((directory.isSpecified()
                            || terminalInitCommands.stream()
                                    .anyMatch(command -> command.canPotentiallyRunInDialect(sc.getShellDialect())))
                    && canCreateTempScripts(sc)) {
                directory = WorkingDirectoryFunction.none();
                terminalInitCommands.clear();
            }

            if (canSkipTerminalInit(initCommands, configuration, directory, sc)) {
                return sc.buildInlineCdCommand(directory);
            }

            // Sessions without any interaction can not run an init script
            if (!sc.getShellDialect().getDumbMode().supportsAnyPossibleInteraction()) {
                return null;
            }

            var preparation = new ArrayList<String>();
            preparation.add(sc.getOriginalShellDialect().prepareTerminalEnvironmentCommands());
            preparation.add(sc.getShellDialect()
                    .getSetEnvironmentVariableCommand("MIRARIA_SESSION", AppProperties.get().getSessionId().toString()));

            var content = new ArrayList<String>();
            for (ShellTerminalInitCommand command : terminalInitCommands) {
                if (command.canPotentiallyRunInDialect(sc.getOriginalShellDialect())) {
                    var terminalContent = command.terminalContent(sc);
                    if (terminalContent.isPresent()) {
                        content.add(terminalContent.get());
                    }
                }
            }

            var initCommand = initCommands.isSpecified() ? initCommands.apply(sc) : null;
            var terminalSpecific = initCommand == null
                            && configuration.getTerminalSpecificCommands().isSpecified()
                    ? configuration.getTerminalSpecificCommands().apply(sc)
                    : null;
            if (terminalSpecific != null) {
                content.add(terminalSpecific);
            }
            if (initCommand != null) {
                content.add(initCommand);
            }

            var exitAfter = sc.shouldExitAfterInit(initCommand);
            FilePath file = TerminalLauncher.constructTerminalInitFile(
                    sc.getOriginalShellDialect(), sc, directory, preparation, content, configuration, exitAfter);
            return sc.getOriginalShellDialect().terminalInitCommand(sc, file.toString(), exitAfter);
        } catch (Exception ex) {
            kill();
            throw ex;
        }
    }

    private boolean canCreateTempScripts(ProcessShellControl sc) throws Exception {
        if (tempScriptAllowed != null) {
            return tempScriptAllowed;
        }

        if (!sc.isRunning(false)) {
            return false;
        }

        if (!getEffectiveSecurityPolicy().permitTempScriptCreation()) {
            return true;
        }

        if (sc.getOsType() == OsType.LINUX) {
            var t = sc.getSystemTemporaryDirectory().join("miraria-test");
            var works = sc.command(CommandBuilder.of()
                            .add("touch")
                            .addFile(t)
                            .add("&&", "rm", "-f")
                            .addFile(t))
                    .executeAndCheck();
            if (!works) {
                tempScriptAllowed = true;
                return true;
            }
        }

        tempScriptAllowed = false;
        return false;
    }

    private String buildInlineCdCommand(WorkingDirectoryFunction directory) throws Exception {
        if (!directory.isSpecified()) {
            return null;
        }

        var directoryString = directory.apply(this);
        var cdCommand =
                getOriginalShellDialect().getLaunchCommand().inlineCdCommand(directoryString.toString());
        return cdCommand;
    }

    @SneakyThrows
    protected boolean canSkipTerminalInit(
            TerminalInitFunction initCommands,
            TerminalInitScriptConfig configuration,
            WorkingDirectoryFunction directory,
            ShellControl shellControl) {
        if (initCommands.isSpecified()) {
            return false;
        }

        if (configuration.getTerminalSpecificCommands().isSpecified()) {
            return false;
        }

        // A dumb session that does not allow any interaction takes precedence
        if (originalDialect != null && !originalDialect.getDumbMode().supportsAnyPossibleInteraction()) {
            return true;
        }

        // Dumb init commands must also be considered
        var systemDialect = getExpectedDialect();
        if (systemDialect == ShellDialects.NO_INTERACTION) {
            systemDialect = null;
        }
        if (systemDialect != null
                && !systemDialect.getDumbMode().supportsAnyPossibleInteraction()) {
            return true;
        }

        // We also cannot execute the script if we are not in a normal shell
        var xexec = getExpectedTtyState();
        if (xexec != null && xexec != ShellTtyState.NONE) {
            return true;
        }

        var ignore = getSkipInit();
        if (ignore == null || !ignore) {
            return false;
        }

        if (!shellControl.isRunning(false)) {
            if (elevationFunction.isSpecified() && osType != OsType.WINDOWS) {
                var hasSecret =
                        SecretManager.get(getElevationHandler().getSecretRef()).isPresent();
                if (!hasSecret) {
                    return false;
                }
            }
        }

        var osString = getExpectedOsName();
        if (systemDialect == null || osString == null) {
            return false;
        }

        if (licenseCheckRequired && !getLocalSystemAccess().isIdentity()) {
            LicenseProvider.get().checkOsNameOrThrow(osString);
        }

        // We can only inline a fixed script
        var isInitDirFixed = !directory.isSpecified() || directory.isFixed();
        if (!isInitDirFixed) {
            return false;
        }

        if (directory.isSpecified() && directory.isFixed()) {
            var dd = getOriginalShellDialect()
                    .getLaunchCommand()
                    .inlineCdCommand(directory.apply(this).toString());
            if (dd == null) {
                return false;
            }
        }

        // Without temporary scripts, no init script can be used anyway
        var canCreateTempScripts = getEffectiveSecurityPolicy().permitTempScriptCreation();
        if (!canCreateTempScripts) {
            return true;
        }

        // If we do not have any additional commands, we are also fine
        var terminalCommands = terminalInitCommands.stream()
                .filter(command -> {
                    if (shellDialect == null || command.canPotentiallyRunInDialect(shellDialect)) {
                        return true;
                    }
                    return false;
                })
                .toList();
        if (terminalCommands.size() == 0) {
            return true;
        }

        return false;
    }

    @SneakyThrows
    protected void initialize() {
        if (!isRunning(true)) {
            resetData();
        }

        if (running) {
            return;
        }

        if (initializing) {
            return;
        }

        if (parentControl.isRunning(true) && isAnyStreamClosed()) {
            throw new IllegalStateException("Stdin is closed");
        }

        parentControl.start();

        try {
            startSubShellSession();
            ShellStartHooks.afterStart(this);
        } catch (Throwable e) {
            kill();
            startFailureHook.accept(e);
            throw exceptionConverter.convert(e);
        } finally {
            SecretManager.completeRequest(getUuid());
        }
    }

    @SneakyThrows
    public void startSubShellSession() {
        var type = getExpectedDialect();
        if (type == ShellDialects.NO_INTERACTION) {
            type = null;
        }
        var oldDialect = this.originalDialect != null ? this.originalDialect : type;
        var switchDialect =
                oldDialect != null ? oldDialect.getDumbMode().getSwitchDialect() : null;
        CommandBuilder command = null;

        if (switchDialect != null) {
            TrackEvent.withTrace("Switching to " + switchDialect.getDisplayName())
                    .handle();
            command = oldDialect.getDumbMode().prepareInlineDumbCommand(this, dumbOpenFunction);
            this.originalDialect = oldDialect;
        }

        if (command == null) {
            command = dumbOpenFunction.prepareWithoutInitCommand();
        }

        if (command == null) {
            throw new IllegalStateException("Invalid command");
        }

        var content = command.buildFull(parentControl);
        if (content.isBlank()) {
            throw new IllegalStateException("Invalid command");
        }
        var start = command.getCountDown();
        exitUuid = command.getUuid();

        var elev = elevationFunction.apply(parentControl);
        var tMismatch = this.user != null && !this.user.equals(parentControl.view().user());
        if (elev || tMismatch) {
            content = parentControl.buildElevatedCommand(
                    new RawCommandConfiguration(content, null),
                    elevationFunction.getPrefix() != null ? "[" + elevationFunction.getPrefix() + "]" : null,
                    exitUuid,
                    start,
                    user);
        }

        startCommand = content;
        TrackEvent.withInfo("Starting sub shell ...")
                .tag("manageParent", manageParent)
                .tag("command", startCommand)
                .tag("elevated", elev)
                .handle();

        var multiline = parentControl.getShellDialect().requiresScript(content);
        var marker = new MarkedCommand(
                UUID.randomUUID(),
                exitUuid,
                UUID.randomUUID(),
                exitUuid,
                content,
                null,
                getParent().getTtyState().isHasSeparateStreams(),
                multiline);

        TrackEvent.withTrace("Executing sub shell command...")
                .tag("command", content)
                .handle();
        var fullCommand = marker.fullCommand(parentControl);

        parentControl.setSubShellActive(true);

        parentControl.writeLine(fullCommand);

        var timeout = System.currentTimeMillis() + Duration.ofSeconds(5).toMillis();

        ShellReader.readUntil(
                parentControl.getStdout(),
                parentControl.getCharset(),
                List.of(marker.getStartMarkerId().toString()),
                fullCommand,
                timeout,
                false);

        if (getParent().getTtyState().isHasSeparateStreams()) {
            ShellReader.readUntil(
                    parentControl.getStderr(),
                    parentControl.getCharset(),
                    List.of(marker.getPreMarkerId().toString()),
                    fullCommand,
                    timeout,
                    true);
        }

        running = true;

        start.start(25000L);

        initializing = true;

        var detector = new ShellDialectDetector(this, parentControl.getCharset(), fullCommand, exitUuid.toString(), start, originalDialect, false);
        detector.detectDialect();
        shellDialect = detector.getDetectedDialect();

        if (licenseCheckRequired) {
            LicenseProvider.get()
                    .getFeature(getDetectedDialect().getLicenseFeatureId())
                    .throwIfUnsupported();
        }

        if (getDetectedDialect().getDumbMode().getSwitchDialect() != null) {
            originalDialect = getDetectedDialect();
            restart();
            return;
        }

        if (!getDetectedDialect().getDumbMode().supportsAnyPossibleInteraction()) {
            for (FailableConsumer<ShellControl, Exception> handler : initCommands) {
                handler.accept(this);
            }
            return;
        }

        if (getStdin().isClosed()) {
            throw new IllegalStateException();
        }

        shellDialect.getDumbMode().prepareInlineShellSwitch(this);
        detector.verifyStderr();
        ttyState = detector.getTtyState();

        var initEvent = TrackEvent.withInfo("Detected shell environment...")
                .tag("shellType", getShellDialect().getId())
                .tag("ttyState", getTtyState());
        if (charset == null) {
            charset = getShellDialect().determineCharset(this);
        }
        if (osType == null) {
            osType = ShellOsDetector.detectOsType(this);
        }
        getShellDialect().getDumbMode().prepareDumbInit(this);
        if (tempDirectory == null) {
            tempDirectory = ShellOsDetector.detectTempDirectory(this);
        }
        ShellTemp.checkTempDirectory(this);
        if (osName == null) {
            osName = ShellOsDetector.detectOsName(this);
        }
        initEvent.tag("charset", charset.name())
                .tag("osType", osType.getName())
                .tag("temp", tempDirectory)
                .handle();

        if (licenseCheckRequired && !getLocalSystemAccess().isIdentity()) {
            LicenseProvider.get().checkOsNameOrThrow(osName);
        }

        initEnvironment();

        initializing = false;
    }

    @SneakyThrows
    protected void initEnvironment() {
        // MIRARIA_SESSION equal to the session ID
        writeLine(getDetectedDialect()
                .getSetEnvironmentVariableCommand("MIRARIA_SESSION", AppProperties.get().getSessionId().toString()));

        if (workingDirectory.isSpecified()) {
            var dir = workingDirectory.apply(this);
            if (dir != null) {
                view().cd(dir.toString());
            }
        }

        // Initialize remaining init items
        for (FailableConsumer<ShellControl, Exception> consumer : initCommands) {
            consumer.accept(this);
        }

        syncShellOutput();
    }

    protected void syncShellOutput() throws IOException {
        // Echo a marker and read up to it so that earlier output is consumed
        var uuid = UUID.randomUUID();
        var timeout = System.currentTimeMillis() + Duration.ofSeconds(10).toMillis();
        boolean checkStdErr = getTtyState().isHasSeparateStreams();
        if (checkStdErr) {
            writeLine(" " + getShellDialect().getEchoCommand(uuid.toString(), false)
                    + getShellDialect().getConcatenationOperator()
                    + getShellDialect().getEchoCommand(uuid.toString(), true));
            ShellReader.readUntil(
                    getStdout(), getCharset(), List.of(uuid.toString()), null, timeout, false);
            var errMatched = ShellReader.readUntil(
                    getStderr(), getCharset(), List.of(uuid.toString()), null, timeout, true);
            if (errMatched.isPresent() && !errMatched.get().isBlank()) {
                TrackEvent.withWarn(errMatched.get()).handle();
            }
        } else {
            writeLine(" " + getShellDialect().getEchoCommand(uuid.toString(), false));
            ShellReader.readUntil(
                    getStdout(), getCharset(), List.of(uuid.toString()), null, timeout, false);
        }
    }

    @Generated
    public ShellControl getParent() {
        return this.parentControl;
    }

    @Override
    @Generated
    public void setParentSystemAccess(ParentSystemAccess parentSystemAccess) {
        this.parentAccess = parentSystemAccess;
    }
}
