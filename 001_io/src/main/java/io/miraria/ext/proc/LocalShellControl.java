/*
 * Runs the machine's default shell as a long-lived child process with piped, tty-less streams and
 * exposes it as a ShellControl. start, under the lock, launches the process through launchProcess
 * and wraps its three pipes. It then runs a startup probe to learn the dialect and sets up
 * charset, temp directory, OS name and environment before registering the shell. Any failure in
 * that sequence kills the shell and clears the static caches. exitAndWait, close, kill and restart
 * tear the process down and return every per-session field to empty through resetState.
 * State-changing methods take one reentrant lock, so nested calls such as close inside restart do
 * not deadlock.
 */
package io.miraria.ext.proc;

import io.miraria.app.core.AppProperties;
import io.miraria.app.core.AppSid;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.ShellStore;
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
import io.miraria.app.process.ShellTtyState;
import io.miraria.app.process.ShellView;
import io.miraria.app.process.SudoCache;
import io.miraria.app.process.TerminalInitFunction;
import io.miraria.app.process.TerminalInitScriptConfig;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretQuery;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.terminal.TerminalLauncher;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.proc.io.ReflectiveBufferedInputStream;
import io.miraria.ext.proc.io.ReflectiveBufferedOutputStream;
import io.miraria.ext.proc.io.ReflectiveProcessOutputStream;
import io.miraria.ext.proc.io.UnsynchronizedReflectiveInputStream;
import io.miraria.ext.proc.util.ExecPredicates;
import io.miraria.ext.proc.util.ProcessSudoCache;
import io.miraria.ext.proc.util.ShellStartupProbe;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

public final class LocalShellControl extends BaseShellControl {

    /**
     * One random id per JVM run, shared by every instance, so all local shells point askpass at
     * the same secret slot.
     */
    private static final UUID askpassSecretId = UUID.randomUUID();

    /**
     * Static caches filled by the first successful startProcess and reused by later instances;
     * cleared by resetCachedValues and whenever a startup fails.
     */
    private static String cachedOsName;
    private static FilePath cachedTempDirectory;
    /**
     * When false, close returns without stopping anything, so a shared shell is only torn down by
     * its owner.
     */
    private final boolean ownsShell;

    /**
     * A SafeLock, so an unlock by a thread that does not hold it is silently ignored rather than
     * throwing.
     */
    @Getter
    private final ReentrantLock lock = new SafeLock(this);

    /**
     * Upper bound exitAndWait waits for the process after closing its streams; adjustable through
     * setExitTimeout.
     */
    private int exitTimeoutMillis = 7500;
    private Process process;
    private LocalProcessOutputStream stdinStream;
    private LocalProcessInputStream stdoutStream;
    private LocalProcessInputStream stderrStream;

    public LocalShellControl(boolean ownsShell) {
        this.ownsShell = ownsShell;
        // The local elevation handler prompts for the password through askpass under
        // askpassSecretId and always reports the request as handled.
        this.elevationHandler = new ElevationHandler() {
            @Override
            public boolean handleRequest(
                    UUID request,
                    CountDown countDown,
                    boolean elevationUsesDifferentSecret,
                    boolean interactive) {
                var query = SecretQuery.prompt(true);
                // Adds a confirmation step when elevation needs a different secret than the normal
                // login one.
                var confirmQuery = SecretQuery.confirmElevationIfNeeded(query, elevationUsesDifferentSecret);
                SecretManager.expectAskpass(
                        request,
                        getSecretRef().getSecretId(),
                        List.of(confirmQuery),
                        SecretQuery.prompt(false),
                        List.of(),
                        List.of(),
                        countDown,
                        interactive);
                return true;
            }

            @Override
            public SecretReference getSecretRef() {
                return SecretReference.ofUuid(askpassSecretId);
            }
        };
    }

    public static void resetCachedValues() {
        cachedTempDirectory = null;
        cachedOsName = null;
    }

    @Override
    public ShellView view() {
        // Created lazily on first use and then reused for the life of this control.
        if (shellView == null) {
            shellView = new LocalShellView(this);
        }

        return shellView;
    }

