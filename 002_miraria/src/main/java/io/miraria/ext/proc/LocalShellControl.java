package io.miraria.ext.proc;

import io.miraria.app.core.AppProperties;
import io.miraria.app.core.AppSid;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.issue.ErrorEvent;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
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
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.process.ShellSecurityPolicy;
import io.miraria.app.process.ShellSpawnException;
import io.miraria.app.process.ShellTemp;
import io.miraria.app.process.ShellTerminalInitCommand;
import io.miraria.app.process.ShellTtyState;
import io.miraria.app.process.ShellView;
import io.miraria.app.process.SudoCache;
import io.miraria.app.process.TerminalInitFunction;
import io.miraria.app.process.TerminalInitScriptConfig;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretQuery;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.terminal.TerminalLauncher;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FilePath;
import io.miraria.app.util.HttpProxy;
import io.miraria.app.util.LicensedFeature;
import io.miraria.core.OsType;
import io.miraria.app.util.ThreadHelper;
import io.miraria.ext.proc.io.ReflectiveBufferedInputStream;
import io.miraria.ext.proc.io.ReflectiveBufferedOutputStream;
import io.miraria.ext.proc.io.UnsynchronizedReflectiveInputStream;
import io.miraria.ext.proc.io.ReflectiveProcessOutputStream;
import io.miraria.ext.proc.util.ShellOsDetector;
import io.miraria.ext.proc.util.LocalSudoCache;
import io.miraria.ext.proc.util.ShellDialectDetector;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import lombok.Generated;
import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

public final class LocalShellControl extends AbstractShellControl {

    private static final UUID askpassSecretId = UUID.randomUUID();
    private final boolean ownsProcess;
    // Unlocking only releases the lock if it is held by the current thread
    private final ReentrantLock lock = new ReentrantLock() {
        @Override
        public void lock() {
            super.lock();
        }

        @Override
        public void unlock() {
            if (isHeldByCurrentThread()) {
                super.unlock();
            }
        }
    };
    private int exitTimeoutMillis = 7500;
    private Process process;
    private LocalProcessOutputStream stdinStream;
    private LocalProcessInputStream stdoutStream;
    private LocalProcessInputStream stderrStream;

    public LocalShellControl(boolean ownsProcess) {
        this.ownsProcess = ownsProcess;
        this.elevationHandler = new ElevationHandler() {
            @Override
            public boolean handleRequest(UUID request, CountDown countDown, boolean retry, boolean init) {
                SecretManager.expectAskpass(
                        request,
                        getSecretRef().getSecretId(),
                        List.of(SecretQuery.confirmElevationIfNeeded(SecretQuery.prompt(true), retry)),
                        SecretQuery.prompt(false),
                        List.of(),
                        List.of(),
                        countDown,
                        init,
                        true);
                return true;
            }

            @Override
            public SecretReference getSecretRef() {
                return SecretReference.ofUuid(askpassSecretId);
            }
        };
    }

    private static String cachedOsName;
    private static FilePath cachedTempDir;

    public static void resetCaches() {
        cachedTempDir = null;
        cachedOsName = null;
    }

    @Override
    public ShellView view() {
        if (shellView == null) {
            shellView = new LocalShellView(this);
        }

        shellView.checkSupported();
        return shellView;
    }

