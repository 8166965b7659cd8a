/*
 * Passes every ShellControl call on to the parent it wraps, so wrapper and parent share identity,
 * streams, lock, view and state. start and the configuration methods that return ShellControl call
 * the parent and then return the wrapper, not the parent's result, which keeps chained calls on
 * the wrapper. Lifecycle methods are plain delegations, so a subclass changes them only by
 * overriding, as StubShellControl does by making them no-ops.
 */
package io.miraria.app.process;

import io.miraria.app.ext.DataStore;
import io.miraria.app.util.LicensedFeature;
import io.miraria.core.FailableConsumer;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import lombok.Getter;

/**
 * A shell control that passes everything on to another, already existing shell control. Subclasses
 * change the parts of its life cycle that differ.
 */
@Getter
public abstract class WrapperShellControl implements ShellControl {

    /**
     * The wrapped control; the field is final, so every value the wrapper reports comes from this
     * one parent.
     */
    protected final ShellControl parent;

    protected WrapperShellControl(ShellControl parent) {
        this.parent = parent;
    }

    @Override
    public UUID getUuid() {
        // The wrapper reports the parent's id, so anything that compares ids sees the two as one
        // session.
        return parent.getUuid();
    }

    @Override
    public ShellControl start() {
        parent.start();
        // The wrapper is returned instead of the parent, so a chain started here still goes
        // through the wrapper's overrides.
        return this;
    }

    @Override
    public void restart() throws Exception {
        parent.restart();
    }

    @Override
    public void shutdown() throws Exception {
        // Shutdown and exit act on the parent session itself; a subclass that must leave the
        // session running overrides them.
        parent.shutdown();
    }

    @Override
    public void exitAndWait() throws IOException {
        parent.exitAndWait();
    }

    @Override
    public void resetData() {
        parent.resetData();
    }

    @Override
    public boolean isRunning(boolean refresh) {
        return parent.isRunning(refresh);
    }

    @Override
    public void refreshRunningState() {
        parent.refreshRunningState();
    }

    @Override
    public Charset getCharset() {
        return parent.getCharset();
    }

    @Override
    public ShellDialect getShellDialect() {
        return parent.getShellDialect();
    }

    @Override
    public LocalProcessInputStream getStdout() {
        return parent.getStdout();
    }

    @Override
    public LocalProcessOutputStream getStdin() {
        return parent.getStdin();
    }

    @Override
    public LocalProcessInputStream getStderr() {
        return parent.getStderr();
    }

    @Override
    public void writeLine(String line) throws IOException {
        // Both writeLine variants write to the parent's stdin, the same stream getStdin returns,
        // so the wrapper's input and the parent's input mix in one stream.
        parent.writeLine(line);
    }

    @Override
    public boolean isAnyStreamClosed() {
        return parent.isAnyStreamClosed();
    }

    @Override
    public void kill() {
        // Both kill variants reach the parent's process, which other holders of the parent share.
        parent.kill();
    }

    @Override
    public void killExternal() {
        parent.killExternal();
    }

    @Override
    public void close() throws Exception {
        // Closing a plain wrapper closes the shared parent.
        parent.close();
    }

    @Override
    public void closeStdin() throws IOException {
        parent.closeStdin();
    }

    @Override
    public void closeStdout() throws IOException {
        parent.closeStdout();
    }

    @Override
    public void writeLine(String line, boolean sensitive) throws IOException {
        parent.writeLine(line, sensitive);
    }

    @Override
    public ReentrantLock getLock() {
        // The parent's lock object itself is returned, so locking through the wrapper also
        // excludes other users of the parent.
        return parent.getLock();
    }

    @Override
    public List<UUID> getExitUuids() {
        return parent.getExitUuids();
    }

    @Override
    public OsType.Any getOsType() {
        return parent.getOsType();
    }

    @Override
    public String getOsName() {
        return parent.getOsName();
    }

    @Override
    public FilePath getSystemTemporaryDirectory() {
        return parent.getSystemTemporaryDirectory();
    }

    @Override
    public ShellTtyState getTtyState() {
        return parent.getTtyState();
    }

    @Override
    public ShellDialect getOriginalShellDialect() {
        return parent.getOriginalShellDialect();
    }

    @Override
    public void setOriginalShellDialect(ShellDialect dialect) {
        // Setters change the parent, so every other holder of the parent sees the new value too.
        parent.setOriginalShellDialect(dialect);
    }

    @Override
    public boolean isInteractive() {
        return parent.isInteractive();
    }

    @Override
    public void setNonInteractive() {
        parent.setNonInteractive();
    }

    @Override
    public boolean isLocal() {
        return parent.isLocal();
    }

    @Override
    public ParentSystemAccess getParentSystemAccess() {
        return parent.getParentSystemAccess();
    }

    @Override
    public void setParentSystemAccess(ParentSystemAccess access) {
        parent.setParentSystemAccess(access);
    }

    @Override
    public ParentSystemAccess getLocalSystemAccess() {
        return parent.getLocalSystemAccess();
    }

    @Override
    public Optional<ShellControl> getParentControl() {
        return parent.getParentControl();
    }

