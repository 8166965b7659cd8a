/*
 * Runs one command through a parent shell and collects its result in several styles: a piped
 * stdout or stdin stream, decoded text, raw bytes, an optional value, or a plain check. Each
 * blocking reader starts the process, then drains stdout and stderr on two async tasks joined by a
 * latch, so neither pipe can fill and stall the process. The reader then calls checkResult, which
 * waits for exit and turns a failure into a ProcessOutputException. Fluent setters configure the
 * instance and must run before start. The two stream methods keep the parent shell's lock held
 * until the returned stream is closed.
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

import lombok.SneakyThrows;

/**
 * Holds the per-command settings that the fluent methods fill in, plus the result-checking logic
 * shared by every read style.
 */
public abstract class AbstractCommandControl extends BaseProcessControl implements CommandControl {

    protected final ShellControl shellControl;
    protected final CommandBuilder commandBuilder;
    protected final CommandBuilder terminalCommandBuilder;

    protected ElevationFunction elevation;

    /**
     * Starts at 160; getExitCode returns whatever this field holds once waitFor has run for a
     * running process.
     */
    protected long exitCode;

    protected String displayName;

    protected String extraOutput;

    /**
     * Boxed so it can stay null when unset; notComplex sets it to false.
     */
    protected Boolean complex;

    protected FilePath workingDirectory;

    /**
     * When true, trace logging of both streams is skipped and failure reports carry less output;
     * see sensitive and checkResult.
     */
    protected boolean omitOutput;

    protected Duration startTimeout;

    protected Duration exitTimeout;

    /**
     * Applied to stripped stderr text before it is stored or logged; identity by default.
     */
    protected Function<String, String> errorFormatter;

    public AbstractCommandControl(ShellControl shellControl, CommandBuilder commandBuilder, CommandBuilder terminalCommandBuilder) {
        this.exitCode = 160L;
        this.elevation = ElevationFunction.none();
        this.startTimeout = Duration.ofMillis(5000);
        this.exitTimeout = Duration.ofMillis(5000);
        this.commandBuilder = commandBuilder;
        this.shellControl = shellControl;
        this.terminalCommandBuilder = terminalCommandBuilder;
        this.errorFormatter = Function.identity();
    }

    @Override
    public CommandControl sensitive() {
        // Output stays visible only when both developer mode and the show-sensitive-commands
        // preference are on; otherwise omitOutput is switched on.
        boolean showSensitive = AppPrefs.get().developerMode().getValue() && AppPrefs.get().developerShowSensitiveCommands().getValue();
        if (showSensitive) {
            return this;
        }

        omitOutput = true;
        return this;
    }

    @Override
    public CommandControl withErrorFormatter(Function<String, String> f) {
        errorFormatter = f;
        return this;
    }

    @Override
    public CommandControl notComplex() {
        complex = false;
        return this;
    }

    @Override
    public CommandControl withWorkingDirectory(FilePath workingDirectory) {
        this.workingDirectory = workingDirectory;
        return this;
    }

    @Override
    public InputStream startExternalStdout() throws Exception {
        start();
        // The parent lock stays held while the caller reads and is released only by the stream's
        // close, so other commands on the same shell wait until then.
        getParent().getLock().lock();

        var error = new AtomicReference<>("");
        // Stderr is read on its own task so the process cannot stall on a full stderr pipe while
        // the caller consumes stdout.
        ThreadHelper.runFailableAsync(() -> {
            readStderr(error);
        });

        var done = new AtomicBoolean(false);
        return new FilterInputStream(getStdout()) {

            @Override
            @SneakyThrows
            public void close() {
                // getAndSet makes close idempotent, so a second close neither unlocks twice nor
                // re-checks the result.
                var closed = done.getAndSet(true);
                if (closed) {
                    return;
                }

                // The unlock comes before close and checkResult, so the lock is released even when
                // checkResult throws for a failed command.
                getParent().getLock().unlock();
                AbstractCommandControl.this.close();
                checkResult(null, error.get());
            }
        };
    }

    @Override
    public OutputStream startExternalStdin() throws Exception {
        start();
        getParent().getLock().lock();

        var error = new AtomicReference<>("");

        // Runs once from each reader task after that task finishes. If the command fails, stdin is
        // closed, so further writes through the returned stream fail.
        Runnable runnable = () -> {
            waitFor();
            try {
                checkResult(null, error.get());
            } catch (Throwable ex) {
                try {
                    getStdin().close();
                } catch (IOException ignored) {
                }
            }
        };

        // Stdout is drained and only traced, so a process that writes output while reading stdin
        // does not block on a full pipe.
        ThreadHelper.runFailableAsync(() -> {
            var r = new String(getStdout().readAllBytes(), getCharset());
            TrackEvent.withTrace("Discarding stdout").tag("output", r).handle();
            runnable.run();
        });

        ThreadHelper.runFailableAsync(() -> {
            readStderr(error);
            runnable.run();
        });

        ThreadHelper.sleep(100);

        var done = new AtomicBoolean(false);
        return new FilterOutputStream(getStdin()) {

            @Override
            @SneakyThrows
            public void close() {
                var closed = done.getAndSet(true);
                if (closed) {
                    return;
                }

                getParent().getLock().unlock();
                AbstractCommandControl.this.close();
                checkResult(null, error.get());
            }
        };
    }

    @Override
    public void setExitTimeout(Duration exitTimeout) {
        this.exitTimeout = exitTimeout;
    }

    @Override
    public void setStartTimeout(Duration startTimeout) {
        this.startTimeout = startTimeout;
    }

    @Override
    public CommandControl withCustomCharset(Charset charset) {
        this.charset = charset;
        return this;
    }

