/*
 * Works out which shell dialect is running behind a newly opened ShellControl by writing probe
 * commands to its stdin and sorting what comes back on stdout and stderr. detectDialect is the
 * main entry point. It alternates short reads of both streams and answers askpass requests inline.
 * It matches banners and the ways shells echo the probe, and runs follow-up queries for the
 * PowerShell and POSIX branches. It ends by setting resolvedDialect or by throwing a
 * ProcessOutputException built from the collected output. probeStderr then tests whether stderr
 * works on its own, is merged into stdout, or echoes input, and getTtyState combines those flags
 * with the resolved dialect; every read shares one buffer and the two pushback streams, so these
 * calls run one at a time on the same instance.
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
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.OsType;
import io.miraria.core.UuidHelper;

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
 * Holds the fixed inputs from the constructor plus the result and three flags that are filled in
 * while probing; one instance serves one control.
 */
public final class ShellDialectDetector {

    /**
     * Matches an askpass request: a 36-character id of letters, digits and hyphens in square
     * brackets, then the prompt text, with group 1 as the id and group 2 as the prompt.
     * handleAskpass uses find, so a request may follow other text, while isOutputLine uses matches
     * and only drops lines that are entirely a request.
     */
    private static final Pattern askpassPattern = Pattern.compile("\\[([a-zA-Z0-9-]{36})\\]\\s*(.*)");
    @Getter
    private final ShellControl control;

    @Getter
    private final Charset charset;

    /**
     * May be null; when set, a stdout line that holds marker but not this string is treated as a
     * failed opener command.
     */
    @Getter
    private final String secondaryMarker;

    /**
     * Cut-off for collected output: collectOutput and collectOutputText keep lines only up to the
     * first line containing it.
     */
    @Getter
    private final String marker;

    /**
     * Bounds the main detection loop, which stops as soon as countDown() returns false.
     */
    @Getter
    private final CountDown countDown;

    @Getter
    private final ShellDialect dialect;

    /**
     * Scratch buffer for every bounded read below; because it is shared, reads on this instance
     * must not overlap.
     */
    @Getter
    private final byte[] buffer = new byte[16384];

    @Getter
    private final PushbackInputStream stdoutStream;

    @Getter
    private final PushbackInputStream stderrStream;

    /**
     * Stays null until a detection branch assigns it; getTtyState dereferences it.
     */
    @Getter
    private ShellDialect resolvedDialect;

    /**
     * Set by probeStderr when the probe command itself shows up on stdout.
     */
    @Getter
    private boolean stderrEchoSeen;

    /**
     * Set when a stdout read during detection reports a prompt.
     */
    @Getter
    private boolean interactive;

    /**
     * Set by probeStderr when the probe word arrives on stdout instead of stderr.
     */
    @Getter
    private boolean stderrMerged;

    public ShellDialectDetector(
            ShellControl control,
            Charset charset,
            String secondaryMarker,
            String marker,
            CountDown countDown,
            ShellDialect dialect
    ) {
        this.control = control;
        this.charset = charset;
        this.secondaryMarker = secondaryMarker;
        this.marker = marker;
        this.countDown = countDown;
        // Pushback capacity equals the buffer length, so up to a full buffer of bytes can be
        // unread into either stream between reads.
        this.stdoutStream = new PushbackInputStream(control.getStdout(), buffer.length);
        this.stderrStream = new PushbackInputStream(control.getStderr(), buffer.length);
        this.dialect = dialect;
    }

    /**
     * Lines containing the probe token or the done echo command, and lines that are entirely an
     * askpass request, are probe traffic; everything else counts as real shell output in error
     * messages.
     */
    private static boolean isOutputLine(String l) {
        if (l.contains(" echo -NoEnumerate \"xpipetest\"")
                || l.contains("xpipetest")
                || l.contains(" echo xpipedone")) {
            return false;
        }

        var askpassMatcher = askpassPattern.matcher(l);
        if (askpassMatcher.matches()) {
            return false;
        }

        return true;
    }

