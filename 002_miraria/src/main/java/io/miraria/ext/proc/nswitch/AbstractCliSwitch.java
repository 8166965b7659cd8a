/*
 * Base class for switch controls that type commands into a ShellControl. Subclasses supply
 * runCommand, and the shared interface operations are built on runConfigCommands.
 * runConfigCommands can check privileged access, then enters configuration modes, runs a body and
 * leaves with "end". The result of the privileged-access check is cached for this instance.
 * runAndCapture returns the output of one command run inside such a sequence.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.core.FailableRunnable;

import lombok.SneakyThrows;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AbstractCliSwitch implements SwitchControl {

    protected final ShellControl control;

    /**
     * Scratch buffer that subclasses pass to ProcessOutputReader when reading shell lines; every
     * command of this instance shares it.
     */
    protected final byte[] buffer = new byte[16834];

    public AbstractCliSwitch(ShellControl control) {
        this.control = control;
    }
    /**
     * Null until the first successful check; after that it holds true or false for the life of
     * this instance.
     */
    private Boolean enableAccess;

    /**
     * Checks access by entering configuration mode with an empty body, which also writes "end"
     * afterwards. Because "conf t" does not start with "enable", this does not call
     * requireEnableAccess again. A ProcessOutputException means no access; any other failure is
     * rethrown and leaves the cache unset.
     */
    private boolean checkEnableAccess() {
        if (enableAccess != null) {
            return enableAccess;
        }

        try {
            runConfigCommands(() -> {}, "conf t");
            return enableAccess = true;
        } catch (Exception e) {
            // The failure is thrown sneakily, so it can't be caught by its own type
            if (e instanceof ProcessOutputException) {
                return enableAccess = false;
            }
            throw e;
        }
    }

    private void requireEnableAccess() throws ProcessOutputException {
        var enableSupported = checkEnableAccess();
        if (!enableSupported) {
            throw ErrorEventFactory.expected(ProcessOutputException.of(1, "User is missing privileged permissions to run enable"));
        }
    }

    @Override
    public abstract List<NswitchPort> getInterfaces();

    @Override
    public void enableInterface(String name) {
        runAndCapture("no shutdown", "enable", "configure terminal", "interface " + name);
    }

    @Override
    public void disableInterface(String name) {
        runAndCapture("shutdown", "enable", "configure terminal", "interface " + name);
    }

    @Override
    public void resetInterface(String name) {
        runConfigCommands(() -> {
            runCommand("shutdown");
            runCommand("no shutdown");
        },"enable","configure terminal", "interface " + name);
    }

    @Override
    public abstract void clearCounters(String name);

    @Override
    public String showInterface(String name) {
        return runCommand("show interface " + name);
    }

    @Override
    public void restart() {
        // These lines are written directly rather than through runCommand, so no output is read
        // back.
        runConfigCommands(() -> {
            control.writeLine("reload");
            control.writeLine("no");
            control.writeLine("");
        }, "enable");
    }

    public abstract String getVersion();

    /**
     * Example: args "enable", "configure terminal", "interface X" check access, run the last two
     * commands, then the body, then write "end". With "enable" alone no command remains, so no
     * "end" is written, which is the case in restart.
     */
    @SneakyThrows
    final void runConfigCommands(FailableRunnable<Exception> sup, String... args) {
        if (args.length > 0 && args[0].equals("enable")) {
            requireEnableAccess();
            args = Arrays.stream(args).skip(1).toArray(String[]::new);
        }
        for (String arg : args) {
            runCommand(arg);
        }

        // "end" is written after a normal body and also after a ProcessOutputException, before
        // that exception is rethrown.
        try {
            sup.run();
        } catch (ProcessOutputException e) {
            if (args.length > 0) {
                control.writeLine("end");
            }
            throw e;
        }
        if (args.length > 0) {
            control.writeLine("end");
        }
    }

    private String runAndCapture(String cmd, String... setupCommmands) {
        AtomicReference<String> out = new AtomicReference<>();
        runConfigCommands(() -> {
            out.set(runCommand(cmd));
        }, setupCommmands);
        return out.get();
    }

    @Override
    public abstract String runCommand(String command);
}
