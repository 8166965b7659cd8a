/*
 * Common contract for processes and shell sessions: starting, running checks, charset and dialect,
 * the three standard streams, and kill or close.
 */
package io.miraria.app.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * A running process or shell session with its three standard streams.
 */
public interface ProcessControl extends AutoCloseable {

    UUID getUuid();

    ProcessControl start() throws Exception;

    boolean isRunning(boolean refresh);

    default boolean isRunning() {
        // Uses the last known state without refreshing it.
        return isRunning(false);
    }

    void refreshRunningState();

    Charset getCharset();

    ShellDialect getShellDialect();

    ProcessControl withExceptionConverter(ProcessExceptionConverter converter);

    InputStream getStdout();

    OutputStream getStdin();

    InputStream getStderr();

    default void writeLine(String line) throws IOException {
        var stdin = getStdin();
        // Always appends LF, whatever the shell's newline convention. The line is encoded with the
        // process charset and flushed so it is sent at once.
        stdin.write((line + "\n").getBytes(getCharset()));
        stdin.flush();
    }

    default boolean isAnyStreamClosed() {
        return false;
    }

    void kill();

    default void killExternal() {
        kill();
    }

    @Override
    void close() throws Exception;
}
