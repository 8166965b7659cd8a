/*
 * Wraps an optional function from a shell to a command string. The shared NONE instance holds no
 * function, so isSpecified is false and apply returns null without using the shell. fixed(null)
 * returns that same instance, and fixed with a command returns that command on every apply.
 */
package io.miraria.app.process;

import io.miraria.core.FailableFunction;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * Produces the command that a terminal runs once its shell has started, if any.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class TerminalInitFunction {

    /**
     * A single shared instance stands for no command, so none() and fixed(null) return the same
     * object.
     */
    private static final TerminalInitFunction NONE = new TerminalInitFunction(null);

    private final FailableFunction<ShellControl, String, Exception> function;

    public static TerminalInitFunction none() {
        return NONE;
    }

    public static TerminalInitFunction fixed(String command) {
        if (command == null) {
            return NONE;
        }

        return new TerminalInitFunction(shellControl -> command);
    }

    public static TerminalInitFunction of(FailableFunction<ShellControl, String, Exception> function) {
        return new TerminalInitFunction(function);
    }

    public boolean isSpecified() {
        return function != null;
    }

    public String apply(ShellControl shellControl) throws Exception {
        if (function == null) {
            return null;
        }

        return function.apply(shellControl);
    }
}
