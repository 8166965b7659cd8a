/*
 * Works out which shell or restricted command interface is behind an opened process connection. It
 * writes probe commands and reads stdout and stderr a line at a time. detectDialect sends an echo
 * probe, takes turns reading the two streams, and matches replies against known banners, error
 * texts and the form in which the probe's quotes come back. Cases it cannot settle go to
 * finishDetection, which tries more probes and then either picks a dialect or throws. verifyStderr
 * checks whether stderr is separate, merged into stdout or echoed, and getTtyState turns those
 * flags into a tty state; password requests are answered on the way through handleAskpass.
 */
package io.miraria.ext.proc.util;

import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellSpawnException;
import io.miraria.app.process.ShellTtyState;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.Hyperlinks;
import io.miraria.core.OsType;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.UuidHelper;
import io.miraria.ext.proc.nswitch.CiscoIosControl;
import io.miraria.ext.proc.nswitch.CiscoIosXeControl;
import io.miraria.ext.proc.nswitch.CiscoNxOsControl;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.SneakyThrows;

/**
 * Lombok generates a getter for every field, so callers read detectedDialect, dialectData and the
 * stream flags through these getters once detection has run.
 */
@Getter
public final class ShellDialectDetector {

    /**
     * Matches a bracketed id of exactly 36 letters, digits or hyphens followed by the rest of the
     * line; group 1 is the id and group 2 the prompt, so "[<id>]  Password:" yields "Password:" as
     * group 2.
     */
    private static final Pattern REQUEST_PATTERN = Pattern.compile("\\[([a-zA-Z0-9-]{36})\\]\\s*(.*)");
    private final ShellControl control;
    private final Charset charset;
    private final String startMarker;
    private final String endMarker;
    private final CountDown timeout;
    /**
     * Secondary countdown that is only started, at 10 seconds, once output has arrived; from then
     * on it, rather than the main timeout, can keep the detection loop alive.
     */
    private final CountDown fallbackTimeout = CountDown.of();
    private final ShellDialect initialDialect;
    private final boolean forceFinish;

    /**
     * One buffer is shared by every read in this class, and its length is also the pushback
     * capacity of both streams, so a line read into it can always be pushed back whole.
     */
    private final byte[] buffer = new byte[16384];
    private final PushbackInputStream stdoutStream;
    private final PushbackInputStream stderrStream;

    /**
     * Null until a detection branch assigns a dialect; getTtyState reads it, so it must be set
     * before that call.
     */
    private ShellDialect detectedDialect;
    /**
     * Set by verifyStderr when the stderr echo command comes back on stdout; it only counts in
     * getTtyState for dialects that support interaction and do not echo input by default.
     */
    private boolean stderrEchoed;
    /**
     * Set when a stdout read reports a marked result; together with stderrMerged it marks the
     * connection as having a pty.
     */
    private boolean promptSeen;
    /**
     * Set when stderr text turns up on stdout, either in verifyStderr or for the network-device
     * dialects, which always merge the streams.
     */
    private boolean stderrMerged;
    /**
     * Once true, shouldStop returns true, which ends the detection loop and shortens read
     * deadlines to one second.
     */
    private boolean writeFailed;

    /**
     * Version text for the device dialects, filled only by the branches that create a device
     * control and ask it for its version.
     */
    private String dialectData;

    /**
     * Only stores its arguments and wraps the control's streams in pushback streams; no I/O
     * happens until a detection method is called.
     */
    public ShellDialectDetector(
            ShellControl control,
            Charset charset,
            String startMarker,
            String endMarker,
            CountDown timeout,
            ShellDialect initialDialect,
            boolean forceFinish) {
        this.control = control;
        this.charset = charset;
        this.startMarker = startMarker;
        this.endMarker = endMarker;
        this.timeout = timeout;
        this.stdoutStream = new PushbackInputStream(control.getStdout(), buffer.length);
        this.stderrStream = new PushbackInputStream(control.getStderr(), buffer.length);
        this.initialDialect = initialDialect;
        this.forceFinish = forceFinish;
    }

    /**
     * Write errors are not thrown here; they set writeFailed so the loops stop at their next
     * condition check.
     */
    private void writeLine(String s) {
        try {
            control.writeLine(s);
        } catch (IOException e) {
            writeFailed = true;
        }
    }

