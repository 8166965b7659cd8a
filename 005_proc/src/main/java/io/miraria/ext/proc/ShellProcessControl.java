/*
 * Runs one command through a parent shell and turns its streams and exit status into results or
 * ProcessOutputException errors. Fluent setters record options such as sensitivity, working
 * directory, charset, return-value convention and error formatter before a start-based method runs
 * the command. The read methods start the process inside try-with-resources and drain stdout and
 * stderr on two background tasks joined by a latch. They then hand both texts to checkResult,
 * which uses the wait result, exit code and captured text to decide whether to throw. The external
 * stream methods instead hold the parent's lock until the returned stream is closed.
 */
package io.miraria.ext.proc;

import io.miraria.app.issue.TrackEvent;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.ProcessExceptionConverter;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.FilePath;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import lombok.Getter;
import lombok.SneakyThrows;

public abstract class ShellProcessControl extends AbstractProcessControl implements CommandControl {

    @Getter
    protected final ShellControl parent;
    @Getter
    protected final CommandBuilder terminalCommand;
    protected final CommandBuilder commandBuilder;
    protected ElevationFunction elevation = ElevationFunction.none();
    /**
     * The field starts at 160 and this class never writes it, so getExitCode and checkResult
     * report whatever value it holds once waiting has finished.
     */
    protected long exitCode = 160;
    protected String description;
    protected String command;
    /**
     * Boxed so that null means neither complex() nor notComplex() has been called.
     */
    protected Boolean complexFlag;
    /**
     * When false, checkResult accepts any exit code but treats non-empty stderr with no stdout as
     * a failure.
     */
    protected boolean obeysReturnConvention = true;
    protected FilePath workingDirectory;
    protected TerminalExitMode terminalExitMode = TerminalExitMode.CLOSE;
    protected boolean sensitive;
    protected Duration startTimeout = Duration.ofMillis(5000);
    protected Duration exitTimeout = Duration.ofMillis(5000);
    /**
     * Applied to the stripped stderr text before it is stored, so exceptions and traces see the
     * formatted text; the default leaves it unchanged.
     */
    protected Function<String, String> errorFormatter = Function.identity();

    public ShellProcessControl(ShellControl parent, CommandBuilder commandBuilder, CommandBuilder terminalCommand) {
        this.commandBuilder = commandBuilder;
        this.parent = parent;
        this.terminalCommand = terminalCommand;
    }

    @Override
    public CommandControl sensitive() {
        // With both developer preferences on, the flag stays false, so command text and output are
        // still traced and still put into exceptions.
        if (AppPrefs.get().developerMode().getValue() && AppPrefs.get().developerShowSensitiveCommands().getValue()) {
            return this;
        }

        sensitive = true;
        return this;
    }

    @Override
    public CommandControl withErrorFormatter(Function<String, String> replacement) {
        errorFormatter = replacement;
        return this;
    }

    @Override
    public CommandControl terminalExitMode(TerminalExitMode mode) {
        this.terminalExitMode = mode;
        return this;
    }

    @Override
    public CommandControl doesNotObeyReturnValueConvention() {
        this.obeysReturnConvention = false;
        return this;
    }

    @Override
    public CommandControl complex() {
        complexFlag = true;
        return this;
    }

    @Override
    public CommandControl notComplex() {
        complexFlag = false;
        return this;
    }

    @Override
    public CommandControl withWorkingDirectory(FilePath file) {
        workingDirectory = file;
        return this;
    }

    @Override
    public InputStream startExternalStdout() throws Exception {
        start();
        // The lock is taken after start and held while the caller reads; only the returned
        // stream's close releases it, so an unclosed stream blocks other users of the parent
        // shell. Stderr is drained in the background so a full stderr pipe cannot stall stdout.
        getParent().getLock().lock();
        var output = new AtomicReference<>("");
        ThreadHelper.runFailableAsync(() -> readStderr(output));
        var inStream = getStdout();
        var closed = new AtomicBoolean(false);
        return new FilterInputStream(inStream) {
            @Override
            @SneakyThrows
            public void close() {
                // getAndSet turns a second close into a no-op, so the lock is released and the
                // result checked only once.
                if (closed.getAndSet(true)) {
                    return;
                }

                getParent().getLock().unlock();
                ShellProcessControl.this.close();
                // Passes null as stdout because the caller consumed it; checkResult then judges
                // from stderr and the exit code alone.
                checkResult(null, output.get());
            }
        };
    }

