package io.miraria.app.process;

import io.miraria.core.FilePath;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Optional;
import java.util.function.Function;

/**
 * One command run inside a shell session. The read methods start the command, wait for it and
 * check its exit code.
 */
public interface CommandControl extends ProcessControl {

    enum TerminalExitMode {
        CLOSE,
        KEEP_OPEN_ON_FAILURE,
        KEEP_OPEN
    }

    @Override
    CommandControl start() throws Exception;

    ShellControl getParent();

    CommandBuilder getTerminalCommand();

    @Override
    CommandControl withExceptionConverter(ProcessExceptionConverter converter);

    CommandControl withErrorFormatter(Function<String, String> formatter);

    CommandControl withCustomCharset(Charset charset);

    CommandControl withWorkingDirectory(FilePath directory);

    CommandControl elevated(ElevationFunction elevation);

    CommandControl sensitive();

    CommandControl complex();

    CommandControl notComplex();

    CommandControl doesNotObeyReturnValueConvention();

    CommandControl terminalExitMode(TerminalExitMode mode);

    /**
     * Kills the command once the count down has run out while it is still running.
     */
    CommandControl killOnTimeout(CountDown countDown);

    /**
     * The command line as shown in messages about the command.
     */
    String getDisplayCommand();

    void setStartTimeout(Duration timeout);

    void setExitTimeout(Duration timeout);

    boolean waitFor();

    default void closeStdin() {
        try {
            getStdin().close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    long getExitCode();

    InputStream startExternalStdout() throws Exception;

    OutputStream startExternalStdin() throws Exception;

    String readStdoutOrThrow() throws Exception;

    Optional<String> readStdoutIfPossible() throws Exception;

    String[] readStdoutAndStderr() throws Exception;

    byte[] readRawBytesOrThrow() throws Exception;

    void discardOrThrow() throws Exception;

    default void execute() throws Exception {
        discardOrThrow();
    }

    default boolean executeAndCheck() throws Exception {
        return readStdoutIfPossible().isPresent();
    }

    /**
     * Reads and drops the output of the started command and tells whether it exited with 0.
     */
    default boolean discardAndCheckExit() throws Exception {
        var stderr = new Thread(() -> {
            try {
                discardErr();
            } catch (IOException ignored) {
            }
        });
        stderr.setDaemon(true);
        stderr.start();
        discardOut();
        stderr.join();
        return waitFor() && getExitCode() == 0;
    }

    default String readStdoutDiscardErr() throws Exception {
        return readStdoutAndStderr()[0];
    }

    default void discardOut() throws IOException {
        getStdout().transferTo(OutputStream.nullOutputStream());
    }

    default void discardErr() throws IOException {
        getStderr().transferTo(OutputStream.nullOutputStream());
    }
}