    @Override
    public Optional<ShellControl> getActiveReplacementBackgroundSession() throws Exception {
        return parent.getActiveReplacementBackgroundSession();
    }

    @Override
    public boolean isSubShellActive() {
        return parent.isSubShellActive();
    }

    @Override
    public boolean canHaveSubshells() {
        return parent.canHaveSubshells();
    }

    @Override
    public void setSubShellActive(boolean active) {
        parent.setSubShellActive(active);
    }

    @Override
    public boolean isInitializing() {
        return parent.isInitializing();
    }

    @Override
    public boolean isExiting() {
        return parent.isExiting();
    }

    @Override
    public void waitForSubShellExit() {
        parent.waitForSubShellExit();
    }

    @Override
    public void setUser(String user) {
        parent.setUser(user);
    }

    @Override
    public ShellView view() {
        // The parent's view is returned, so its cached user, home and lookups are shared and are
        // not recomputed per wrapper.
        return parent.view();
    }

    @Override
    public SudoCache getSudoCache() {
        return parent.getSudoCache();
    }

    @Override
    public void setDumbOpen(ShellOpenFunction openFunction) {
        parent.setDumbOpen(openFunction);
    }

    @Override
    public void setTerminalOpen(ShellOpenFunction openFunction) {
        parent.setTerminalOpen(openFunction);
    }

    @Override
    public void setWorkingDirectory(WorkingDirectoryFunction workingDirectoryFunction) {
        parent.setWorkingDirectory(workingDirectoryFunction);
    }

    /**
     * The timeout is set on the parent and applies to every user of it.
     */
    @Override
    public void setExitTimeout(int millis) {
        parent.setExitTimeout(millis);
    }

    @Override
    public ShellControl withSourceStore(DataStore store) {
        parent.withSourceStore(store);
        // The parent's return value is dropped and the wrapper is returned; the other with and on
        // methods and elevated follow the same pattern.
        return this;
    }

    @Override
    public Optional<DataStore> getSourceStore() {
        return parent.getSourceStore();
    }

    @Override
    public Optional<UUID> getSourceStoreId() {
        return parent.getSourceStoreId();
    }

    @Override
    public ShellControl withSecurityPolicy(ShellSecurityPolicy policy) {
        parent.withSecurityPolicy(policy);
        return this;
    }

    @Override
    public ShellSecurityPolicy getEffectiveSecurityPolicy() {
        return parent.getEffectiveSecurityPolicy();
    }

    @Override
    public ShellControl withExceptionConverter(ProcessExceptionConverter converter) {
        parent.withExceptionConverter(converter);
        return this;
    }

    @Override
    public ShellControl withInitSnippet(ShellTerminalInitCommand snippet, boolean append) {
        parent.withInitSnippet(snippet, append);
        return this;
    }

    @Override
    public ShellControl onInit(FailableConsumer<ShellControl, Exception> handler) {
        parent.onInit(handler);
        return this;
    }

    @Override
    public ShellControl onExit(Consumer<ShellControl> handler) {
        parent.onExit(handler);
        return this;
    }

    @Override
    public ShellControl onKill(Runnable handler) {
        parent.onKill(handler);
        return this;
    }

    @Override
    public ShellControl onStartupFail(Consumer<Throwable> handler) {
        parent.onStartupFail(handler);
        return this;
    }

    @Override
    public void requireLicensedFeature(LicensedFeature feature) {
        // License requirements and checks are recorded on and checked against the parent.
        parent.requireLicensedFeature(feature);
    }

    @Override
    public void checkLicenseOrThrow() {
        parent.checkLicenseOrThrow();
    }

    @Override
    public ElevationHandler getElevationHandler() {
        return parent.getElevationHandler();
    }

    @Override
    public void setElevationHandler(ElevationHandler handler) {
        parent.setElevationHandler(handler);
    }

    @Override
    public ShellControl elevated(ElevationFunction elevationFunction) {
        parent.elevated(elevationFunction);
        return this;
    }

    @Override
    public String buildElevatedCommand(
            CommandConfiguration command, String prefix, UUID requestId, CountDown countDown, String user)
            throws Exception {
        // The elevated command is built entirely by the parent from the same arguments.
        return parent.buildElevatedCommand(command, prefix, requestId, countDown, user);
    }

    @Override
    public ShellControl subShell() {
        // The parent's result is returned as is, so the sub shell is not wrapped and does not pass
        // through this wrapper's overrides.
        return parent.subShell();
    }

    @Override
    public CommandControl command(CommandBuilder builder) {
        // Commands are created by the parent from the same builder; the wrapper adds nothing to
        // them.
        return parent.command(builder);
    }

    @Override
    public String prepareTerminalOpen(TerminalInitScriptConfig config, WorkingDirectoryFunction workingDirectory)
            throws Exception {
        // Both terminal open preparations are done by the parent with the arguments unchanged.
        return parent.prepareTerminalOpen(config, workingDirectory);
    }

    @Override
    public String prepareIntermediateTerminalOpen(
            TerminalInitFunction initFunction,
            TerminalInitScriptConfig config,
            WorkingDirectoryFunction workingDirectory)
            throws Exception {
        return parent.prepareIntermediateTerminalOpen(initFunction, config, workingDirectory);
    }
}