    @Override
    public long getExitCode() {
        // Waiting first means a running process reports its final code rather than the initial
        // one.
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
            // The count is two, one per stream task. countDown sits in finally, so await returns
            // even if a read throws; that read's reference then keeps its initial empty value.
            CountDownLatch c2 = new CountDownLatch(2);
            var stdout = new AtomicReference<>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    readStdout(stdout);
                } finally {
                    c2.countDown();
                }
            });
            var stderr = new AtomicReference<>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    readStderr(stderr);
                } finally {
                    c2.countDown();
                }
            });
            c2.await();
            return new String[] {stdout.get(), stderr.get()};
        }
    }

    @Override
    public void discardOrThrow() throws Exception {
        try (var c = start()) {
            CountDownLatch c2 = new CountDownLatch(2);
            var stdout = new AtomicReference<>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    readStdout(stdout);
                } finally {
                    c2.countDown();
                }
            });
            var stderr = new AtomicReference<>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    readStderr(stderr);
                } finally {
                    c2.countDown();
                }
            });
            c2.await();

            // Both texts are passed so checkResult can choose between stdout and stderr when
            // building a failure report.
            checkResult(stdout.get(), stderr.get());
        }
    }

    @Override
    public byte[] readRawBytesOrThrow() throws Exception {
        // Stdout is kept as raw bytes with no decoding or stripping; only stderr is decoded, for
        // the failure report.
        CountDownLatch c2 = new CountDownLatch(2);

        try (var c = start()) {
            var stdout = new AtomicReference<byte[]>(new byte[0]);
            ThreadHelper.runFailableAsync(() -> {
                try {
                    stdout.set(getStdout().readAllBytes());
                } finally {
                    c2.countDown();
                }
            });
            var stderr = new AtomicReference<>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    readStderr(stderr);
                } finally {
                    c2.countDown();
                }
            });
            c2.await();

            // Stdout is passed as null because raw bytes cannot go into a text report; a failure
            // that falls back to stdout therefore reports null.
            checkResult(null, stderr.get());
            return stdout.get();
        }
    }

    @Override
    public String readStdoutOrThrow() throws Exception {
        try (var c = start()) {
            CountDownLatch c2 = new CountDownLatch(2);
            var stdout = new AtomicReference<>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    readStdout(stdout);
                } finally {
                    c2.countDown();
                }
            });
            var stderr = new AtomicReference<>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    readStderr(stderr);
                } finally {
                    c2.countDown();
                }
            });
            c2.await();

            checkResult(stdout.get(), stderr.get());
            return stdout.get();
        }
    }

    @Override
    public Optional<String> readStdoutIfPossible() throws Exception {
        try (var c = start()) {
            CountDownLatch c2 = new CountDownLatch(2);
            var stdout = new AtomicReference<>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    readStdout(stdout);
                } finally {
                    c2.countDown();
                }
            });
            var stderr = new AtomicReference<>("");
            ThreadHelper.runFailableAsync(() -> {
                try {
                    readStderr(stderr);
                } finally {
                    c2.countDown();
                }
            });
            c2.await();

            // Unlike the OrThrow variants, a non-zero exit is not an error here. For example, exit
            // code 1 yields Optional.empty(), and exit code 0 yields the stripped stdout, which
            // may be an empty string.
            waitFor();
            return Optional.ofNullable(getExitCode() == 0 ? stdout.get() : null);
        }
    }

    @Override
    public CommandControl withExceptionConverter(ProcessExceptionConverter converter) {
        this.exceptionConverter = converter;
        return this;
    }

    @Override
    public ShellDialect getShellDialect() {
        return shellControl.getShellDialect();
    }

    @SneakyThrows
    final void checkResult(String stdout, String stderr) {
        var everythingFine = waitFor();
        if (!everythingFine) {
            throw ProcessOutputException.of(getDisplayCommand(), 161, omitOutput ? new String[]{"<omitted>"} : new String[]{stdout, extraOutput, stderr});
        }

        var r = getExitCode();
        var s = r == 0;
        if (!s && !getParent().getTtyState().isHasSeparateStreams()) {
            throw exceptionConverter.convert(ProcessOutputException.of(getDisplayCommand(), r, new String[]{stdout}));
        }

        if (!s) {
            var stdoutFinal = extraOutput != null && !extraOutput.isBlank() || !stderr.isBlank();
            // With omitOutput set, extraOutput is dropped but stderr is still reported, unlike the
            // first failure case, which replaces everything with a placeholder.
            var out = stdoutFinal
                    ? (omitOutput ? new String[]{stderr} : new String[]{extraOutput, stderr})
                    : new String[]{stdout};
            throw exceptionConverter.convert(ProcessOutputException.of(getDisplayCommand(), r, out));
        }
    }

    private void readStdout(AtomicReference<String> output) throws IOException {
        var b = getStdout().readAllBytes();
        // Leading and trailing whitespace is stripped, so a trailing newline never reaches callers
        // or the failure check.
        output.set(new String(b, getCharset()).strip());
        if (!omitOutput) {
            TrackEvent.withTrace("Read stdout").tag("output", output.get()).handle();
        }
    }

    private void readStderr(AtomicReference<String> error) throws IOException {
        // Without separate streams nothing is read, and the reference keeps its initial empty
        // string; checkResult relies on that non-null value.
        if (!getParent().getTtyState().isHasSeparateStreams()) {
            return;
        }

        var b = getStderr().readAllBytes();
        var fixed = new String(b, getCharset()).strip();
        error.set(errorFormatter.apply(fixed));
        if (!omitOutput) {
            TrackEvent.withTrace("Read stderr").tag("output", error.get()).handle();
        }
    }

    @Override
    public ShellControl getParent() {
        return shellControl;
    }

    @Override
    public CommandBuilder getTerminalCommand() {
        return terminalCommandBuilder;
    }
}