    @Override
    public OutputStream startExternalStdin() throws Exception {
        start();
        getParent().getLock().lock();
        var output = new AtomicReference<>("");
        // Both background tasks below run this, so it may run twice. A failed result is not
        // rethrown here; instead stdin is closed so the caller's writes fail early, and the
        // failure is raised again by the returned stream's close.
        var closeRun = (Runnable) () -> {
            // Wait for output to finish
            waitFor();
            try {
                checkResult(null, output.get());
            } catch (Throwable t) {
                try {
                    getStdin().close();
                } catch (IOException ignored) {}
            }
        };

        ThreadHelper.runFailableAsync(() -> {
            // Stdout must be drained so the process cannot block on a full pipe; its content is
            // only traced.
            var out = new String(getStdout().readAllBytes(), getCharset());
            TrackEvent.withTrace("Discarding stdout").tag("output", out).handle();
            // Stop early
            closeRun.run();
        });

        ThreadHelper.runFailableAsync(() -> {
            readStderr(output);
            // Stop early
            closeRun.run();
        });

        // Wait briefly for the streams to start
        ThreadHelper.sleep(100);

        var outStream = getStdin();
        var closed = new AtomicBoolean(false);
        return new FilterOutputStream(outStream) {
            @Override
            @SneakyThrows
            public void close() {
                if (closed.getAndSet(true)) {
                    return;
                }

                getParent().getLock().unlock();
                ShellProcessControl.this.close();
                checkResult(null, output.get());
            }
        };
    }

    @Override
    public void setExitTimeout(Duration timeout) {
        this.exitTimeout = timeout;
    }

    @Override
    public void setStartTimeout(Duration timeout) {
        this.startTimeout = timeout;
    }

    @Override
    public CommandControl withCustomCharset(Charset charset) {
        this.charset = charset;
        return this;
    }

    @Override
    public long getExitCode() {
        // Waits first so that a process that is still running does not report the field's earlier
        // value.
        if (running) {
            waitFor();
        }
        return exitCode;
    }

    @Override
    public CommandControl elevated(ElevationFunction elevation) {
        this.elevation = elevation;
        return this;
    }