    @Override
    public void exitAndWait() throws IOException {
        // A graceful exit is tried first and a forced one is used only when needed; either way the
        // state is reset at the end.
        try {
            getLock().lock();
            // Re-reads liveness from the process so a shell that already died is just reset,
            // without running the exit handler.
            refreshRunningState();
            if (!running) {
                resetState();
                return;
            }

            exitHandler.accept(this);

            exiting = true;

            if (process.isAlive()) {
                // A graceful exit needs all three pipes, because the dialect writes its exit
                // sequence through them; if one is closed, or the app is shutting down, the
                // process is destroyed instead.
                var noClosedStream = !isAnyStreamClosed();
                var forceShutdown = !noClosedStream || AppOperationMode.isInShutdown();
                if (!forceShutdown) {
                    getShellDialect().getDumbMode().prepareDumbExit(this);
                }
                getStdout().close();
                getStderr().close();
                getStdin().close();

                if (forceShutdown) {
                    process.destroy();
                }

                try {
                    // Bounded by exitTimeoutMillis (7500 ms by default); an interrupt is swallowed
                    // so resetState still runs.
                    process.waitFor(exitTimeoutMillis, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }

            resetState();
        } finally {
            getLock().unlock();
        }
    }

    @Override
    public SudoCache getSudoCache() {
        // Lazily created and then reused.
        if (sudoCache == null) {
            sudoCache = new ProcessSudoCache(this);
        }
        return sudoCache;
    }

    private void resetState() {
        // Clears every per-session field so that start treats the control as never launched.
        sessionId = null;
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
            // Short pause after closing stdin before releasing the lock and returning.
            ThreadHelper.sleep(100);
        } finally {
            getLock().unlock();
        }
    }

    @Override
    public boolean isAnyStreamClosed() {
        // With no process there are no streams, so this reports false rather than dereferencing
        // null.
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
            if (!ownsShell) {
                return;
            }

            TrackEvent.withTrace("Closing local shell ...").handle();
            try {
                // The lock is already held here; the reentrant lock lets exitAndWait take it
                // again. If the graceful exit throws, the process is killed so it does not linger,
                // and the original error is still rethrown.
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
            // A control that is not running only has its fields reset; the kill handler runs only
            // when a live shell was actually killed.
            if (!running) {
                resetState();
                return;
            }

            TrackEvent.withTrace("Killing local shell ...").handle();
            var realProcess = process;
            // Descendants are listed before the parent is destroyed, since after it exits they can
            // no longer be reached through it. Each is then destroyed separately, ignoring
            // individual failures so one failing child does not stop the rest.
            var c = realProcess.descendants().toList();
            realProcess.destroyForcibly();
            c.forEach(processHandle -> {
                try {
                    processHandle.destroyForcibly();
                } catch (RuntimeException ignored) {
                    // Ignore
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
                    // Ignore
                }
            });
        } finally {
            // Because SafeLock.unlock returns when the calling thread does not hold the lock, this
            // is a no-op unless the caller already held it.
            getLock().unlock();
        }
    }

    @Override
    public void setExitTimeout(int timeout) {
        this.exitTimeoutMillis = timeout;
    }

    @Override
    public void setDumbOpen(ShellOpenFunction dumbOpen) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setTerminalOpen(ShellOpenFunction terminalOpen) {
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
        // The local shell is its own parent system, so system access is the identity mapping.
        return ParentSystemAccess.identity();
    }

    @Override
    public void setParentSystemAccess(ParentSystemAccess access) {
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
    public void setOriginalShellDialect(ShellDialect originalShellDialect) {
        throw new UnsupportedOperationException();
    }

    @SneakyThrows
    @Override
    public ShellControl start() {
        try {
            getLock().lock();
            // A process that died on its own leaves stale fields behind; clearing them lets this
            // call launch a fresh shell.
            if (process != null && !process.isAlive()) {
                resetState();
            }

            if (running) {
                return this;
            }

            // A reentrant call made during startProcess, for example from an init handler, returns
            // the half-initialized shell instead of launching a second process.
            if (initializing) {
                return this;
            }

            startProcess();
            return this;
        } catch (Throwable t) {
            // The fail handler sees the raw throwable, while the caller gets the converted
            // exception. The error event is preconfigured with a description naming the effective
            // local dialect. The documentation link is added only for shells this control owns.
            startupFailHandler.accept(t);
            var converted = exceptionConverter.convert(t);
            var builder = ErrorEventFactory.fromThrowable(converted)
                    .description("Unable to launch local shell "
                            + ProcControlProvider.get().getEffectiveLocalDialect().getDisplayName());
            ErrorEventFactory.preconfigure(builder);
            if (ownsShell) {
                builder.documentationLink(DocumentationLink.LOCAL_SHELL_OCCASIONAL);
            }
            throw converted;
        } finally {
            lock.unlock();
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
        // Fails on the first required feature that is not supported; an empty list passes.
        for (LicensedFeature requiredFeature : requiredFeatures) {
            requiredFeature.throwIfUnsupported();
        }
    }

    @Override
    public String prepareIntermediateTerminalOpen(
            TerminalInitFunction function, TerminalInitScriptConfig config, WorkingDirectoryFunction workingDirectory)
            throws Exception {
        // Builds the script from the background session's dialect, which may differ from this
        // control's. The Optional is always filled by getActiveReplacementBackgroundSession.
        var parent = getActiveReplacementBackgroundSession().orElseThrow();

        // preInit runs first in the new terminal: it prepares the environment, changes to the
        // user's home directory and exports the app session id.
        var preInit = new ArrayList<String>();
        preInit.add(parent.getShellDialect().prepareTerminalEnvironmentCommands());
        preInit.add(parent.getShellDialect().getCdCommand(AppSystemInfo.ofCurrent().getUserHome().toString()));
        preInit.add(parent.getShellDialect()
                .getSetEnvironmentVariableCommand(
                        "MIRARIA_SESSION", AppProperties.get().getSessionId().toString()));

        // postInit collects, in order, the dialect's custom-script environment, every init command
        // able to run in the parent dialect, and then the caller's content.
        var postInit = new ArrayList<String>();
        var customEnv = parent.getShellDialect().prepareEnvironmentForCustomTerminalScripts();
        if (customEnv != null) {
            postInit.add(customEnv);
        }
        for (var cmd : initCommands) {
            if (cmd.canPotentiallyRunInDialect(parent.getShellDialect())) {
                var initCmd = cmd.terminalContent(parent);
                if (initCmd.isPresent()) {
                    postInit.add(initCmd.get());
                }
            }
        }
        String content = function.isSpecified() ? function.apply(parent) : null;

        // The terminal-specific commands are used only as a fallback when the function yields no
        // content, so at most one of the two ends up in postInit.
        String specificContent = content == null && config.getTerminalSpecificCommands().isSpecified()
                ? config.getTerminalSpecificCommands().apply(parent)
                : null;
        if (specificContent != null) {
            postInit.add(specificContent);
        }
        if (content != null) {
            postInit.add(content);
        }

        boolean powerShellFunction = isNotPowerShellCommand(content);
        var file = TerminalLauncher.constructTerminalInitFile(
                parent.getShellDialect(),
                parent,
                workingDirectory,
                preInit,
                postInit,
                config,
                powerShellFunction);

        TrackEvent.withDebug("Writing open init script")
                .tag("initFile", file)
                .tag("preInit", preInit)
                .tag("postInit", postInit)
                .handle();
        // Returns the command line that runs the written init file in the parent's dialect, not
        // the file contents.
        return parent.getShellDialect()
                .terminalInitCommand(parent, file.toString(), powerShellFunction);
    }

    @Override
    public ShellControl withSecurityPolicy(ShellSecurityPolicy securityPolicy) {
        return this;
    }

    @Override
    public ShellSecurityPolicy getEffectiveSecurityPolicy() {
        // The requested policy is ignored; the local shell always allows temporary script
        // creation.
        return new ShellSecurityPolicy() {
            @Override
            public boolean permitTempScriptCreation() {
                return true;
            }
        };
    }

    @Override
    public String buildElevatedCommand(
            CommandConfiguration command,
            String elevatedCommand,
            UUID elevationHandlerId,
            CountDown elevationCountDown,
            String finalElevatedCommand)
            throws Exception {
        // Elevation goes through the dialect's askpass mechanism, using this control's
        // askpass-based handler wrapped for the given request.
        return getShellDialect()
                .getAskpass()
                .elevateDumbCommand(
                        this,
                        elevationHandlerId,
                        wrapElevationHandler(elevationHandler),
                        elevationCountDown,
                        elevatedCommand,
                        finalElevatedCommand,
                        command);
    }

    @Override
    public void restart() throws IOException {
        try {
            // Holding the lock across both calls keeps other threads from seeing the gap between
            // close and start. For a shell that is not owned, close does nothing, so start just
            // returns the running shell.
            getLock().lock();
            close();
            start();
        } finally {
            getLock().unlock();
        }
    }

    @Override
    public ShellControl elevated(ElevationFunction elevationFunction) {
        return this;
    }

    @Override
    public Optional<ShellControl> getActiveReplacementBackgroundSession() throws Exception {
        DataStorage d = DataStorage.get();
        // Without data storage, for example before it is loaded, a fresh owning local shell is
        // started; otherwise the local store's shared session is reused or started.
        if (d == null) {
            return Optional.of(new LocalShellControl(true).start());
        }

        var local = (ShellStore) d.local().getStore();
        var session = local.getOrStartSession();
        return Optional.of(session);
    }

    @SneakyThrows
    public void startProcess() {
        try {
            // Prepare shell process
            process = launchProcess();
            shellName = process.info().commandLine().orElse(null);
            // A new session id per launch distinguishes this process from earlier ones of the same
            // control.
            sessionId = UUID.randomUUID();

            TrackEvent.withTrace("Starting local shell")
                    .tag("command", shellName)
                    .tag("id", getUuid())
                    .handle();

            // Initialize streams
            stdinStream = createStdinStream();
            stdoutStream = createStdoutStream();
            stderrStream = createStderrStream();
            // running is set before the probe because the probe talks to the shell through this
            // control.
            running = true;

            // Test connection and determine system information
            var cd = CountDown.of();
            // The probe gets 15 s on Windows and 10 s elsewhere to detect the dialect and tty
            // state over US-ASCII.
            cd.start(OsType.ofLocal() == OsType.WINDOWS ? 15000 : 10000);
            initializing = true;
            var probe = new ShellStartupProbe(
                    this, StandardCharsets.US_ASCII, shellName, UUID.randomUUID().toString(), cd, null);
            probe.execute();
            shellDialect = probe.getDialect();
            ttyState = probe.getTtyState();

            // Initialize
            if (getTtyState() != ShellTtyState.NONE) {
                var ex = new UnsupportedOperationException("Local background shell has a tty allocated");
                ErrorEventFactory.preconfigure(
                        ErrorEventFactory.fromThrowable(ex).documentationLink(DocumentationLink.TTY));
                throw ex;
            }
            shellDialect.getDumbMode().throwIfUnsupported();
            TrackEvent.withTrace("Local shell started up")
                    .tag("elapsed", cd.getMillisecondsElapsed() + "ms")
                    .handle();

            shellDialect.getDumbMode().prepareImmediateDumbInit(this);
            // A charset set before start is kept; otherwise the dialect detects one from the
            // running shell.
            if (charset == null) {
                charset = getShellDialect().determineCharset(this);
            }
            osType = OsType.ofLocal().toAny();
            shellDialect.getDumbMode().prepareDumbInit(this);

            // Checks that the init steps above did not make the shell exit before further commands
            // are sent.
            if (!isRunning(true)) {
                throw new IllegalStateException("Local shell exited upon startup");
            }

            if (systemTemporaryDirectory == null) {
                // An instance value wins, then the static cache; only when both are empty is the
                // shell queried and the result cached for later instances. osName follows the same
                // order.
                systemTemporaryDirectory = cachedTempDirectory != null
                        ? cachedTempDirectory
                        : (cachedTempDirectory = ExecPredicates.determineTempDirectory(this));
            }
            ShellTemp.checkTempDirectory(this);

            if (osName == null) {
                osName = cachedOsName != null
                        ? cachedOsName
                        : (cachedOsName = ExecPredicates.determineOsName(this));
            }

            // Exports the app session id and prepends the app's data bin directory to PATH, so
            // commands in this shell can see both.
            writeLine(getDialect()
                    .getSetEnvironmentVariableCommand(
                            "MIRARIA_SESSION", AppProperties.get().getSessionId().toString()));
            if (workingDirectoryFunction.isSpecified()) {
                var wd = workingDirectoryFunction.apply(this);
                this.view().cd(wd.toString());
            }

            writeLine(
                    getDialect().addToPathVariableCommand(List.of(AppProperties.get().getDataBinDir().toString()), true));
            for (var r : initHandlers) {
                r.accept(this);
            }

            // Registration and clearing initializing come last, so only a fully initialized shell
            // is registered.
            ActiveShellRegistry.register(this);

            initializing = false;
        } catch (Throwable t) {
            // The caches are cleared so values read from a failing shell are not reused. kill then
            // tears the process down and resets the state before the error is rethrown.
            cachedOsName = null;
            cachedTempDirectory = null;
            kill();
            throw t;
        }
    }

    @SneakyThrows
    private LocalProcessInputStream createStdoutStream() {
        var raw = process.getInputStream();
        // Windows uses the unsynchronized reflective wrapper around the pipe, other systems a
        // buffered one; stderr follows the same split.
        if (OsType.ofLocal() == OsType.WINDOWS) {
            return new UnsynchronizedReflectiveInputStream(raw);
        } else {
            return new ReflectiveBufferedInputStream(raw);
        }
    }

    @SneakyThrows
    private LocalProcessInputStream createStderrStream() {
        if (OsType.ofLocal() == OsType.WINDOWS) {
            return new UnsynchronizedReflectiveInputStream(process.getErrorStream());
        } else {
            return new ReflectiveBufferedInputStream(process.getErrorStream());
        }
    }

    @SneakyThrows
    private LocalProcessOutputStream createStdinStream() {
        // Windows writes stdin through the process output stream wrapper, other systems through a
        // buffered wrapper.
        if (OsType.ofLocal() == OsType.WINDOWS) {
            return new ReflectiveProcessOutputStream(process.getOutputStream());
        } else {
            return new ReflectiveBufferedOutputStream(process.getOutputStream());
        }
    }

    private static Process launchProcess() throws ShellSpawnException, IOException {
        var dialect = ProcControlProvider.get().getEffectiveLocalDialect();
        // The effective local dialect decides which shell binary and arguments are launched.
        Stream<String> com = dialect.getLaunchCommand().localCommand().stream();
        // On non-Windows systems with setsid available, the shell runs in a new session without a
        // controlling terminal, matching the tty-less check in startProcess.
        if (OsType.ofLocal() != OsType.WINDOWS && AppSid.isHasSetsid()) {
            com = Stream.concat(Stream.of("setsid"), com);
        }
        var pb = new ProcessBuilder(com.toList());

        // Ensure that the base directory exists
        Path baseDir = AppProperties.get().getDataDir().resolve("shell");
        // The shell always starts inside the data directory's shell folder; forceMkdir creates it
        // with any parents and throws if it cannot.
        FileUtils.forceMkdir(baseDir.toFile());
        pb.directory(baseDir.toFile());

        var map = pb.environment();
        // Color off, a dumb terminal and a C.UTF-8 locale keep shell output plain and predictable
        // for parsing.
        map.put("NO_COLOR", "true");
        map.put("TERM", "dumb");
        map.put("LC_ALL", "C.UTF-8");
        map.put("LANGUAGE", "C.UTF-8");
        map.put("LANG", "C.UTF-8");

        // On Windows, the PowerShell module path and lockdown policy variables are removed from
        // the inherited environment.
        if (OsType.ofLocal() == OsType.WINDOWS) {
            map.remove("PSModulePath");
        }

        if (OsType.ofLocal() == OsType.WINDOWS) {
            map.remove("__PSLockdownPolicy");
        }

        // Disable auto updates
        map.put("DISABLE_AUTO_UPDATE", "true");

        // Disable powerlevel instant prompt
        map.put("POWERLEVEL9K_INSTANT_PROMPT", "off");

        // Remove the packaged launcher variable
        map.remove("_JPACKAGE_LAUNCHER");

        if (OsType.ofLocal() == OsType.LINUX && !AppSystemInfo.ofLinux().isVirtualMachine()) {
            map.put("ELECTRON_OZONE_PLATFORM_HINT", "auto");
        }

        Process p;
        try {
            // Only a failure to spawn is wrapped as ShellSpawnException; an IOException from
            // creating the directory propagates unwrapped.
            p = pb.start();
        } catch (IOException ex) {
            throw new ShellSpawnException("Unable to launch required system shell: " + ex.getLocalizedMessage(), ex);
        }
        return p;
    }
}