    /**
     * Drops lines that are echoes of the probes, the probe reply word itself, or askpass request
     * lines, so collected error text shows only real output.
     */
    private static boolean isRelevantLine(String l) {
        if (l.contains(" echo -NoEnumerate \"xpipetest\"")
                || l.contains("xpipetest")
                || l.contains(" echo xpipedone")) {
            return false;
        }

        var requestMatcher = REQUEST_PATTERN.matcher(l);
        if (requestMatcher.matches()) {
            return false;
        }

        return true;
    }

    /**
     * Keeps relevant lines up to the first one containing the marker; for ["a", "xpipetest", "b",
     * "END", "c"] and marker "END" the result is "a\nb".
     */
    private static String collectOutput(List<String> collect, String marker) {
        return collect.stream()
                .filter(l -> isRelevantLine(l))
                .takeWhile(l -> !l.contains(marker))
                .collect(Collectors.joining("\n"));
    }

    /**
     * Same filtering as collectOutput but for one raw block of text, which is stripped and split
     * into lines first.
     */
    private static String collectLines(String collect, String marker) {
        return collect.strip().lines()
                .filter(l -> isRelevantLine(l))
                .takeWhile(l -> !l.contains(marker))
                .collect(Collectors.joining("\n"));
    }

    /**
     * Returns true when the line was an askpass exchange and so must not be handled as ordinary
     * output; a line that already holds "[askpass]" is treated as handled without any reply.
     */
    public static boolean handleAskpass(ShellControl pc, String line) throws IOException {
        if (line.contains("[askpass]")) {
            return true;
        }

        var reqMatcher = REQUEST_PATTERN.matcher(line);
        // find rather than matches, so the bracketed id may sit anywhere in the line.
        if (reqMatcher.find()) {
            var uuid = UuidHelper.parse(reqMatcher.group(1));
            // Text with an unparsable id falls through and the method returns false.
            if (uuid.isPresent()) {
                var map = SecretManager.getProgress(uuid.get());
                if (map.isPresent()) {
                    var raw = reqMatcher.group(2).strip();
                    // Quotes are removed only when there are exactly two and the text ends with
                    // one: for Password for "root" the prompt becomes Password for root, while a
                    // text with a single quote keeps it.
                    var containsQuotes = raw.chars().filter(value -> value == '"').count() == 2 && raw.endsWith("\"");
                    var prompt = containsQuotes ? raw.replaceAll("\"", "") : raw;
                    TrackEvent.withTrace("Received known askpass request id")
                            .tag("id", uuid.get())
                            .tag("prompt", prompt)
                            .handle();
                    var val = map.get().process(prompt);
                    StringBuilder value = new StringBuilder("[askpass] ");
                    // A null answer and an empty secret both send "?", so the remote side always
                    // gets a reply line instead of waiting.
                    if (val == null) {
                        value.append("?");
                    } else {
                        var chars = val.getSecret();
                        value.append(chars.length == 0 ? new char[] {'?'} : chars);
                    }
                    pc.writeLine(value.toString(), false);
                } else {
                    TrackEvent.withTrace("Received unknown askpass request id")
                            .tag("id", uuid.get())
                            .handle();
                    // An id with no registered request still gets "?" so the remote helper does
                    // not block.
                    pc.writeLine("[askpass] ?");
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Result cases: stderr merged plus either a seen prompt or a counted echo gives a pty; merged
     * alone gives merged stderr; anything else gives none.
     */
    public final ShellTtyState getTtyState() {
        var stderrEchoedEnabled = detectedDialect.getDumbMode().supportsAnyPossibleInteraction()
                        && !detectedDialect.doesEchoInputByDefault()
                ? stderrEchoed
                : false;
        if (stderrMerged && (stderrEchoedEnabled || promptSeen)) {
            return ShellTtyState.PTY_ALLOCATED;
        }

        if (stderrMerged) {
            return ShellTtyState.MERGED_STDERR;
        }

        return ShellTtyState.NONE;
    }

    /**
     * Read deadline of 5 seconds from now, cut to 1 second once the detector is told to stop.
     */
    private long getDeadline() {
        return System.currentTimeMillis() + (shouldStop() ? 1000 : 5000);
    }

    /**
     * Only a known initial dialect whose dumb mode allows no interaction makes the session
     * non-interactive; a null initial dialect counts as interactive.
     */
    private boolean isInteractive() {
        if (initialDialect != null && !initialDialect.getDumbMode().supportsAnyPossibleInteraction()) {
            return false;
        }

        return true;
    }

    /**
     * Non-interactive sessions get a plain "version" command; interactive ones get the echo probe
     * and then an empty line.
     */
    private void sendProbe() {
        try {
            if (!isInteractive()) {
                control.writeLine("version");
            } else {
                control.writeLine(" echo -NoEnumerate \"xpipetest\"");
                control.writeLine("");
            }
        } catch (IOException e) {
            writeFailed = true;
        }
    }

    /**
     * Stops after a failed write, or during application shutdown, but for remote connections only.
     */
    private boolean shouldStop() {
        return writeFailed || (AppOperationMode.isInShutdown() && !control.isLocal());
    }

    @SneakyThrows
    public final void detectDialect() {
        sendProbe();

        var collect = new ArrayList<String>();
        var errorCollect = new ArrayList<String>();
        var i = 0;
        var stuckCount = 0;
        var opnSense = false;
        var pfSense = false;
        // While no complete interactive stdout line has arrived, the main timeout keeps the loop
        // going; after that the 10 second fallback does; forceFinish ignores both, and shouldStop
        // always ends it.
        mainLoop:
        while ((stuckCount == 0 && timeout.countDown()
                        || stuckCount != 0 && fallbackTimeout.countDown()
                        || forceFinish)
                && !shouldStop()) {
            i++;

            // Odd rounds read stderr and even rounds read stdout, each with a 10 ms deadline, so
            // neither stream can starve the other.
            if (i % 2 != 0) {
                var stderrRead = ProcessOutputReader.readResult(
                        buffer, StandardCharsets.US_ASCII, stderrStream, System.currentTimeMillis() + 10, true);
                if (stderrRead.isEof()) {
                    continue;
                }

                if (fallbackTimeout.isActive()) {
                    fallbackTimeout.countDown();
                }

                // Check if we receive stderr for non-interactive shells
                if (!isInteractive() && fallbackTimeout.isActive()) {
                    if (fallbackTimeout.getMillisecondsElapsed() > 1000) {
                        detectedDialect = initialDialect;
                        return;
                    }
                }

                var line = stderrRead.getLine();
                // After answering a password prompt the probe is sent again, so a reply can still
                // arrive after the password exchange.
                if (stderrRead.isComplete() && handleAskpass(control, line)) {
                    ThreadHelper.sleep(10);
                    sendProbe();
                    continue;
                }

                if (!isInteractive()) {
                    if (!fallbackTimeout.isActive()) {
                        fallbackTimeout.start(10000);
                    }
                    if (stderrRead.isComplete()) {
                        // Non-interactive stderr lines are pushed back instead of consumed, so
                        // they remain in the stream for later readers.
                        ProcessOutputReader.unreadLine(charset, stderrStream, stderrRead.getOutput());
                    }
                    continue;
                }

                // Only complete stderr lines are collected; a partial line is skipped and read
                // again later.
                if (stderrRead.isComplete()) {
                    errorCollect.add(line);
                }

                if (!stderrRead.isComplete()) {
                    continue;
                }

                if (!line.isEmpty()) {
                    if (line.equals("ERROR: No such command")) {
                        detectedDialect = ShellDialects.DISABLED_INTERACTION;
                        return;
                    }

                    if (line.contains("You may now use SSH to authenticate normally.")) {
                        // Stop the detection loop once the authentication prompt has passed
                        writeFailed = true;
                    } else if (OsType.ofLocal() == OsType.LINUX
                            && line.contains("To authenticate, visit:")
                            && line.contains("https:")) {
                        var substring = line.substring(line.indexOf("https"));
                        Hyperlinks.open(substring.strip());
                    } else if (OsType.ofLocal() == OsType.LINUX
                            && line.contains("/activate?user_code=")
                            && line.contains("https:")) {
                        var substring = line.substring(line.indexOf("https"));
                        Hyperlinks.open(substring.strip());
                    }
                }

                continue;
            }

            var stdoutRead = ProcessOutputReader.readResult(
                    buffer, StandardCharsets.US_ASCII, stdoutStream, System.currentTimeMillis() + 10, false);
            if (stdoutRead.isEof()) {
                continue;
            }

            // For non-interactive shells a partial stdout line is waited on for up to one second
            // of fallback time before it is handled.
            if (!isInteractive()) {
                if (!fallbackTimeout.isActive()) {
                    fallbackTimeout.start(10000);
                }

                if (!stdoutRead.isComplete() && fallbackTimeout.getMillisecondsElapsed() < 1000) {
                    continue;
                }
            }

            if (fallbackTimeout.isActive()) {
                fallbackTimeout.countDown();
            }

            // Check if we get stdout for non-interactive shells
            if (!isInteractive() && fallbackTimeout.isActive()) {
                if (fallbackTimeout.getMillisecondsElapsed() > 1000) {
                    detectedDialect = initialDialect;
                    return;
                }
            }

            if (isInteractive()) {
                if (!stdoutRead.isComplete()) {
                    continue;
                }

                // The first complete line starts the fallback countdown and hands loop control to
                // it; each later line adds to stuckCount.
                if (stuckCount == 0) {
                    fallbackTimeout.start(10000);
                }
                stuckCount++;
                // More than 400 complete stdout lines without a decision are treated as a loop and
                // fail with exit code 162 (128 + 34), carrying the collected output.
                if (stuckCount > 400) {
                    var errorOut = collectOutput(collect, endMarker);
                    var errorErr = collectOutput(errorCollect, endMarker);
                    throw ProcessOutputException.withPrefix(
                            "Shell opener was stuck in loop",
                            ProcessOutputException.of(128 + 34, errorOut, errorErr));
                }

                var line = stdoutRead.getLine();
                // Askpass lines are answered and re-probed instead of collected.
                if (handleAskpass(control, line)) {
                    ThreadHelper.sleep(10);
                    sendProbe();
                    continue;
                }

                collect.add(line);
            }

            var out = stdoutRead.getOutput();
            var line = stdoutRead.getLine();
            // The end marker without the start marker means the opener command ended before the
            // shell started, so stderr is read for one more second and the combined output is
            // checked for known texts before the failure is thrown.
            if (startMarker != null && !out.contains(startMarker) && out.contains(endMarker)) {
                var errorOut = collectOutput(collect, endMarker);
                var errorErr = collectOutput(errorCollect, endMarker);
                var readerErr = ProcessOutputReader.readAvailableUntil(
                        charset, stderrStream, System.currentTimeMillis() + 1000);
                var additionalErrorErr = collectLines(readerErr, endMarker);
                var fail = ProcessOutputException.withPrefix(
                        "Shell opener command was unsuccessful",
                        ProcessOutputException.of(128 + 34, errorOut, errorErr, additionalErrorErr));

                // First check some hardcoded cases
                if (fail.getOutput().isEmpty()) {
                    detectedDialect = ShellDialects.DISABLED_INTERACTION;
                    return;
                }

                if (fail.getOutput().contains("token GATE 'shell' not supported, please try login from web SSO")) {
                    detectedDialect = ShellDialects.DISABLED_INTERACTION;
                    return;
                }

                if (fail.getOutput().contains("Nushell launched as a REPL, but STDIN is not a TTY")) {
                    detectedDialect = ShellDialects.NUSHELL;
                    return;
                }

                if (fail.getOutput().contains("This service allows sftp connections only")) {
                    detectedDialect = ShellDialects.SFTP;
                    return;
                }

                // Only when all four sudo texts appear together is the error preconfigured with a
                // documentation link; it is thrown either way.
                if (fail.getOutput().contains("sudo: no password was provided")
                        && fail.getOutput().contains("sudo: a password is required")
                        && fail.getOutput().contains("sudo: unable to run")
                        && fail.getOutput().contains("Permission denied")) {
                    ErrorEventFactory.preconfigure(
                            ErrorEventFactory.fromThrowable(fail).documentationLink(DocumentationLink.NO_EXEC));
                }
                throw fail;
            }

            // OVH Bastion
            if (line.contains("~ [#] No command specified, entering interactive mode by default")) {
                detectedDialect = ShellDialects.OVH_BASTION;
                return;
            }

            // Hetzner box
            if (line.contains("Command not found. Use 'help' to get a list of available commands")) {
                detectedDialect = ShellDialects.HETZNER_BOX;
                return;
            }

            if (line.contains("Error: Invalid command 'echo'")) {
                detectedDialect = ShellDialects.DISABLED_INTERACTION;
                return;
            }

            if (line.equals("ERROR: No such command")) {
                detectedDialect = ShellDialects.DISABLED_INTERACTION;
                return;
            }

            if (line.contains("The command prompt has been disabled by your administrator.")) {
                throw ErrorEventFactory.expected(
                        new ShellSpawnException("The command prompt has been disabled by your administrator."));
            }

            // Powershell updates
            if (line.contains("Updating PowerShell...")) {
                // A self-update message pauses both countdowns so the update does not use up the
                // detection time.
                timeout.pause();
                fallbackTimeout.pause();
            }

            // OPNsense
            if (line.contains("OPNsense")) {
                opnSense = true;
                continue;
            }

            if (opnSense) {
                if (line.contains("8) Shell")) {
                    detectedDialect = ShellDialects.OPNSENSE;
                    return;
                }
            }

            // pfSense
            if (line.contains("pfSense")) {
                pfSense = true;
                continue;
            }

            if (pfSense) {
                if (line.contains("8) Shell")) {
                    detectedDialect = ShellDialects.PFSENSE;
                    return;
                }
            }

            if (line.contains("This script must be run from an interactive terminal and not through FastCGI")) {
                throw ProcessOutputException.of(
                        128 + 34,
                        "pfSense user password MUST be changed.\n\n" + "Either update the user password or log in as another user.\n");
            }

            // Cisco
            if (line.contains("The command you have entered is available in the IOS.sh.")
                    || line.contains("Cisco IOS Software")) {
                var ios = new CiscoIosControl(control);
                var ver = ios.isIosXe();
                detectedDialect = ver ? ShellDialects.CISCO_IOS_XE : ShellDialects.CISCO_IOS;
                var c = ver ? new CiscoIosXeControl(control) : new CiscoIosControl(control);
                dialectData = c.getVersion();
                stderrMerged = true;
                return;
            }

            if (line.contains("Syntax error while parsing")) {
                detectedDialect = ShellDialects.CISCO_NXOS;
                dialectData = new CiscoNxOsControl(control).getVersion();
                return;
            }

            // Junos OS
            if (line.equals("unknown command.")) {
                detectedDialect = ShellDialects.JUNOS_OS;
                return;
            }

            // Mikrotik
            if (line.contains("MikroTik RouterOS")
                    || line.contains("echo: not enough permission")
                    || line.contains("bad command name echo")) {
                detectedDialect = ShellDialects.MIKROTIK;
                return;
            }

            // A marked stdout result counts as a visible prompt for getTtyState.
            if (stdoutRead.isMarked()) {
                promptSeen = true;
            }

            // Answers this banner with a carriage return and keeps reading for the probe reply.
            if (line.contains("Microsoft Corporation")) {
                writeLine("\r");
                continue;
            }

            // The strip calls remove the leading space, so any line that echoes either probe
            // command back, such as "echo -NoEnumerate "xpipetest"", is skipped.
            if (out.contains(" echo -NoEnumerate \"xpipetest\"".strip())
                    || out.contains(" echo xpipedone".strip())) {
                continue;
            }

            // Stdout output result
            if (out.contains("xpipedone")) {
                return;
            }

            // CMD
            if (out.contains("-NoEnumerate \"xpipetest\"")) {
                detectedDialect = ShellDialects.CMD;
                return;
            }

            // Powershell
            if (out.contains("xpipetest") && !out.contains("-NoEnumerate")) {
                writeLine("Set-StrictMode -Off\r");
                writeLine("$ExecutionContext.SessionState.LanguageMode\r");

                // Reads with the 5 second deadline; end of stream hands over to finishDetection,
                // and a restricted language mode sets the constrained dialect and leaves through
                // the return after the loop.
                while (true) {
                    var languageModeLine =
                            ProcessOutputReader.readResult(buffer, StandardCharsets.US_ASCII, stdoutStream, getDeadline(), false);
                    if (languageModeLine.isEof()) {
                        finishDetection(collect, errorCollect);
                        return;
                    }

                    if (languageModeLine.getOutput().contains("ConstrainedLanguage")
                            || languageModeLine.getOutput().contains("RestrictedLanguage")
                            || languageModeLine.getOutput().contains("NoLanguage")) {
                        detectedDialect = ShellDialects.CONSTRAINED_POWERSHELL;
                        break;
                    }

                    // A full language mode leads to a request for the edition, whose reply is
                    // matched by the next checks.
                    if (languageModeLine.getOutput().contains("FullLanguage")) {
                        writeLine("$PSVersionTable.PSEdition\r");
                        continue;
                    }

                    if (languageModeLine.getOutput().contains("Core")) {
                        detectedDialect = ShellDialects.POWERSHELL_CORE;
                    } else if (languageModeLine.getOutput().contains("Desktop")) {
                        detectedDialect = ShellDialects.POWERSHELL;
                    } else {
                        // Lines naming neither edition are skipped while waiting for the edition
                        // reply.
                        continue;
                    }

                    if (!control.canHaveSubshells()) {
                        return;
                    }

                    // Switches the console to code page 65001 (UTF-8) by restarting the same
                    // executable when needed, and in both cases prints the completion marker that
                    // the outer loop waits for.
                    writeLine(
                            "if (65001 -ne [Console]::OutputEncoding.CodePage) {& \"$env:SystemRoot\\System32\\chcp.com\" 65001 | Out-Null;& \"$((Get-Process -Id $PID).Path)\" -NoProfile -NoExit -NoLogo -Command \" echo xpipedone\";exit} else { echo xpipedone}\r");
                    continue mainLoop;
                }
                return;
            }

            // Sh
            if (!out.contains("-NoEnumerate xpipetest")) {
                continue;
            }

            // Turning off the history file keeps the following probe out of the shell history.
            writeLine("unset HISTFILE");
            // Prints "shell=" and then the first word of this process's cmdline, else the ps
            // command name, else "sh".
            writeLine(
                    " printf \"shell=\"; test -f \"/proc/$$/cmdline\" && (which xargs > /dev/null && which cut > /dev/null && which cat > /dev/null && cat \"/proc/$$/cmdline\" | xargs -0 | cut -d ' ' -f1) || ps -cp \"$$\" -o command=\"\" || echo sh");

            // Reads at most 100 lines with a 5 second deadline each; ending the loop without a
            // match breaks out of the main loop.
            for (int j = 0; j < 100; j++) {
                var shellOutput =
                        ProcessOutputReader.readResult(buffer, StandardCharsets.US_ASCII, stdoutStream, getDeadline(), false);
                if (shellOutput.isEof()) {
                    break;
                }

                if (shellOutput.getOutput().contains("printf \"shell=\"")) {
                    continue;
                }

                if (shellOutput.getLine().contains("syntax error (line 1 column 35)")) {
                    detectedDialect = ShellDialects.MIKROTIK;
                    return;
                }

                // A bare "shell=" means nothing was printed after it: an earlier collected line
                // ending in "# echo -NoEnumerate "xpipetest"" points to a device prompt, otherwise
                // plain sh is assumed.
                if (shellOutput.isComplete() && shellOutput.getOutput().equals("shell=")) {
                    if (collect.stream().anyMatch(l -> l.endsWith("# echo -NoEnumerate \"xpipetest\""))) {
                        var ios = new CiscoIosControl(control);
                        var ver = ios.isIosXe();
                        detectedDialect = ver ? ShellDialects.CISCO_IOS_XE : ShellDialects.CISCO_IOS;
                        var c = ver ? new CiscoIosXeControl(control) : new CiscoIosControl(control);
                        dialectData = c.getVersion();
                        stderrMerged = true;
                    } else {
                        detectedDialect = ShellDialects.SH;
                    }
                    return;
                }

                if (shellOutput.getOutput().contains("shell=")) {
                    if (shellOutput.getOutput().contains("rbash")) {
                        detectedDialect = ShellDialects.RBASH;
                        return;
                    }

                    // Check the stderr output for the typical error message on rbash
                    if (shellOutput.getOutput().endsWith("sh")) {
                        var readerErr = ProcessOutputReader.readAvailableUntil(
                                charset, stderrStream, System.currentTimeMillis() + 100);
                        var stdErr = collectLines(readerErr, endMarker);
                        if (stdErr.contains("restricted: cannot redirect output")) {
                            detectedDialect = ShellDialects.RBASH;
                            return;
                        }
                    }

                    // The first non-marker dialect in ALL whose executable name occurs in the line
                    // wins, so the order of ALL decides when one name contains another.
                    for (ShellDialect value : ShellDialects.ALL) {
                        if (value.isMarkerDialect()) {
                            continue;
                        }

                        if (shellOutput.getOutput().contains(value.getExecutableName())) {
                            detectedDialect = value;
                            return;
                        }
                    }
                }
            }

            // Any exit from the line loop without a decision leaves the main loop and falls back
            // to finishDetection.
            break;
        }

        finishDetection(collect, errorCollect);
    }

    /**
     * Writes an echo to stderr using the control's current dialect; a reply on stderr returns
     * normally, a reply on stdout marks the streams as merged, and no reply closes stdin and
     * throws.
     */
    public final void verifyStderr() throws ProcessOutputException, IOException {
        // Check stderr support
        var echo = " " + control.getShellDialect().getEchoCommand("stderr", true);
        writeLine(echo);
        var stderrEnd = getDeadline();
        var errorCollect = new ArrayList<String>();
        while (true) {
            var line = ProcessOutputReader.readResult(buffer, control.getCharset(), stderrStream, stderrEnd, true);
            var ll = line.getLine();
            if (!line.isEof()) {
                errorCollect.add(ll);
            }

            // The reply has arrived on stderr, so the streams are separate and no flag changes.
            if (ll.contains("stderr")) {
                break;
            }

            // Stderr gave nothing before the deadline, so stdout is read for one more second to
            // see where the echo went.
            if (line.isEof()) {
                stderrEnd = System.currentTimeMillis() + 1000L;
                while (true) {
                    var s = ProcessOutputReader.readResult(buffer, control.getCharset(), stdoutStream, stderrEnd, false);
                    var l = s.getLine();
                    if (s.isEof()) {
                        break;
                    }

                    // Seeing the command text itself on stdout means input is echoed back, which
                    // getTtyState may count toward a pty.
                    if (l.contains(echo)) {
                        stderrEchoed = true;
                    } else {
                        if (l.contains("stderr")) {
                            stderrMerged = true;
                            return;
                        }

                        if (!s.isEof()) {
                            errorCollect.add(l);
                        }
                    }
                }

                // Stdin is closed before the error is built; a failure to close is ignored so the
                // timeout error still gets thrown.
                try {
                    control.closeStdin();
                } catch (IOException ignored) {
                }

                var message =
                        "Shell did not respond on stderr within timeout interval. Does it have an stderr allocated or did the connection time out?\n\n"
                                + "MiraRia requires the connection to provide a working stderr.";
                var errorOut = collectOutput(errorCollect, endMarker);
                var error = ProcessOutputReader.readAvailableUntil(control.getCharset(), stderrStream, getDeadline());
                var errorErr = collectLines(error, endMarker);
                // Without any collected text the plain message is thrown; otherwise the collected
                // output is added to it.
                if (errorOut.isBlank() && errorErr.isBlank()) {
                    throw ErrorEventFactory.expected(ProcessOutputException.of(128 + 34, message));
                } else {
                    throw ErrorEventFactory.expected(
                            ProcessOutputException.withPrefix(message, ProcessOutputException.of(128 + 34, errorOut, errorErr)));
                }
            }
        }
    }

    /**
     * Last stage of detection when the probe replies were inconclusive: it tries more probes in a
     * fixed order and either sets a dialect or throws.
     */
    private void finishDetection(List<String> collect, List<String> errorCollect)
            throws ProcessOutputException, IOException {
        if (isInteractive()) {
            // Detect xonsh from its error output
            var xonshNixPermissionDeniedCheck1 =
                    errorCollect.stream().anyMatch(l -> l.contains("File \"/usr/bin/xonsh\"")) && errorCollect.stream().anyMatch(l -> l.contains("SyntaxError:"));
            var xonshNixPermissionDeniedCheck2 = errorCollect.stream()
                            .anyMatch(l -> l.contains("File \"<stdin>\", line 1"))
                    && errorCollect.stream().anyMatch(l -> l.contains("SyntaxError: ('code:  ',)"));
            if (xonshNixPermissionDeniedCheck2 || xonshNixPermissionDeniedCheck1) {
                detectedDialect = ShellDialects.XONSH;
                return;
            }
        }

        var errorOut = collectOutput(collect, endMarker);
        var errorErr = collectOutput(errorCollect, endMarker);
        // Any output at all from a non-interactive shell is enough to keep the initial dialect.
        if (!isInteractive() && Stream.of(errorOut, errorErr).anyMatch(s -> !s.isBlank())) {
            detectedDialect = initialDialect;
            return;
        }

        // Only output made of nothing but a byte order mark matches, since the list check compares
        // whole strings.
        if (Arrays.asList(errorOut, errorErr).contains("\uFEFF")) {
            throw ErrorEventFactory.expected(ProcessOutputException.of(128 + 34, "Unsupported legacy PowerShell version"));
        }

        // Drains both streams for 500 ms, writes the bare probe word and waits a second; any reply
        // from an unknown or non-interactive session marks it as allowing no interaction.
        if (!errorOut.isEmpty() || !errorErr.isEmpty()) {
            if (!shouldStop() && (initialDialect == null || !initialDialect.getDumbMode().supportsAnyPossibleInteraction())) {
                ProcessOutputReader.readAvailableUntil(charset, stdoutStream, System.currentTimeMillis() + 500);
                ProcessOutputReader.readAvailableUntil(charset, stderrStream, System.currentTimeMillis() + 500);
                writeLine("xpipetest");
                var stdout = ProcessOutputReader.readAvailableUntil(charset, stdoutStream, System.currentTimeMillis() + 1000);
                var stderr = ProcessOutputReader.readAvailableUntil(charset, stderrStream, System.currentTimeMillis() + 1000);
                var echoMode = !stdout.isEmpty() || !stderr.isEmpty();
                if (echoMode) {
                    detectedDialect = ShellDialects.DISABLED_INTERACTION;
                    return;
                }
            }
        }

        // Ask a possible fish shell to reply with its version
        if (isInteractive()) {
            // A shell that expands the variable answers for example "fish: 1.2"; split on ":" that
            // gives ["fish", " 1.2"], which passes, while the unexpanded " $FISH_VERSION" does
            // not.
            writeLine("echo \"fish: $FISH_VERSION\"");
        }
        try {
            // Closing stdin comes before the 5 second read; close failures are ignored.
            control.closeStdin();
        } catch (IOException ignored) {
        }
        var out = ProcessOutputReader.readAvailableUntil(charset, stdoutStream, getDeadline());
        var outClean = collectLines(out, endMarker);

        if (isInteractive()) {
            var firstLine = outClean.lines().filter((x) -> x.startsWith("fish:")).findAny();
            if (firstLine.isPresent()) {
                var split = firstLine.get().split(":");
                if (split.length == 2 && !split[1].isBlank() && !split[1].equals(" $FISH_VERSION")) {
                    detectedDialect = ShellDialects.FISH;
                    return;
                }
            }
        }

        // Treat a large initial output as a shell without interaction support
        if (!shouldStop() && errorOut.lines().count() > 5) {
            detectedDialect = ShellDialects.DISABLED_INTERACTION;
            return;
        }

        // Ignore the fish version reply
        var outFiltered = outClean.lines()
                .filter(line -> !line.contains("fish:"))
                .collect(Collectors.joining("\n"));

        // Read buffered error output
        var errorErrOut = ProcessOutputReader.readAvailableUntil(charset, stderrStream, getDeadline());
        var errorErrOutClean = collectLines(errorErrOut, endMarker);

        // Silence on every source, both collected lists and both late reads, is reported as a
        // timeout.
        if (errorOut.isBlank()
                && outFiltered.isBlank()
                && errorErr.isBlank()
                && errorErrOutClean.isBlank()) {
            var message = "Shell did not respond within timeout interval.";
            throw ErrorEventFactory.expected(ProcessOutputException.of(128 + 34, message));
        }

        // More than five lines in total fail only when the initial dialect supports interaction;
        // otherwise they mean no interaction.
        if (!shouldStop() && errorOut.lines().count() + outFiltered.lines().count() > 5) {
            if (initialDialect != null && initialDialect.getDumbMode().supportsAnyPossibleInteraction()) {
                var message = "Shell did not start up in time as we did not receive any response.";
                throw ProcessOutputException.withPrefix(
                        message,
                        ProcessOutputException.of(128 + 34, errorOut, outFiltered, errorErr, errorErrOutClean));
            } else {
                detectedDialect = ShellDialects.DISABLED_INTERACTION;
                return;
            }
        }

        // Every remaining case fails with all gathered output attached to the exception.
        var message = "Shell did not start up in time as we did not receive any response.";
        throw ProcessOutputException.withPrefix(
                message,
                ProcessOutputException.of(128 + 34, errorOut, outFiltered, errorErr, errorErrOutClean));
    }
}