    @Override
    public void exitAndWait() throws IOException {
        try {
            getLock().lock();

            refreshRunningState();
            if (!running) {
                resetState();
                return;
            }

            exitHandler.accept(this);
            exiting = true;
            if (process.isAlive()) {
                var close = isAnyStreamClosed() || AppOperationMode.isInShutdown();
                if (!close) {
                    getShellDialect().getDumbMode().prepareDumbExit(this);
                }
                getStdout().close();
                getStderr().close();
                getStdin().close();
                if (close) {
                    process.destroy();
                }
                try {
                    process.waitFor(exitTimeoutMillis, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {
                }
            }

            resetState();
        } finally {
            getLock().unlock();
        }
    }

    @Override
    public SudoCache getSudoCache() {
        if (sudoCache == null) {
            sudoCache = new LocalSudoCache(this);
        }
        return sudoCache;
    }

    private void resetState() {
        uuid = null;
        running = false;
        process = null;
        stdinStream = null;
        stdoutStream = null;
        stderrStream = null;
        initializing = false;
        exiting = false;
    }

    @Override
    public void refreshRunningState() {
        running = process != null && process.isAlive();
    }

    @Override
    public void closeStdin() throws IOException {
        try {
            getLock().lock();

            if (process == null) {
                return;
            }

            getStdin().close();
            ThreadHelper.sleep(100);
        } finally {
            getLock().unlock();
        }
    }

    @Override
    public boolean isAnyStreamClosed() {
        if (process == null) {
            return false;
        }

        if (getStdin().isClosed() || getStdout().isClosed() || getStderr().isClosed()) {
            return true;
        }

        return false;
    }

    @Override
    public void close() throws IOException {
        try {
            getLock().lock();

            if (!ownsProcess) {
                return;
            }

            TrackEvent.withTrace("Closing local shell ...").handle();

            // Force kill the shell if the regular exit fails
            try {
                exitAndWait();
            } catch (IOException e) {
                kill();
                throw e;
            }
        } finally {
            getLock().unlock();
        }
    }

    @Override
    public void shutdown() throws IOException {
        close();
    }

    @Override
    public void kill() {
        try {
            getLock().lock();

            if (!running) {
                resetState();
                return;
            }

            TrackEvent.withTrace("Killing local shell ...").handle();

            var c = process.descendants().toList();
            process.destroyForcibly();
            c.forEach(processHandle -> {
                try {
                    processHandle.destroyForcibly();
                } catch (RuntimeException ignored) {
                }
            });

            resetState();
            killHandler.run();
        } finally {
            getLock().unlock();
        }
    }

    @Override
    public void killExternal() {
        try {
            if (!isRunning(true)) {
                return;
            }

            TrackEvent.withTrace("Killing local shell ...").handle();

            var c = process.descendants().toList();
            process.destroyForcibly();
            c.forEach(processHandle -> {
                try {
                    processHandle.destroyForcibly();
                } catch (RuntimeException ignored) {
                }
            });
        } finally {
            getLock().unlock();
        }
    }

    @Override
    public void setExitTimeout(int exitTimeoutMillis) {
        this.exitTimeoutMillis = exitTimeoutMillis;
    }

    @Override
    public void setDumbOpen(ShellOpenFunction dumbOpenFunction) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setTerminalOpen(ShellOpenFunction terminalOpenFunction) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<ShellControl> getParentControl() {
        return Optional.empty();
    }

    @Override
    public void closeStdout() throws IOException {
        try {
            getLock().lock();

            if (process == null) {
                return;
            }

            getStdout().close();
            getStderr().close();
            ThreadHelper.sleep(100);
        } finally {
            getLock().unlock();
        }
    }

    @Override
    public List<UUID> getExitUuids() {
        return List.of();
    }

    @Override
    public ParentSystemAccess getParentSystemAccess() {
        return ParentSystemAccess.identity();
    }

    @Override
    public void setParentSystemAccess(ParentSystemAccess parentSystemAccess) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ParentSystemAccess getLocalSystemAccess() {
        return ParentSystemAccess.identity();
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public ShellDialect getOriginalShellDialect() {
        return getShellDialect();
    }

    @Override
    public void setOriginalShellDialect(ShellDialect shellDialect) {
        throw new UnsupportedOperationException();
    }

    @Override
    @SneakyThrows
    public ShellControl start() {
        try {
            getLock().lock();
            if (process != null && !process.isAlive()) {
                resetState();
            }

            if (running) {
                return this;
            }

            if (initializing) {
                return this;
            }

            startShell();
            return this;
        } catch (Throwable t) {
            startupFailHandler.accept(t);
            var convert = exceptionConverter.convert(t);
            ErrorEvent.ErrorEventBuilder e = ErrorEventFactory.fromThrowable(convert)
                    .description("Unable to launch local shell "
                            + ProcessControlProvider.get().getEffectiveLocalDialect().getDisplayName());
            ErrorEventFactory.preconfigure(e);
            if (ownsProcess) {
                e.documentationLink(DocumentationLink.LOCAL_SHELL_OCCASIONAL);
            }
            throw convert;
        } finally {
            getLock().unlock();
        }
    }

    @Override
    public LocalProcessInputStream getStdout() {
        return stdoutStream;
    }

    @Override
    public LocalProcessOutputStream getStdin() {
        return stdinStream;
    }

    @Override
    public LocalProcessInputStream getStderr() {
        return stderrStream;
    }

    @Override
    public void checkLicenseOrThrow() {
        for (LicensedFeature feature : requiredFeatures) {
            feature.throwIfUnsupported();
        }
    }

    @Override
    public String prepareIntermediateTerminalOpen(
            TerminalInitFunction init, TerminalInitScriptConfig config, WorkingDirectoryFunction directory)
            throws Exception {
        var c = getActiveReplacementBackgroundSession().orElseThrow();

        var prefix = new ArrayList<String>();
        prefix.add(c.getShellDialect().prepareTerminalEnvironmentCommands(true));
        prefix.add(c.getShellDialect().getCdCommand(AppSystemInfo.ofCurrent().getUserHome().toString()));
        prefix.add(c.getShellDialect()
                .getSetEnvironmentVariableCommand(
                        "MIRARIA_SESSION", AppProperties.get().getSessionId().toString()));

        var connectionInit = new ArrayList<String>();
        var envCommand = c.getShellDialect().prepareEnvironmentForCustomTerminalScripts();
        if (envCommand != null) {
            connectionInit.add(envCommand);
        }
        for (ShellTerminalInitCommand cmd : initCommands) {
            if (!cmd.canPotentiallyRunInDialect(c.getShellDialect())) {
                continue;
            }

            var content = cmd.terminalContent(c);
            content.ifPresent(connectionInit::add);
        }

        var commandString =
                init.isSpecified() ? init.apply(c) : null;
        var configString = commandString == null && config.getTerminalSpecificCommands().isSpecified()
                ? config.getTerminalSpecificCommands().apply(c)
                : null;
        if (configString != null) {
            connectionInit.add(configString);
        }
        if (commandString != null) {
            connectionInit.add(commandString);
        }

        var isInDefaultShellSession = isNotPsSession(commandString);
        var script = TerminalLauncher.constructTerminalInitFile(
                c.getShellDialect(), c, directory, prefix, connectionInit, config, isInDefaultShellSession);
        TrackEvent.withDebug("Writing open init script")
                .tag("initFile", script)
                .tag("preInit", prefix)
                .tag("postInit", connectionInit)
                .handle();
        return c.getShellDialect().terminalInitCommand(c, script.toString(), isInDefaultShellSession);
    }

    @Override
    public ShellControl withSecurityPolicy(ShellSecurityPolicy shellSecurityPolicy) {
        return this;
    }

    @Override
    public ShellSecurityPolicy getEffectiveSecurityPolicy() {
        return new ShellSecurityPolicy() {

            @Override
            public boolean permitTempScriptCreation() {
                return true;
            }
        };
    }

    @Override
    public String buildElevatedCommand(
            CommandConfiguration config, String command, UUID request, CountDown countDown, String elevationPassword)
            throws Exception {
        return getShellDialect()
                .getAskpass()
                .elevateDumbCommand(
                        this,
                        request,
                        resolveElevationHandler(elevationHandler),
                        countDown,
                        command,
                        elevationPassword,
                        config);
    }

    @Override
    public void restart() throws IOException {
        try {
            getLock().lock();
            close();
            start();
        } finally {
            getLock().unlock();
        }
    }

    @Override
    public ShellControl elevated(ElevationFunction elevation) {
        return this;
    }

    @Override
    public Optional<ShellControl> getActiveReplacementBackgroundSession() throws Exception {
        var ds = DataStorage.get();
        if (ds == null) {
            return Optional.of(new LocalShellControl(true).start());
        }
        var d = (ShellStore) ds.local().getStore();
        return Optional.of(d.getOrStartSession());
    }

    @SneakyThrows
    public void startShell() {
        try {
            var builder = launchProcess();
            process = builder;

            name = builder.info().commandLine().orElse(null);
            uuid = UUID.randomUUID();

            TrackEvent.withTrace("Starting local shell")
                    .tag("command", name)
                    .tag("id", getUuid())
                    .handle();

            stdinStream = createStdinStream();
            stdoutStream = createStdoutStream();
            stderrStream = createStderrStream();
            running = true;

            var detectionCountDown = CountDown.of();
            detectionCountDown
                    .start(OsType.ofLocal() == OsType.WINDOWS ? 15000 : 10000);
            initializing = true;
            var detector = new ShellDialectDetector(
                    this, StandardCharsets.US_ASCII, name, UUID.randomUUID().toString(), detectionCountDown, getSourceDialect(), false);
            detector.detectDialect();

            shellDialect = detector.getDetectedDialect();
            ttyState = detector.getTtyState();
            if (getTtyState() != ShellTtyState.NONE) {
                var ex = new UnsupportedOperationException("Local background shell has a tty allocated");
                ErrorEventFactory.preconfigure(
                        ErrorEventFactory.fromThrowable(ex).documentationLink(DocumentationLink.TTY));
                throw ex;
            } else if (!shellDialect.getDumbMode().supportsAnyPossibleInteraction()) {
                var ex = new UnsupportedOperationException(
                        "Local shell " + shellDialect.getDisplayName() + " failed to initialize properly");
                ErrorEventFactory.preconfigure(
                        ErrorEventFactory.fromThrowable(ex).documentationLink(DocumentationLink.LOCAL_SHELL_ERROR));
                throw ex;
            }

            TrackEvent.withTrace("Local shell started up")
                    .tag("elapsed", detectionCountDown.getMillisecondsElapsed() + "ms")
                    .handle();

            shellDialect.getDumbMode().prepareImmediateDumbInit(this);
            if (charset == null) {
                charset = getShellDialect().determineCharset(this);
            }
            osType = OsType.ofLocal().toAny();

            shellDialect.getDumbMode().prepareDumbInit(this);

            // Make sure that the shell is still running
            if (!isRunning(true)) {
                throw new IllegalStateException("Local shell exited upon startup");
            }

            if (temporaryDirectory == null) {
                temporaryDirectory =
                        cachedTempDir != null ? cachedTempDir : ShellOsDetector.findTempDirectory(this);
                cachedTempDir = temporaryDirectory;
            }
            ShellTemp.checkTempDirectory(this);

            if (osName == null) {
                osName = cachedOsName != null ? cachedOsName : ShellOsDetector.getOsName(this);
                cachedOsName = osName;
            }

            writeLine(getCurrentDialect()
                    .getSetEnvironmentVariableCommand(
                            "MIRARIA_SESSION",
                            AppProperties.get().getSessionId().toString()));

            if (workingDirectoryFunction.isSpecified()) {
                var d = workingDirectoryFunction.apply(this);
                view().cd(d.toString());
            }

            writeLine(getCurrentDialect()
                    .addToPathVariableCommand(
                            List.of(AppProperties.get().getDataBinDir().toString()),
                            false));

            for (var initConsumer : initConsumers) {
                initConsumer.accept(this);
            }

            ActiveShellRegistry.register(this);
            initializing = false;
        } catch (Throwable t) {
            cachedOsName = null;
            cachedTempDir = null;
            kill();
            throw t;
        }
    }

    @SneakyThrows
    private LocalProcessInputStream createStdoutStream() {
        return OsType.ofLocal() == OsType.WINDOWS
                ? new UnsynchronizedReflectiveInputStream(process.getInputStream())
                : new ReflectiveBufferedInputStream(process.getInputStream());
    }

    @SneakyThrows
    private LocalProcessInputStream createStderrStream() {
        return OsType.ofLocal() == OsType.WINDOWS
                ? new UnsynchronizedReflectiveInputStream(process.getErrorStream())
                : new ReflectiveBufferedInputStream(process.getErrorStream());
    }

    @SneakyThrows
    private LocalProcessOutputStream createStdinStream() {
        return OsType.ofLocal() == OsType.WINDOWS
                ? new ReflectiveProcessOutputStream(process.getOutputStream())
                : new ReflectiveBufferedOutputStream(process.getOutputStream());
    }

    private static Process launchProcess() throws ShellSpawnException, IOException {
        var launchCommand = ProcessControlProvider.get().getEffectiveLocalDialect().getLaunchCommand().localCommand();
        var localCommand = OsType.ofLocal() != OsType.WINDOWS && AppSid.isHasSetsid()
                ? Stream.concat(Stream.of("setsid"), launchCommand.stream())
                : launchCommand.stream();
        var builder = new ProcessBuilder(localCommand.toList());

        var dir = AppProperties.get().getDataDir().resolve("shell");
        FileUtils.forceMkdir(dir.toFile());
        builder.directory(dir.toFile());

        var effectiveEnv = builder.environment();
        effectiveEnv.put("NO_COLOR", "true");
        effectiveEnv.put("TERM", "dumb");
        effectiveEnv.put("LC_ALL", "C.UTF-8");
        effectiveEnv.put("LANGUAGE", "C.UTF-8");
        effectiveEnv.put("LANG", "C.UTF-8");
        if (OsType.ofLocal() == OsType.WINDOWS) {
            effectiveEnv.remove("PSModulePath");
        }
        if (OsType.ofLocal() == OsType.WINDOWS) {
            effectiveEnv.remove("__PSLockdownPolicy");
        }
        effectiveEnv.put("DISABLE_AUTO_UPDATE", "true");
        effectiveEnv.put("POWERLEVEL9K_INSTANT_PROMPT", "off");

        // Remove jre overrides
        effectiveEnv.remove("_JPACKAGE_LAUNCHER");
        effectiveEnv.remove("_JAVA_OPTIONS");
        effectiveEnv.remove("JAVA_TOOL_OPTIONS");
        effectiveEnv.remove("JDK_JAVA_OPTIONS");

        if (OsType.ofLocal() == OsType.LINUX && !AppSystemInfo.ofLinux().isVirtualMachine()) {
            effectiveEnv.put("ELECTRON_OZONE_PLATFORM_HINT", "auto");
        }

        effectiveEnv.putAll(HttpProxy.getEnvironmentVariables());

        try {
            return builder.start();
        } catch (IOException ex) {
            throw new ShellSpawnException("Unable to launch required system shell: " + ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    @Generated
    public ReentrantLock getLock() {
        return lock;
    }
}
