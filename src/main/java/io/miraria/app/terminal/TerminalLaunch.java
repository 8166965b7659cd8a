/*
 * Builds and starts the command line that opens a terminal window on the local desktop. The
 * builder sets one of a command, a shell or a local script; launch builds the value,
 * prepareCommand turns the chosen target into the text the terminal runs, withPauseOnExit
 * optionally appends a wait for enter, and buildTerminalArguments wraps that text in the launcher
 * for the local OS. The terminal process is started and not waited for.
 */
package io.miraria.app.terminal;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellScript;
import io.miraria.app.process.TerminalInitFunction;
import io.miraria.app.process.TerminalInitScriptConfig;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.Value;

/**
 * Opens a command, or a script for the local shell, in a terminal window of the local desktop.
 * The terminal shows the command's shell, so it stays interactive, for example for a login.
 */
@Value
@Builder
public class TerminalLaunch {

    /**
     * Fallback emulators, tried in this order when TERMINAL is unset; the first one the local
     * shell finds is used.
     */
    private static final List<String> LINUX_TERMINALS =
            List.of("x-terminal-emulator", "gnome-terminal", "konsole", "xfce4-terminal", "xterm");

    String title;
    DataStoreEntry entry;
    CommandControl command;
    ShellControl shell;
    FilePath directory;
    ShellScript localScript;

    @Builder.Default
    boolean logIfEnabled = true;

    @Builder.Default
    boolean preferTabs = true;

    boolean pauseOnExit;

    /**
     * The window title: the explicit title, else the entry's name, else the fixed text "Terminal".
     */
    private String getEffectiveTitle() {
        if (title != null) {
            return title;
        }
        return entry != null ? entry.getName() : "Terminal";
    }

    /**
     * Keeps the window open after the command ends; for example "x" becomes "x & pause" on
     * Windows, and elsewhere a prompt is printed and one line is read.
     */
    private String withPauseOnExit(String toExecute) {
        if (!pauseOnExit) {
            return toExecute;
        }
        return OsType.ofLocal() == OsType.WINDOWS
                ? toExecute + " & pause"
                : toExecute + "; printf '\\n%s' 'Press enter to close '; read -r _";
    }

    /**
     * Only the first target that is set is used, checked in the order command, shell, local
     * script, and with none set it throws. A command opens through its parent shell with its
     * terminal command as the init function, a shell opens directly in the given directory if any,
     * and a script opens through the local shell.
     */
    private String prepareCommand() throws Exception {
        var config = TerminalInitScriptConfig.ofName(getEffectiveTitle());
        if (command != null) {
            ShellControl parent = command.getParent();
            var terminalCommand = command.getTerminalCommand();
            // A command without a terminal form is rejected here, before any process is started.
            if (terminalCommand == null) {
                throw new IllegalStateException("The command can not be opened in a terminal");
            }
            return parent.prepareIntermediateTerminalOpen(
                    TerminalInitFunction.of(sc -> terminalCommand.buildFull(sc)),
                    config,
                    WorkingDirectoryFunction.none());
        }

        if (shell != null) {
            return shell.prepareTerminalOpen(
                    config, directory != null ? WorkingDirectoryFunction.fixed(directory) : WorkingDirectoryFunction.none());
        }

        if (localScript != null) {
            return LocalShell.getShell()
                    .prepareIntermediateTerminalOpen(
                            TerminalInitFunction.fixed(localScript.getValue()), config, WorkingDirectoryFunction.none());
        }

        throw new IllegalStateException("Nothing to launch in the terminal");
    }

    private void launchTerminal() throws Exception {
        var toExecute = withPauseOnExit(prepareCommand());
        var name = getEffectiveTitle();
        var arguments = buildTerminalArguments(name, toExecute);
        // With logIfEnabled false only the title is logged; the argument list, which holds the
        // command text, is left out.
        if (logIfEnabled) {
            TrackEvent.withDebug("Launching terminal")
                    .tag("title", name)
                    .tag("command", String.join(" ", arguments))
                    .handle();
        } else {
            TrackEvent.withDebug("Launching terminal").tag("title", name).handle();
        }

        // The process is not waited for, and its output and error streams are discarded so no
        // unread pipe can fill; a start failure, such as a missing executable, becomes an expected
        // error naming the program.
        try {
            new ProcessBuilder(arguments)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
        } catch (IOException ex) {
            throw ErrorEventFactory.expected(
                    new IOException("Unable to launch terminal " + arguments.getFirst() + ": " + ex.getMessage(), ex));
        }
    }

