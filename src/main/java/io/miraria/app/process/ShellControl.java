package io.miraria.app.process;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.FailableConsumer;
import io.miraria.core.FailableFunction;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

/**
 * A shell session, local or reached through other shells, that runs commands in its dialect.
 */
public interface ShellControl extends ProcessControl {

    @Override
    ShellControl start();

    void restart() throws Exception;

    void shutdown() throws Exception;

    void exitAndWait() throws IOException;

    default void resetData() {}

    @Override
    LocalProcessInputStream getStdout();

    @Override
    LocalProcessOutputStream getStdin();

    @Override
    LocalProcessInputStream getStderr();

    void closeStdin() throws IOException;

    void closeStdout() throws IOException;

    void writeLine(String line, boolean sensitive) throws IOException;

    ReentrantLock getLock();

    List<UUID> getExitUuids();

    // Identity of the system

    OsType.Any getOsType();

    String getOsName();

    FilePath getSystemTemporaryDirectory();

    ShellTtyState getTtyState();

    ShellDialect getOriginalShellDialect();

    void setOriginalShellDialect(ShellDialect dialect);

    boolean isInteractive();

    void setNonInteractive();

    boolean isLocal();

    ParentSystemAccess getParentSystemAccess();

    void setParentSystemAccess(ParentSystemAccess access);

    ParentSystemAccess getLocalSystemAccess();

    Optional<ShellControl> getParentControl();

    Optional<ShellControl> getActiveReplacementBackgroundSession() throws Exception;

    boolean isSubShellActive();

    default boolean canHaveSubshells() {
        return true;
    }

    void setSubShellActive(boolean active);

    boolean isInitializing();

    boolean isExiting();

    /**
     * Waits until a sub shell running inside this shell has exited, or this shell has stopped.
     */
    default void waitForSubShellExit() {
        while (isSubShellActive() && isRunning(true)) {
            ThreadHelper.sleep(50);
        }
    }

    ShellView view();

    SudoCache getSudoCache();

    // Configuration

    void setDumbOpen(ShellOpenFunction openFunction);

    void setTerminalOpen(ShellOpenFunction openFunction);

    void setWorkingDirectory(WorkingDirectoryFunction workingDirectoryFunction);

    void setUser(String user);

    default void setExitTimeout(int millis) {}

    ShellControl withSourceStore(DataStore store);

    Optional<DataStore> getSourceStore();

    Optional<UUID> getSourceStoreId();

    ShellControl withSecurityPolicy(ShellSecurityPolicy policy);

    ShellSecurityPolicy getEffectiveSecurityPolicy();

    @Override
    ShellControl withExceptionConverter(ProcessExceptionConverter converter);

    ShellControl withInitSnippet(ShellTerminalInitCommand snippet, boolean append);

    default ShellControl withInitSnippet(ShellTerminalInitCommand snippet) {
        return withInitSnippet(snippet, true);
    }

    ShellControl onInit(FailableConsumer<ShellControl, Exception> handler);

    ShellControl onExit(Consumer<ShellControl> handler);

    ShellControl onKill(Runnable handler);

    ShellControl onStartupFail(Consumer<Throwable> handler);

