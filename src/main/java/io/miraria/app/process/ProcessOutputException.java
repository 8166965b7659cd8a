/*
 * Builds failure exceptions from a command's exit code and output streams. withPrefix and
 * withParagraph wrap an existing exception with more context, keeping its exit code, output,
 * suffix and stack trace. The message sits in a mutable field, so replaceOutput can rewrite the
 * output and the message together.
 */
package io.miraria.app.process;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * A command that exited with a failure code, carrying the output it produced.
 */
@Getter
public class ProcessOutputException extends RuntimeException {

    /**
     * The exit code that marks a timeout; describeExitCode and isTimeOut both test for it.
     */
    public static final long TIMEOUT_EXIT_CODE = 161;

    private final long exitCode;
    private final String prefix;
    private final String suffix;
    private String output;
    private String message;

    private ProcessOutputException(String message, long exitCode, String output, String prefix, String suffix) {
        super(message);
        this.message = message;
        this.exitCode = exitCode;
        this.output = output;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    public static ProcessOutputException of(long exitCode, String... messages) {
        // Null and blank messages are dropped, and the rest are stripped and joined by blank
        // lines, so (" err ", null, "") gives "err".
        var output = Arrays.stream(messages != null ? messages : new String[0])
                .filter(Objects::nonNull)
                .map(String::strip)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.joining("\n\n"));
        // With no output the message falls back to the exit code, for example "Process returned
        // exit code 2".
        var message = output.isEmpty() ? describeExitCode(exitCode) : output;
        return new ProcessOutputException(message, exitCode, output, null, null);
    }

    public static ProcessOutputException of(String command, long exitCode, String... messages) {
        var base = of(exitCode, messages);
        if (command == null || command.isBlank()) {
            return base;
        }

        return withPrefix("Command " + command.strip() + " failed", base);
    }

    public static ProcessOutputException withPrefix(String prefix, ProcessOutputException ex) {
        // Prefixes stack outermost first, so "A" on top of an existing prefix "B" gives "A: B".
        var combinedPrefix = ex.getPrefix() != null ? prefix + ": " + ex.getPrefix() : prefix;
        // With empty output this gives for example "A: B (Process timed out)"; otherwise the
        // output follows on the next line.
        var message = ex.getOutput().isEmpty()
                ? combinedPrefix + " (" + describeExitCode(ex.getExitCode()) + ")"
                : combinedPrefix + ":\n" + ex.getOutput();
        var result = new ProcessOutputException(message, ex.getExitCode(), ex.getOutput(), combinedPrefix, ex.getSuffix());
        result.setStackTrace(ex.getStackTrace());
        return result;
    }

    public static ProcessOutputException withParagraph(String paragraph, ProcessOutputException ex) {
        var combinedPrefix = ex.getPrefix() != null ? paragraph + "\n\n" + ex.getPrefix() : paragraph;
        // Unlike withPrefix, the paragraph goes before the whole existing message, which is kept
        // as it is.
        var message = paragraph + "\n\n" + ex.getMessage();
        var result = new ProcessOutputException(message, ex.getExitCode(), ex.getOutput(), combinedPrefix, ex.getSuffix());
        result.setStackTrace(ex.getStackTrace());
        return result;
    }

    private static String describeExitCode(long exitCode) {
        if (exitCode == TIMEOUT_EXIT_CODE) {
            return "Process timed out";
        }

        return "Process returned exit code " + exitCode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    /**
     * Replaces a part of the output, for example a tool's terse error with one that tells what to do.
     */
    public void replaceOutput(String part, String replacement) {
        if (output != null && output.contains(part)) {
            replaceOutput(output.replace(part, replacement));
        }
    }

    /**
     * Swaps the output for a cleaned up or decoded form of it, in the output and in the message.
     */
    public void replaceOutput(String newOutput) {
        var replacement = newOutput != null ? newOutput : "";
        // Where the message quotes the old output, only that part is swapped, so any prefix text
        // stays in place.
        if (output != null && !output.isEmpty() && message != null && message.contains(output)) {
            message = message.replace(output, replacement);
        } else if ((output == null || output.isEmpty()) && !replacement.isEmpty()) {
            // With no old output to find, the message is rebuilt from the prefix and the new text.
            // An empty replacement then leaves the message as it was.
            message = prefix != null ? prefix + ":\n" + replacement : replacement;
        }
        output = replacement;
    }

    public boolean isTimeOut() {
        return exitCode == TIMEOUT_EXIT_CODE;
    }

    public boolean isKill() {
        // Exit codes 137 and 143 follow the shell convention of 128 plus a signal number, here
        // SIGKILL (9) and SIGTERM (15).
        return exitCode == 128 + 9 || exitCode == 128 + 15;
    }
}