    @Override
    public String[] readStdoutAndStderr() throws Exception {
        try (var c = start()) {
            // The latch counts one per reader; countDown in finally lets await return even when a
            // reader throws.
            var latch = new CountDownLatch(2);
            var stdout = new AtomicReference<String>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    readStdout(stdout);
                } finally {
                    latch.countDown();
                }
            });

            var stderr = new AtomicReference<String>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    readStderr(stderr);
                } finally {
                    latch.countDown();
                }
            });

            // Both readers are joined before the try block ends, so the process is closed only
            // after its streams have been fully read.
            latch.await();
            return new String[] {stdout.get(), stderr.get()};
        }
    }

    @Override
    public void discardOrThrow() throws Exception {
        try (var c = start()) {
            var latch = new CountDownLatch(2);
            var stdout = new AtomicReference<String>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    readStdout(stdout);
                } finally {
                    latch.countDown();
                }
            });

            var stderr = new AtomicReference<String>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    readStderr(stderr);
                } finally {
                    latch.countDown();
                }
            });

            latch.await();
            checkResult(stdout.get(), stderr.get());
        }
    }

    @Override
    public byte[] readRawBytesOrThrow() throws Exception {
        var latch = new CountDownLatch(2);
        // Stdout is kept as raw bytes, unlike readStdout: it is not decoded, stripped or traced.
        try (var c = start()) {
            var stdout = new AtomicReference<byte[]>(new byte[0]);
            ThreadHelper.runFailableAsync(() -> {
                try {
                    stdout.set(getStdout().readAllBytes());
                } finally {
                    latch.countDown();
                }
            });

            var stderr = new AtomicReference<String>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    readStderr(stderr);
                } finally {
                    latch.countDown();
                }
            });

            latch.await();
            checkResult(null, stderr.get());
            return stdout.get();
        }
    }

    @Override
    public String readStdoutOrThrow() throws Exception {
        try (var c = start()) {
            var latch = new CountDownLatch(2);
            var stdout = new AtomicReference<String>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    readStdout(stdout);
                } finally {
                    latch.countDown();
                }
            });

            var stderr = new AtomicReference<String>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    readStderr(stderr);
                } finally {
                    latch.countDown();
                }
            });

            latch.await();
            checkResult(stdout.get(), stderr.get());
            return stdout.get();
        }
    }

    @Override
    public Optional<String> readStdoutIfPossible() throws Exception {
        try (var c = start()) {
            var latch = new CountDownLatch(2);
            var stdout = new AtomicReference<String>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    readStdout(stdout);
                } finally {
                    latch.countDown();
                }
            });

            var stderr = new AtomicReference<String>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    readStderr(stderr);
                } finally {
                    latch.countDown();
                }
            });

            latch.await();
            // checkResult is not called here, so any non-zero exit code yields an empty Optional
            // instead of an exception; stderr is read only to drain it.
            waitFor();
            return Optional.ofNullable(getExitCode() == 0 ? stdout.get() : null);
        }
    }

    @Override
    public CommandControl withExceptionConverter(ProcessExceptionConverter exceptionConverter) {
        this.exceptionConverter = exceptionConverter;
        return this;
    }

    @Override
    public ShellDialect getShellDialect() {
        return parent.getShellDialect();
    }

    @SneakyThrows
    final void checkResult(String output, String err) {
        // False from waitFor means the process did not finish. Sensitive commands get only a
        // placeholder argument, so neither the command nor its output reaches the message.
        var sync = waitFor();
        if (!sync) {
            throw ProcessOutputException.of(
                    ProcessOutputException.TIMEOUT_EXIT_CODE, sensitive ? new String[] {"<omitted>"} : new String[] {output, command, err});
        }

        // True only when the convention is off, stdout is null or empty, and stderr is non-empty.
        // For example, output "" with err "denied" fails even with exit code 0. err must not be
        // null, since isEmpty is called on it.
        var nonZeroNoOutputCaptured = !obeysReturnConvention && !((output != null && !output.isEmpty() || err.isEmpty()));
        if (nonZeroNoOutputCaptured) {
            var args = (sensitive ? new String[] {err} : new String[] {command, err});
            var cause = ProcessOutputException.of(exitCode, args);
            throw exceptionConverter.convert(cause);
        }

        var code = getExitCode();
        // Despite its name, true means success: either the convention is off or the code is 0.
        var nonZeroWithOutputCaptured = !obeysReturnConvention || code == 0;
        // Without separate streams stderr was never read, so the error carries only the combined
        // output.
        if (!nonZeroWithOutputCaptured && !getParent().getTtyState().isHasSeparateStreams()) {
            var cause = ProcessOutputException.of(code, output);
            throw exceptionConverter.convert(cause);
        }

        var nonZero = !nonZeroWithOutputCaptured;
        if (nonZero) {
            // Stderr is preferred as the message unless it is blank and stdout has text. With code
            // 1, err "" and output "foo" give {"foo"}, while err "bad" gives {command, "bad"}.
            var out = !err.isBlank() || output == null || output.isBlank();
            var args = (out ? (sensitive ? new String[] {err} : new String[] {command, err}) : new String[] {output});
            var cause = ProcessOutputException.of(code, args);
            throw exceptionConverter.convert(cause);
        }
    }

    private void readStdout(AtomicReference<String> stdout) throws IOException {
        var o = getStdout().readAllBytes();
        // strip removes leading and trailing whitespace, so callers see the output without its
        // trailing newline.
        stdout.set(new String(o, getCharset()).strip());
        if (!sensitive) {
            TrackEvent.withTrace("Read stdout").tag("output", stdout.get()).handle();
        }
    }

    private void readStderr(AtomicReference<String> stderr) throws IOException {
        // Stderr is only read when the streams are separate
        if (!getParent().getTtyState().isHasSeparateStreams()) {
            // Leaves the reference untouched, so callers keep their initial empty string.
            return;
        }

        var err = new String(getStderr().readAllBytes(), getCharset()).strip();

        // Map errors
        err = errorFormatter.apply(err);

        stderr.set(err);
        if (!sensitive) {
            TrackEvent.withTrace("Read stderr").tag("output", stderr.get()).handle();
        }
    }
}