    /**
     * Records what the session found out about its system in the state of the store, once the
     * session is up. Stores whose state is no shell state are left alone.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    default ShellControl withShellStateInit(StatefulDataStore<?> store) {
        return onInit(sc -> {
            if (!(store.getState() instanceof ShellStoreState s)) {
                return;
            }

            var dialect = sc.getOriginalShellDialect();
            var shell = dialect != null && !dialect.isMarkerDialect() ? dialect : sc.getShellDialect();
            // A session without a shell of its own, as SFTP, leaves what the store knows of its shell
            var marker = shell != null && shell.isMarkerDialect();
            // The state's own builder, so that a store's state of a subclass is merged with one of its kind
            var newer = s.toBuilder()
                    .osType(sc.getOsType())
                    .osName(sc.getOsName())
                    .shellDialect(marker ? null : shell)
                    .ttyState(marker ? null : sc.getTtyState())
                    .running(true)
                    .build();
            ((StatefulDataStore) store).setState(s.mergeCopy(newer));
        });
    }

    /**
     * Marks the store as not running when the session fails to start.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    default ShellControl withShellStateFail(StatefulDataStore<?> store) {
        return onStartupFail(t -> {
            if (!(store.getState() instanceof ShellStoreState s)) {
                return;
            }

            var newer = s.toBuilder().running(false).build();
            ((StatefulDataStore) store).setState(s.mergeCopy(newer));
        });
    }

    void requireLicensedFeature(LicensedFeature feature);

    void checkLicenseOrThrow();

    // Elevation

    ElevationHandler getElevationHandler();

    void setElevationHandler(ElevationHandler handler);

    ShellControl elevated(ElevationFunction elevationFunction);

    default ShellControl elevationPassword(SecretReference reference) {
        var handler = getElevationHandler();
        setElevationHandler(new ElevationHandler() {
            @Override
            public boolean handleRequest(UUID requestId, CountDown countDown, boolean confirm, boolean interactive) {
                return handler.handleRequest(requestId, countDown, confirm, interactive);
            }

            @Override
            public SecretReference getSecretRef() {
                return reference;
            }
        });
        return this;
    }

    String buildElevatedCommand(
            CommandConfiguration command, String prefix, UUID requestId, CountDown countDown, String user)
            throws Exception;

    /**
     * A sub shell with elevation where the function asks for it. Otherwise this shell itself, in a
     * form whose close leaves the shell running.
     */
    default ShellControl elevateIfNeeded(ElevationFunction function) throws Exception {
        if (function.apply(this)) {
            return identicalDialectSubShell().elevated(function);
        }

        return new StubShellControl(this);
    }

    // Sub shells and commands

    ShellControl subShell();

    /**
     * A sub shell that starts the same shell as this one.
     */
    default ShellControl identicalDialectSubShell() {
        start();
        var dialect = getShellDialect();
        var sub = subShell(dialect);
        sub.setOriginalShellDialect(dialect);
        return sub;
    }

    /**
     * Runs the function in a shell of the given dialect: in this shell if it is one, otherwise in a
     * sub shell that is closed again afterwards.
     */
    default <T> T enforceDialect(ShellDialect dialect, FailableFunction<ShellControl, T, Exception> function)
            throws Exception {
        start();
        if (dialect.equals(getShellDialect())) {
            return function.apply(this);
        }

        try (var sub = subShell(dialect).start()) {
            return function.apply(sub);
        }
    }

    /**
     * Runs the consumer in a PowerShell of this system: this shell where it is one, else a sub-shell.
     */
    default void enforcePowershell(FailableConsumer<ShellControl, Exception> consumer) throws Exception {
        enforceDialect(ShellDialects.POWERSHELL, sc -> {
            consumer.accept(sc);
            return null;
        });
    }

    /**
     * A sub shell that runs the given dialect's executable inside this shell.
     */
    default ShellControl subShell(ShellDialect dialect) {
        var sub = subShell();
        var os = getOsType();
        var open = new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                return CommandBuilder.of().addAll(dialect.getLaunchCommand().loginCommand(os));
            }

            @Override
            public CommandBuilder prepareWithInitCommand(String command) {
                return CommandBuilder.ofString(dialect.executeCommandWithShell(command));
            }
        };
        sub.setDumbOpen(open);
        sub.setTerminalOpen(open);
        sub.setOriginalShellDialect(dialect);
        return sub;
    }

    CommandControl command(CommandBuilder builder);

    default CommandControl command(String command) {
        return command(CommandBuilder.ofString(command));
    }

    default CommandControl command(ShellScript script) {
        return command(script.getValue());
    }

    default CommandControl command(Consumer<CommandBuilder> builder) {
        var commandBuilder = CommandBuilder.of();
        builder.accept(commandBuilder);
        return command(commandBuilder);
    }

    default String executeSimpleStringCommand(String command) throws Exception {
        return command(command).readStdoutOrThrow();
    }

    default Optional<String> executeSimpleStringCommandIfPossible(String command) throws Exception {
        return command(command).readStdoutIfPossible();
    }

    default boolean executeSimpleBooleanCommand(String command) throws Exception {
        return command(command).executeAndCheck();
    }

    default void executeSimpleCommand(String command) throws Exception {
        command(command).execute();
    }

    default void executeSimpleCommand(CommandBuilder builder) throws Exception {
        command(builder).execute();
    }

    // Terminals

    String prepareTerminalOpen(TerminalInitScriptConfig config, WorkingDirectoryFunction workingDirectory)
            throws Exception;

    String prepareIntermediateTerminalOpen(
            TerminalInitFunction initFunction,
            TerminalInitScriptConfig config,
            WorkingDirectoryFunction workingDirectory)
            throws Exception;
}