    private List<String> buildTerminalArguments(String name, String toExecute) throws Exception {
        return switch (OsType.ofLocal()) {
            // On Windows, start opens a new console and takes its first quoted argument as the
            // title, and the inner cmd.exe /c runs the command.
            case OsType.Windows windows -> List.of("cmd.exe", "/c", "start", "\"" + name + "\"", "cmd.exe", "/c", toExecute);
            // On macOS the command goes into an AppleScript string literal, so backslashes are
            // doubled before quotes are escaped; the other order would double the backslashes the
            // quote escaping adds.
            case OsType.MacOs macOs -> {
                var script = "tell application \"Terminal\" to do script \""
                        + toExecute.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
                yield List.of("osascript", "-e", script, "-e", "tell application \"Terminal\" to activate");
            }
            // On Linux, TERMINAL or the first known emulator is used, and finding none is an
            // expected error.
            case OsType.Linux linux -> {
                var terminal = findLinuxTerminal()
                        .orElseThrow(() -> ErrorEventFactory.expected(new IllegalStateException(
                                "No terminal emulator found. Install xterm or set the TERMINAL environment variable")));
                yield buildLinuxArguments(terminal, name, toExecute);
            }
        };
    }

    /**
     * Options are chosen by the executable's file name, so a full path such as /usr/bin/konsole
     * selects the konsole branch. Each form runs the text through sh -c, and preferTabs adds a tab
     * option only for the three named emulators. Any other name, x-terminal-emulator and xterm
     * included, gets the xterm-style -T and -e options.
     */
    private List<String> buildLinuxArguments(String terminal, String name, String toExecute) {
        var executable = new File(terminal).getName();
        var list = new ArrayList<String>();
        list.add(terminal);
        switch (executable) {
            case "gnome-terminal" -> {
                if (preferTabs) {
                    list.add("--tab");
                }
                list.addAll(List.of("--title", name, "--", "sh", "-c", toExecute));
            }
            case "konsole" -> {
                if (preferTabs) {
                    list.add("--new-tab");
                }
                list.addAll(List.of("-p", "tabtitle=" + name, "-e", "sh", "-c", toExecute));
            }
            case "xfce4-terminal" -> {
                if (preferTabs) {
                    list.add("--tab");
                }
                list.addAll(List.of("--title", name, "-x", "sh", "-c", toExecute));
            }
            default -> list.addAll(List.of("-T", name, "-e", "sh", "-c", toExecute));
        }
        return list;
    }

    /**
     * A non-blank TERMINAL wins even if it names no installed program; only otherwise is the
     * fallback list searched.
     */
    private static Optional<String> findLinuxTerminal() throws Exception {
        var env = System.getenv("TERMINAL");
        if (env != null && !env.isBlank()) {
            return Optional.of(env.strip());
        }

        var local = LocalShell.getShell();
        for (var candidate : LINUX_TERMINALS) {
            var found = local.view().findProgram(candidate);
            if (found.isPresent()) {
                return Optional.of(found.get().toString());
            }
        }
        return Optional.empty();
    }

    public static class TerminalLaunchBuilder {

        /**
         * Builds the immutable value and launches it; each call starts a new terminal.
         */
        public void launch() throws Exception {
            build().launchTerminal();
        }

        /**
         * Opens a shell in the terminal, in the directory if one is given.
         */
        public TerminalLaunchBuilder command(ShellControl shell) {
            this.shell = shell;
            return this;
        }

        /**
         * This overload and the shell one set different fields; if both are set, the command wins
         * in prepareCommand.
         */
        public TerminalLaunchBuilder command(CommandControl command) {
            this.command = command;
            return this;
        }
    }
}
