/*
 * Starts the stubs/bin/switch-shell executable as a local process and exposes it as a ShellControl
 * built from a dynamic proxy, so switch code can write lines and read output with no SSH session.
 * The start method launches the process with an OS and a state path. The constructor wraps stdout
 * and stderr once and maps the ShellControl calls listed in its handler onto the process. Any
 * other abstract ShellControl method throws UnsupportedOperationException. Close ends stdin and
 * waits for the process to exit.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.process.LocalProcessInputStream;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in switch shell ({@code stubs/bin/switch-shell}) run as a local command, seen by the switch controls as
 * the shell control of an open switch session: they write lines to it and read its output, as they do over SSH.
 */
final class SwitchShell implements AutoCloseable {

    final Process process;
    final ShellControl control;

    private SwitchShell(Process process, ShellDialect dialect) {
        this.process = process;
        // Each stream is wrapped once here, and every getStdout or getStderr call returns that
        // same object rather than a new one.
        var stdout = stream(process.getInputStream());
        var stderr = stream(process.getErrorStream());
        InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
            case "writeLine" -> {
                // Each line goes out as UTF-8 with a trailing newline and is flushed at once, so
                // the process has the command before the caller starts reading.
                process.getOutputStream().write(((String) args[0] + "\n").getBytes(StandardCharsets.UTF_8));
                process.getOutputStream().flush();
                yield null;
            }
            case "getStdout" -> stdout;
            case "getStderr" -> stderr;
            case "getExitUuids" -> List.of();
            case "getShellDialect" -> dialect;
            case "isRunning" -> process.isAlive();
            case "kill" -> {
                process.destroy();
                yield null;
            }
            case "toString" -> "switch-shell";
            // hashCode and equals both rely on the proxy's identity, so they stay consistent with
            // each other.
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == args[0];
            default -> {
                // A default method runs its own body and may call back into this handler for the
                // abstract methods above. Only abstract methods not listed here throw.
                if (method.isDefault()) {
                    yield InvocationHandler.invokeDefault(proxy, method, args);
                }
                throw new UnsupportedOperationException(method.getName());
            }
        };
        this.control = (ShellControl) Proxy.newProxyInstance(
                ShellControl.class.getClassLoader(), new Class<?>[] {ShellControl.class}, handler);
    }

    /**
     * The stand-in with the given OS (ios, iosxe, nxos, junos), as the shell of a session of the dialect.
     */
    static SwitchShell start(String os, ShellDialect dialect, Path state) throws IOException {
        // The path is resolved against the working directory, so starting fails with an
        // IOException unless the tests run where stubs/bin exists.
        var process = new ProcessBuilder(
                        Path.of("stubs", "bin", "switch-shell").toAbsolutePath().toString(),
                        "--os", os, "--state", state.toString())
                .start();
        return new SwitchShell(process, dialect);
    }

    private static LocalProcessInputStream stream(InputStream in) {
        return new LocalProcessInputStream(in) {
            @Override
            public boolean bufferedAvailable() {
                try {
                    // More than zero available bytes means a read will not block. An I/O error
                    // counts as nothing buffered instead of being thrown.
                    return in.available() > 0;
                } catch (IOException e) {
                    return false;
                }
            }

            @Override
            public boolean isClosed() {
                return false;
            }
        };
    }

    @Override
    public void close() throws Exception {
        // Closing stdin gives the shell end of input so it can exit by itself. destroy is only
        // used if it has not exited after five seconds.
        process.getOutputStream().close();
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroy();
        }
    }
}