    /**
     * Probe lines are filtered out first, then lines are kept only until the first one containing
     * marker, so nothing after the marker survives. Example: [a, probe-token line, b, M!, c] with
     * marker M gives a and b joined by a newline.
     */
    private static String collectOutput(List<String> lines, String marker) {
        return lines.stream()
                .filter(s -> isOutputLine(s))
                .takeWhile(s -> !s.contains(marker))
                .collect(Collectors.joining("\n"));
    }

    /**
     * Same as collectOutput but for one text block, which is stripped and split into lines first;
     * empty text yields an empty string.
     */
    private static String collectOutputText(String t, String marker) {
        return t.strip().lines()
                .filter(s -> isOutputLine(s))
                .takeWhile(s -> !s.contains(marker))
                .collect(Collectors.joining("\n"));
    }

    /**
     * Returns true when the line was part of an askpass exchange, so callers skip it. A line
     * already carrying the [askpass] token, such as an echo of a reply, is consumed without
     * writing anything. For an id that parses as a UUID with registered progress, the reply is
     * [askpass] plus the secret. It is [askpass] ? when there is no request, the secret is empty,
     * or the id is unknown. Ids that do not parse return false.
     */
    public static boolean handleAskpass(ShellControl control, String line) throws IOException {
        // Answers askpass requests that show up in the shell output
        if (line.contains("[askpass]")) {
            return true;
        }

        var m = askpassPattern.matcher(line);
        if (m.find()) {
            var idPart = m.group(1);
            var uuidOpt = UuidHelper.parse(idPart);
            if (uuidOpt.isPresent()) {
                var progressOpt = SecretManager.getProgress(uuidOpt.get());
                if (progressOpt.isPresent()) {
                    var promptPart = m.group(2).strip();
                    // Quotes are removed only when the prompt has exactly two quote characters and
                    // ends with one. Example: "Password:" becomes Password:, while a prompt with
                    // one or four quotes is passed on unchanged.
                    var trimmed =
                            promptPart.chars()
                                                    .filter(value -> value == '"')
                                                    .count()
                                            == 2
                                    && promptPart.endsWith("\"");
                    var promptString = trimmed ? promptPart.replaceAll("\"", "") : promptPart;
                    TrackEvent.withTrace("Received known askpass request id")
                            .tag("id", uuidOpt.get())
                            .tag("prompt", promptString)
                            .handle();
                    var request = progressOpt.get().process(promptString);
                    StringBuilder sb = new StringBuilder();
                    sb.append("[askpass]").append(" ");
                    if (request == null) {
                        sb.append("?");
                    } else {
                        var queryChars = request.getSecret();
                        // An empty secret is replaced by ?, so a reply always has text after the
                        // token.
                        var outputChars = queryChars.length == 0 ? new char[] {'?'} : queryChars;
                        sb.append(outputChars);
                    }
                    control.writeLine(sb.toString(), false);
                } else {
                    TrackEvent.withTrace("Received unknown askpass request id")
                            .tag("id", uuidOpt.get())
                            .handle();
                    control.writeLine("[askpass]" + " ?");
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Needs detectDialect to have set resolvedDialect, and reads flags that only probeStderr sets;
     * before probeStderr runs, both flags are false and the result is NONE. A merged stderr counts
     * as a pty when a prompt was seen, or when a dialect that can interact but does not echo input
     * by default still echoed the probe; a merged stderr without either gives MERGED_STDERR.
     */
    public final ShellTtyState getTtyState() {
        var echoInteractionWarned = resolvedDialect.getDumbMode().supportsAnyPossibleInteraction()
                && !this.resolvedDialect.doesEchoInputByDefault();
        // An echo of our input by a shell that does not echo by default points to a pty
        var ptyAllocated = echoInteractionWarned && isStderrEchoSeen();
        if (isStderrMerged() && (ptyAllocated || isInteractive())) {
            return ShellTtyState.PTY_ALLOCATED;
        }
        if (isStderrMerged()) {
            return ShellTtyState.MERGED_STDERR;
        }
        return ShellTtyState.NONE;
    }

    /**
     * Deadline for the longer follow-up reads: five seconds from now, or now itself while the
     * application shuts down for a non-local control, so those reads stop waiting at once.
     */
    private long getReadDeadline() {
        return System.currentTimeMillis() + (isShuttingDown() ? 0 : 5000);
    }

    /**
     * A null dialect counts as interactive, so detection with no expected dialect runs the full
     * probe.
     */
    private boolean supportsInteraction() {
        if (dialect == null || dialect.getDumbMode().supportsAnyPossibleInteraction()) {
            return true;
        }

        return false;
    }

    /**
     * The interactive probe echoes the token with a -NoEnumerate argument and then sends an empty
     * line; detectDialect sends it again after each answered askpass request.
     */
    private void sendProbe() throws IOException {
        // Dialects without interaction support only get a version command
        if (!supportsInteraction()) {
            control.writeLine("version");
            return;
        }

        control.writeLine(" echo -NoEnumerate \"xpipetest\"");
        control.writeLine("");
    }

    /**
     * True only for remote controls during application shutdown; it ends the main loop and zeroes
     * the follow-up read deadlines.
     */
    private boolean isShuttingDown() {
        return AppOperationMode.isInShutdown() && !control.isLocal();
    }

    /**
     * Sends the probe, then returns at once with the given dialect when that dialect cannot
     * interact. Otherwise it loops while the countdown allows, sorting each complete stdout line
     * and watching stderr for askpass requests and known messages. Each branch either sets
     * resolvedDialect and returns, or throws with the output collected so far. When the loop runs
     * out, a fish query and end of input are sent, and the remaining output decides the result.
     */
    @SneakyThrows
    public final void detectDialect() {
        this.sendProbe();

        if (!supportsInteraction()) {
            resolvedDialect = dialect;
            return;
        }

        List<String> stdoutLines = new ArrayList<>();
        List<String> stderrLines = new ArrayList<>();

        // tick picks the stream for each pass, ttyState counts complete stdout lines to cap the
        // loop, and the two flags remember a banner word until a menu line confirms it.
        var tick = 0;
        var ttyState = 0;
        boolean fmosDetectable = false;
        boolean pfSenseDetectable = false;
        installWait:
        while (countDown.countDown() && !isShuttingDown()) {
            tick++;
            // Alternate between reading stderr and stdout
            if ((tick % 2) != 0) {
                var stderrReadResult =
                        StreamReader.read(
                                buffer, StandardCharsets.US_ASCII, stderrStream, System.currentTimeMillis() + 10, true);
                if (!stderrReadResult.isComplete()) {
                    continue;
                }

                var line = stderrReadResult.getText();
                // After a request is answered, the probe is written again after a 10 ms pause and
                // this pass ends.
                if (handleAskpass(control, line)) {
                    ThreadHelper.sleep(10);
                    sendProbe();
                    continue;
                }

                stderrLines.add(line);

                if (!supportsInteraction()) {
                    resolvedDialect = dialect;
                    return;
                }

                if (line.isEmpty()) {
                    continue;
                }

                if (line.contains("The command you have entered is available in the IOS.sh.")) {
                    resolvedDialect = ShellDialects.CISCO;
                    return;
                }

                // On a Linux host, a device-login line on stderr opens the link it carries, taken
                // as everything from the first https onward.
                if (OsType.ofLocal() == OsType.LINUX && line.contains("To authenticate, visit:") && line.contains("https:")) {
                    var url = line.substring(line.indexOf("https")).strip();
                    Hyperlinks.open(url);
                }

                continue;
            }

            var stdoutReadResult =
                    StreamReader.read(
                            buffer, StandardCharsets.US_ASCII, stdoutStream, System.currentTimeMillis() + 10, false);
            // Wait for new input
            if (stdoutReadResult.isEnd() || !stdoutReadResult.isComplete()) {
                continue;
            }

            // More than 400 complete stdout lines without a decision are treated as a loop and
            // abort detection with all collected output.
            ttyState++;
            if (ttyState > 400) {
                var consoleOut = collectOutput(stdoutLines, marker);
                var stderr = collectOutput(stderrLines, marker);
                throw ProcessOutputException.withPrefix(
                        "Shell opener was stuck in loop",
                        ProcessOutputException.of(162L, consoleOut, stderr));
            }

            var raw = stdoutReadResult.getRaw();
            var line = stdoutReadResult.getText();
            if (handleAskpass(control, line)) {
                ThreadHelper.sleep(10);
                sendProbe();
                continue;
            }

            stdoutLines.add(line);

            // When the marker appears without the secondary marker, stderr is read for one more
            // second, then checked for two known messages before the failure is thrown.
            if (secondaryMarker != null && !raw.contains(secondaryMarker) && raw.contains(marker)) {
                var stdout = collectOutput(stdoutLines, marker);
                var stderr = collectOutput(stderrLines, marker);
                var stderrOut = collectOutputText(
                        StreamReader.read(charset, stderrStream, System.currentTimeMillis() + 1000), marker);

                if (stderr.contains("Nushell launched as a REPL, but STDIN is not a TTY")
                        || stderrOut.contains("Nushell launched as a REPL, but STDIN is not a TTY")) {
                    resolvedDialect = ShellDialects.NUSHELL;
                    return;
                }

                if (stdout.contains("This service allows sftp connections only")) {
                    resolvedDialect = ShellDialects.SFTP;
                    return;
                }

                var e = ProcessOutputException.withPrefix(
                        "Shell opener command was unsuccessful",
                        ProcessOutputException.of(162L, stdout, stderr, stderrOut));

                // All four sudo messages must appear together for the documentation link to be
                // attached; the exception is thrown either way.
                if (e.getOutput().contains("sudo: no password was provided")
                        && e.getOutput().contains("sudo: a password is required")
                        && e.getOutput().contains("sudo: unable to run")
                        && e.getOutput().contains("Permission denied")) {
                    ErrorEventFactory.preconfigure(
                            ErrorEventFactory.fromThrowable(e).documentationLink(DocumentationLink.NO_EXEC));
                }
                throw e;
            }

            if (!supportsInteraction()) {
                resolvedDialect = dialect;
                return;
            }

            if (line.contains("~ [#] No command specified, entering interactive mode by default")) {
                resolvedDialect = ShellDialects.OVH_BASTION;
                return;
            }

            if (line.contains("Command not found. Use 'help' to get a list of available commands")) {
                resolvedDialect = ShellDialects.HETZNER_BOX;
                return;
            }

            if (line.contains("The command prompt has been disabled by your administrator.")) {
                throw ErrorEventFactory.expected(
                        new ShellSpawnException("The command prompt has been disabled by your administrator."));
            }

            if (line.contains("Updating PowerShell...")) {
                countDown.pause();
            }

            // Keep on polling if we see output that could belong to an OPNsense shell
            if (line.contains("OPNsense")) {
                fmosDetectable = true;
                continue;
            }

            // Both flags stay set once raised, and each banner line skips every later check; when
            // both are set, the first check here wins on the menu line.
            if (fmosDetectable && line.contains("8) Shell")) {
                resolvedDialect = ShellDialects.OPNSENSE;
                return;
            }

            // Keep on polling if we see output that could belong to a pfSense shell
            if (line.contains("pfSense")) {
                pfSenseDetectable = true;
                continue;
            }

            if (pfSenseDetectable && line.contains("8) Shell")) {
                resolvedDialect = ShellDialects.PFSENSE;
                return;
            }

            if (line.contains("This script must be run from an interactive terminal and not through FastCGI")) {
                throw ProcessOutputException.of(
                        162L,
                        "pfSense user password MUST be changed.\n\nEither update the user password or log in as another user.\n");
            }

            if (line.contains("The command you have entered is available in the IOS.sh.")
                    || line.contains("Cisco IOS Software")) {
                resolvedDialect = ShellDialects.CISCO;
                return;
            }

            if (line.contains("MikroTik RouterOS")
                    || line.contains("echo: not enough permission")
                    || line.contains("bad command name echo")) {
                resolvedDialect = ShellDialects.MIKROTIK;
                return;
            }

            // A read ending in a prompt marks the session interactive, which getTtyState later
            // uses.
            if (stdoutReadResult.isPrompt()) {
                interactive = true;
            }

            // Send an empty line after a Windows banner
            if (line.contains("Microsoft Corporation")) {
                control.writeLine("\r");
            }

            if (raw.contains(" echo -NoEnumerate \"xpipetest\"".strip())
                    || raw.contains(" echo xpipedone".strip())) {
                // Our own probe commands are echoed back, wait for their output
                continue;
            }

            // The bare done token comes from the code-page command in the PowerShell branch, which
            // has already set resolvedDialect, so seeing it ends detection.
            if (raw.contains("xpipedone")) {
                return;
            }

            // Order matters: output that keeps the quotes is taken as CMD first, the next check
            // needs the argument gone, and the POSIX branch needs the quotes stripped. Example:
            // -NoEnumerate "token" maps to CMD, a bare token goes to the language-mode query, and
            // -NoEnumerate token goes to the POSIX queries.
            if (raw.contains("-NoEnumerate \"xpipetest\"")) {
                resolvedDialect = ShellDialects.CMD;
                return;
            }

            // The token printed without -NoEnumerate means the argument was taken as a parameter,
            // so the language mode is queried next.
            if (raw.contains("xpipetest")
                    // Ignore CMD output
                    && !raw.contains("-NoEnumerate")) {
                control.writeLine("$ExecutionContext.SessionState.LanguageMode\r");

                // Reads until the stream ends or a decision is made, skipping lines that match
                // none of the words, such as the echoed query. FullLanguage leads to a second
                // query for the edition, and its Core or Desktop answer picks the dialect.
                installCheck:
                while (true) {
                    var readResult =
                            StreamReader.read(
                                    buffer, StandardCharsets.US_ASCII, stdoutStream, getReadDeadline(), false);
                    if (readResult.isEnd()) {
                        var stderr = collectOutputText(
                                StreamReader.read(
                                        charset, stderrStream, getReadDeadline()),
                                marker);
                        var theOutput = ProcessOutputException.of(
                                162L, "Unable to determine powershell type", stderr);
                        throw theOutput;
                    }

                    if (readResult.getRaw().contains("ConstrainedLanguage")
                            || readResult.getRaw().contains("RestrictedLanguage")
                            || readResult.getRaw().contains("NoLanguage")) {
                        resolvedDialect = ShellDialects.CONSTRAINED_POWERSHELL;
                        return;
                    }

                    if (readResult.getRaw().contains("FullLanguage")) {
                        control.writeLine("$PSVersionTable.PSEdition\r");
                        continue installCheck;
                    }

                    if (readResult.getRaw().contains("Core")) {
                        resolvedDialect = ShellDialects.POWERSHELL_CORE;
                    } else if (readResult.getRaw().contains("Desktop")) {
                        resolvedDialect = ShellDialects.POWERSHELL;
                    } else {
                        continue installCheck;
                    }

                    // Without subshell support the edition result stands; otherwise the code-page
                    // command runs and the outer loop resumes until its done token arrives.
                    if (!control.canHaveSubshells()) {
                        return;
                    }

                    // Switch to the UTF-8 code page in a new PowerShell instance if needed
                    control.writeLine(
                            "if (65001 -ne [Console]::OutputEncoding.CodePage) {& \"$env:SystemRoot\\System32\\chcp.com\" 65001 | Out-Null;& \"$((Get-Process -Id $PID).Path)\" -NoProfile -NoExit -NoLogo -Command \" echo xpipedone\";exit} else { echo xpipedone}\r");
                    continue installWait;
                }
            }

            // Any other line keeps polling; only the quote-stripped echo leads to the POSIX
            // queries.
            if (!raw.contains("-NoEnumerate xpipetest")) {
                continue;
            }

            // Seems like we got a POSIX shell
            control.writeLine("unset HISTFILE");
            // Query the shell executable from /proc, falling back to ps
            control.writeLine(
                    " printf \"shell=\"; test -f \"/proc/$$/cmdline\" && (which xargs > /dev/null && which cut > /dev/null && which cat > /dev/null && cat \"/proc/$$/cmdline\" | xargs -0 | cut -d ' ' -f1) || ps -cp \"$$\" -o command=\"\" || echo sh");
            // Reads at most 100 lines, skipping the echo of the query itself; the shell= prefix
            // from printf marks the answer line.
            nixInstallCheck:
            for (int i = 0; i < 100; i++) {
                var readResult =
                        StreamReader.read(
                                buffer, StandardCharsets.US_ASCII, stdoutStream, getReadDeadline(), false);

                if (readResult.isEnd()) {
                    break;
                }

                if (readResult
                        .getRaw()
                        .contains(
                                " printf \"shell=\"; test -f \"/proc/$$/cmdline\" && (which xargs > /dev/null && which cut > /dev/null && which cat > /dev/null && cat \"/proc/$$/cmdline\" | xargs -0 | cut -d ' ' -f1) || ps -cp \"$$\" -o command=\"\" || echo sh")) {
                    continue nixInstallCheck;
                }

                if (readResult.getText().contains("syntax error (line 1 column 35)")) {
                    resolvedDialect = ShellDialects.MIKROTIK;
                    return;
                }

                // A complete line that is exactly shell= means every lookup printed nothing, so
                // plain sh is assumed.
                if (readResult.isComplete() && readResult.getRaw().equals("shell=")) {
                    // Assume that it's normal sh
                    resolvedDialect = ShellDialects.SH;
                    return;
                }

                if (readResult.getRaw().contains("shell=")) {
                    // rbash is checked before the scan, which matches executable names as
                    // substrings and takes the first dialect in ShellDialects.ALL that matches, so
                    // no shorter name contained in it can claim the line first.
                    if (readResult.getRaw().contains("rbash")) {
                        resolvedDialect = ShellDialects.RBASH;
                        return;
                    }

                    for (var ident : ShellDialects.ALL) {
                        if (readResult.getRaw().contains(ident.getExecutableName())) {
                            resolvedDialect = ident;
                            return;
                        }
                    }
                }
            }

            // Reached when the stream ends or 100 lines pass without a recognised answer.
            var stderr =
                    collectOutputText(StreamReader.read(charset, stderrStream, getReadDeadline()), marker);
            var theOutput =
                    ProcessOutputException.of(162L, "Unable to determine POSIX shell type", stderr);
            throw theOutput;
        }

        // Query the fish version to identify fish shells
        if (supportsInteraction()) {
            control.writeLine("echo \"fish: $FISH_VERSION\"");
        }

        // Send an EOF signal
        control.closeStdin();

        var stdout = collectOutput(stdoutLines, marker);
        var end = collectOutputText(StreamReader.read(charset, stdoutStream, getReadDeadline()), marker);

        if (supportsInteraction()) {
            var fmosLine = end.lines().filter(s -> s.startsWith("fish:")).findAny();
            // The fish line counts only when it splits into exactly two parts on colons and the
            // second part is neither blank nor the literal variable, which means the variable was
            // expanded. Example: fish: X with non-blank X gives FISH, while fish: $FISH_VERSION
            // left unexpanded does not.
            if (fmosLine.isPresent()
                    && fmosLine.get().split(":").length == 2
                    && !fmosLine.get().split(":")[1].isBlank()
                    && !fmosLine.get().split(":")[1].equals(" $FISH_VERSION")) {
                this.resolvedDialect = ShellDialects.FISH;
                return;
            }
        }

        if (end.contains("Number of failed attempts since last successful login:")) {
            this.resolvedDialect = ShellDialects.PALO_ALTO;
            return;
        }

        // Fish query lines are removed so that they do not count as a response in the blank check
        // below.
        end = end.lines().filter(s -> !s.contains("fish:")).collect(Collectors.joining("\n"));
        var stderr = collectOutput(stderrLines, marker);
        var stderrEnd = collectOutputText(StreamReader.read(charset, stderrStream, getReadDeadline()), marker);
        // All four sources blank means nothing at all came back from the shell.
        if (stdout.isBlank() && end.isBlank() && stderr.isBlank() && stderrEnd.isBlank()) {
            throw ProcessOutputException.of(
                    162L, "Shell did not respond within timeout interval.");
        }

        if (supportsInteraction()) {
            // Detect xonsh by its syntax errors on our probe commands
            var stderrXonsh = stderrEnd.lines().anyMatch(s -> s.contains("File \"/usr/bin/xonsh\"")) && stderrEnd.lines().anyMatch(s -> s.contains("SyntaxError:"));
            var stdinXonsh = stderrEnd.lines().anyMatch(s -> s.contains("File \"<stdin>\", line 1")) && stderrEnd.lines().anyMatch(s -> s.contains("SyntaxError: ('code:  ',)"));
            if (stdinXonsh || stderrXonsh) {
                resolvedDialect = ShellDialects.XONSH;
                return;
            }
        }

        var all = new String[] {stdout, end, stderr, stderrEnd};
        if (!supportsInteraction() && Arrays.stream(all).anyMatch(output -> !output.isBlank())) {
            resolvedDialect = dialect;
            return;
        }

        // An output that is exactly the byte-order mark character is reported as an unsupported
        // legacy version, not as a timeout.
        var BOM = "\uFEFF";
        if (Stream.of(stdout, end, stderr, stderrEnd).anyMatch(s -> s.equals(BOM))) {
            throw ProcessOutputException.of(162L, "Unsupported legacy PowerShell version");
        }

        // Any other result reports all four collected outputs under a startup-timeout prefix.
        var cause = ProcessOutputException.of(162L, all);
        var outcome = ProcessOutputException.withPrefix(
                "Shell did not start up in time as we did not receive any response.", cause);
        throw outcome;
    }

    /**
     * Writes an echo of the word stderr, built by the control's current dialect, and waits up to
     * the read deadline for that word on stderr. If stderr ends first, stdout is read for one more
     * second: the echoed command sets stderrEchoSeen, and the word itself sets stderrMerged and
     * ends the probe normally. Otherwise stdin is closed and an expected exception is thrown, with
     * the collected output or only the message when all output is blank.
     */
    public final void probeStderr() throws ProcessOutputException, IOException {
        // cmd keeps its leading space, and the stdout check below looks for this exact string.
        String cmd = " " + control.getShellDialect().getEchoCommand("stderr", true);
        control.writeLine(cmd);

        var deadline = getReadDeadline();
        var s = new ArrayList<String>();
        stderr:
        while (true) {
            var stderrReadResult = StreamReader.read(buffer, control.getCharset(), stderrStream, deadline, true);
            var read = stderrReadResult.getText();
            // Text from a read that hit the end is not kept, but it is still checked for the word.
            if (!stderrReadResult.isEnd()) {
                s.add(read);
            }

            if (read.contains("stderr")) {
                break;
            }

            if (stderrReadResult.isEnd()) {
                // sl aliases s, so stdout lines are appended after the stderr text already
                // collected and both end up in the error output.
                List<String> sl = s;
                // Stdout gets its own one-second deadline, separate from the stderr deadline that
                // has already passed.
                var stdoutDeadline = System.currentTimeMillis() + 1000;
                stdout:
                while (true) {
                    var res = StreamReader.read(buffer, control.getCharset(), stdoutStream, stdoutDeadline, false);
                    var stdoutLine = res.getText();
                    if (res.isEnd()) {
                        break;
                    }

                    if (stdoutLine.contains(cmd)) {
                        // Our command was echoed on stdout
                        stderrEchoSeen = true;
                        continue stdout;
                    }

                    if (res.isEnd()) {
                        continue;
                    }

                    if (stdoutLine.contains("stderr")) {
                        // stderr is merged into stdout
                        stderrMerged = true;
                        break stderr;
                    }

                    sl.add(stdoutLine);
                }

                control.closeStdin();
                var msg =
                        "Shell did not respond on stderr within timeout interval. Does it have an stderr allocated or did the connection time out?\n\nMiraRia requires the connection to provide a working stderr.";
                var stdoutOut = collectOutput(sl, marker);
                var stderrOut =
                        collectOutputText(
                                StreamReader.read(control.getCharset(), stderrStream, getReadDeadline()),
                                marker);
                if (stdoutOut.isBlank() && stderrOut.isBlank()) {
                    throw ErrorEventFactory.expected(
                            ProcessOutputException.of(162L, msg));
                }
                throw ErrorEventFactory.expected(
                        ProcessOutputException.withPrefix(
                                msg,
                                ProcessOutputException.of(
                                        162L, stdoutOut, stderrOut)));
            }
        }
    }
}
