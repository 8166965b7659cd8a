/*
 * Works out which shell dialect a freshly spawned shell speaks, and how its stderr is wired, by
 * writing probe commands to the shell's stdin and matching the replies. detectDialect writes an
 * echo probe, then reads stderr and stdout in turns, and picks a dialect from login banners, error
 * messages or the way the probe came back. PowerShell-like and POSIX-like shells get follow-up
 * probes, and the result is stored in the dialect field. detectStderr sets flags that getTtyState
 * combines with the stored dialect, so getTtyState needs both to have run first. All reads share
 * one buffer and two pushback streams over the control's stdout and stderr, and askpass prompts
 * met along the way are answered in place.
 */
package io.miraria.ext.proc.util;

import io.miraria.app.core.mode.OperationMode;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellSpawnException;
import io.miraria.app.process.ShellTtyState;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.Hyperlinks;
import io.miraria.app.util.SecretManager;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.OsType;
import io.miraria.core.UuidHelper;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.SneakyThrows;

@Getter
public final class ShellTypeDetector {

    /**
     * Matches an askpass request: a bracketed 36-character id made of letters, digits and dashes,
     * then optional spaces and the prompt text. Group 1 is the id and group 2 is the prompt.
     */
    private static final Pattern askpassRequestPattern = Pattern.compile("\\[([a-zA-Z0-9-]{36})\\]\\s*(.*)");

    private final ShellControl control;
    private final Charset charset;
    private final String prefixMarker;
    private final String endMarker;
    private final CountDown startupTimer;
    private final ShellDialect fallbackDialect;

    /**
     * A single scratch buffer that every ShellReader call reuses. Its length also sets how many
     * bytes each pushback stream can push back.
     */
    private final byte[] buffer;
    private final PushbackInputStream stdoutStream;
    private final PushbackInputStream stderrStream;
    /**
     * Stays unset until detectDialect recognises a shell. getTtyState dereferences it, so it must
     * not be called before a dialect is stored.
     */
    private ShellDialect dialect;

    /**
     * Set by detectStderr when the stderr echo command itself shows up again on stdout.
     */
    private boolean stderrEchoed;
    /**
     * Set when a stdout line read during dialect detection contained escape sequences.
     */
    private boolean interactiveLogin;
    /**
     * Set only when the stderr marker arrives on stdout instead of stderr.
     */
    private boolean stderrAvailable;

    public ShellTypeDetector(
            ShellControl control,
            Charset charset,
            String prefixMarker,
            String endMarker,
            CountDown startupTimer,
            ShellDialect fallbackDialect) {
        this.buffer = new byte[16384];
        this.control = control;
        this.charset = charset;
        this.prefixMarker = prefixMarker;
        this.endMarker = endMarker;
        this.startupTimer = startupTimer;
        // Both streams wrap the raw process streams once here, so every later read goes through
        // the same pushback layer.
        this.stdoutStream = new PushbackInputStream(control.getStdout(), buffer.length);
        this.stderrStream = new PushbackInputStream(control.getStderr(), buffer.length);
        this.fallbackDialect = fallbackDialect;
    }

    /**
     * Keeps a line for error reports unless it holds one of the probe markers or is a full askpass
     * request line. Probe echoes and prompts would otherwise clutter the collected output.
     */
    private static boolean isOutputLine(String r) {
        if (!r.contains(" echo -NoEnumerate \"xpipetest\"")
                && !r.contains("xpipetest")
                && !r.contains(" echo xpipedone")) {
            if (askpassRequestPattern.matcher(r).matches()) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Joins the kept lines with newlines and stops at the first line containing the end marker.
     * For example, ["a", "xpipetest", "b", "END", "c"] with end marker "END" gives "a\nb".
     */
    private static String collectListOutput(List<String> r, String endMarker) {
        return r.stream()
                .filter(ShellTypeDetector::isOutputLine)
                .takeWhile(s -> !s.contains(endMarker))
                .collect(Collectors.joining("\n"));
    }

    /**
     * Same filtering as collectListOutput, but for raw text that is first stripped and then split
     * into lines.
     */
    private static String collectTextOutput(String r, String endMarker) {
        return r.strip().lines()
                .filter(ShellTypeDetector::isOutputLine)
                .takeWhile(s -> !s.contains(endMarker))
                .collect(Collectors.joining("\n"));
    }

    /**
     * Returns true when the line is askpass traffic, so callers skip it as shell output. A line
     * carrying "[askpass]" is taken as an already-sent answer and ignored. A recognised request is
     * answered on the shell's stdin. If the id does not parse as a UUID, the method falls through
     * to false.
     */
    public static boolean handleAskpass(ShellControl control, String line) throws IOException {
        if (line.contains("[askpass]")) {
            return true;
        }

        var askpassMatcher = askpassRequestPattern.matcher(line);
        // Uses find rather than matches, so a request embedded after other text on the line is
        // still recognised.
        if (askpassMatcher.find()) {
            var uuid = UuidHelper.parse(askpassMatcher.group(1));
            if (uuid.isPresent()) {
                var progress = SecretManager.getProgress(uuid.get());
                if (progress.isPresent()) {
                    var strip = askpassMatcher.group(2).strip();
                    // A prompt with exactly two double quotes that ends in a quote is unquoted.
                    // For example, Enter "pw" becomes Enter pw, while a prompt with one or three
                    // quotes is kept as is.
                    var rawContent = strip.chars().filter(value -> {
                                        return value == '"';
                                    })
                                    .count()
                            == 2
                                    && strip.endsWith("\"");
                    var content = rawContent
                            ? strip.replaceAll("\"", "")
                            : strip;

                    TrackEvent.withTrace("Received known askpass request id")
                            .tag("id", uuid.get())
                            .tag("prompt", content)
                            .handle();

                    // The registered progress turns the prompt into a secret. A null result or an
                    // empty secret is answered with "?" so the waiting askpass helper still gets a
                    // reply.
                    var responseSecret = progress.get().process(content);
                    var response = new StringBuilder();
                    response.append("[askpass]").append(" ");
                    if (responseSecret == null) {
                        response.append("?");
                    } else {
                        var secret = responseSecret.getSecret();
                        if (secret.length == 0) {
                            response.append('?');
                        } else {
                            response.append(secret);
                        }
                    }
                    control.writeLine(response.toString(), false);
                } else {
                    TrackEvent.withTrace("Received unknown askpass request id")
                            .tag("id", uuid.get())
                            .handle();
                    // An id with no registered progress still gets a "?" reply, so the prompt does
                    // not block.
                    control.writeLine("[askpass]" + " " + "?");
                }

                return true;
            }
        }

        return false;
    }

    /**
     * A PTY is inferred when the dialect can interact, does not echo input by default, and the
     * stderr probe command was echoed back. Without the stderr flag the result is NONE. With it,
     * the result is MERGED_STDERR unless a PTY was inferred or escapes were seen at login. For
     * example, stderrAvailable=true, stderrEchoed=false and interactiveLogin=false gives
     * MERGED_STDERR.
     */
    public ShellTtyState getTtyState() {
        var ptyAllocated =
                dialect.getDumbMode().supportsAnyPossibleInteraction()
                        && !dialect.doesEchoInputByDefault()
                        && stderrEchoed;
        if (!stderrAvailable || (!ptyAllocated && !interactiveLogin)) {
            return stderrAvailable ? ShellTtyState.MERGED_STDERR : ShellTtyState.NONE;
        } else {
            return ShellTtyState.PTY_ALLOCATED;
        }
    }

    /**
     * Returns an absolute deadline: five seconds from now, or now itself while the application
     * shuts down and the shell is remote, so reads give up at once.
     */
    private long getReadTimeout() {
        return System.currentTimeMillis() + (isShuttingDownRemote() ? 0 : 5000);
    }

    private boolean supportsInteraction() {
        // A null fallback counts as interactive, so only an explicit non-interactive fallback
        // dialect short-circuits detection.
        return fallbackDialect == null || fallbackDialect.getDumbMode().supportsAnyPossibleInteraction();
    }

    private void writeTestCommand() throws IOException {
        // The leading space and the -NoEnumerate flag make each shell family echo the probe
        // differently. The empty line after it pushes out any pending prompt.
        control.writeLine(" echo -NoEnumerate \"xpipetest\"");
        control.writeLine("");
    }

    private boolean isShuttingDownRemote() {
        return OperationMode.isInShutdown() && !control.isLocal();
    }

    @SneakyThrows
    public void detectDialect() {
        writeTestCommand();
        var stdout = new ArrayList<String>();
        var stderr = new ArrayList<String>();
        var read = 0;
        var stdoutLines = 0;
        var nxosMiraRiaTestEchoed = false;
        var nextIsPfSense = false;
        while (true) {
            if (!startupTimer.countDown() || isShuttingDownRemote()) {
                break;
            }

            read++;
            // Odd passes read stderr and even passes read stdout, each with a 10 ms deadline, so
            // neither stream can starve the other.
            if (read % 2 != 0) {
                var result = ShellReader.readLine(
                        buffer, StandardCharsets.US_ASCII, stderrStream, System.currentTimeMillis() + 10, true);
                if (result.getHasSeenNewLine()) {
                    var line = result.getCleanedContent();
                    // After answering an askpass prompt on stderr, the test command is sent again
                    // after a short pause, so a probe reply still follows the prompt.
                    if (handleAskpass(control, line)) {
                        ThreadHelper.sleep(10);
                        writeTestCommand();
                    } else {
                        stderr.add(line);

                        // With a non-interactive fallback, any complete stderr line that is not
                        // askpass traffic is enough to settle on the fallback dialect.
                        if (!supportsInteraction()) {
                            this.dialect = fallbackDialect;
                            return;
                        }

                        if (!line.isEmpty()) {
                            if (line.contains("The command you have entered is available in the IOS.sh.")) {
                                this.dialect = ShellDialects.CISCO;
                                return;
                            }

                            // On a local Linux host, a device-login line has everything from its
                            // first "https" onward opened as a link.
                            if (OsType.getLocal() == OsType.LINUX
                                    && line.contains("To authenticate, visit:")
                                    && line.contains("https:")) {
                                Hyperlinks.open(line.substring(line.indexOf("https"))
                                        .strip());
                            }
                        }
                    }
                }
                continue;
            }

            var result = ShellReader.readLine(
                    buffer, StandardCharsets.US_ASCII, stdoutStream, System.currentTimeMillis() + 10, false);
            if (result.isEmpty()) {
                continue;
            }

            if (!result.getHasSeenNewLine()) {
                continue;
            }

            // More than 400 complete stdout lines without a decision is treated as a shell stuck
            // in a loop, and the output so far goes into the exception.
            if (++stdoutLines > 400) {
                var stdoutCollected = collectListOutput(stdout, endMarker);
                var stderrCollected = collectListOutput(stderr, endMarker);
                throw ProcessOutputException.withPrefix(
                        "Shell opener was stuck in loop", ProcessOutputException.of(162, stdoutCollected, stderrCollected));
            }

            var line = result.getContent();
            var clean = result.getCleanedContent();
            if (handleAskpass(control, clean)) {
                ThreadHelper.sleep(10);
                writeTestCommand();
                continue;
            }

            stdout.add(clean);

            // The end marker arriving without the prefix marker means the opener command finished
            // instead of starting a shell. Stderr gets one more second to drain before the output
            // is checked for a nushell refusal or raised as an error.
            if (prefixMarker != null && !line.contains(prefixMarker) && line.contains(endMarker)) {
                var stdoutCollected = collectListOutput(stdout, endMarker);
                var stderrCollected = collectListOutput(stderr, endMarker);
                var stderrRead = ShellReader.readAvailable(charset, stderrStream, System.currentTimeMillis() + 1000);
                var stderrCollectedRest = collectTextOutput(stderrRead, endMarker);

                // Check for nushell prompt
                if (stderrCollected.contains("Nushell launched as a REPL, but STDIN is not a TTY")
                        || stderrCollectedRest.contains("Nushell launched as a REPL, but STDIN is not a TTY")) {
                    this.dialect = ShellDialects.NUSHELL;
                    return;
                }

                var ex = ProcessOutputException.withPrefix(
                        "Shell opener command was unsuccessful",
                        ProcessOutputException.of(162, stdoutCollected, stderrCollected, stderrCollectedRest));
                // Only output holding all four sudo and permission messages is tagged with the
                // no-exec documentation link before being thrown.
                if (ex.getOutput().contains("sudo: no password was provided")
                        && ex.getOutput().contains("sudo: a password is required")
                        && ex.getOutput().contains("sudo: unable to run")
                        && ex.getOutput().contains("Permission denied")) {
                    ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex)
                            .documentationLink(DocumentationLink.NO_EXEC));
                }
                throw ex;
            }

            // On stdout, a non-interactive fallback is likewise chosen on the first complete line
            // that passes the askpass and end-marker checks.
            if (!supportsInteraction()) {
                this.dialect = fallbackDialect;
                return;
            }

            if (clean.contains("~ [#] No command specified, entering interactive mode by default")) {
                this.dialect = ShellDialects.OVH_BASTION;
                return;
            }

            if (clean.contains("Command not found. Use 'help' to get a list of available commands")) {
                this.dialect = ShellDialects.HETZNER_BOX;
                return;
            }

            if (clean.contains("The command prompt has been disabled by your administrator.")) {
                throw ErrorEventFactory.expected(
                        new ShellSpawnException("The command prompt has been disabled by your administrator."));
            }

            if (clean.contains("Updating PowerShell...")) {
                // Pausing the startup timer keeps a shell self-update from using up the detection
                // time.
                startupTimer.pause();
            }

            // These banners only mark the next menu line as meaningful. The dialect is chosen once
            // a later line offers the "8) Shell" entry.
            if (clean.contains("OPNsense")) {
                nxosMiraRiaTestEchoed = true;
                continue;
            }
            if (nxosMiraRiaTestEchoed && clean.contains("8) Shell")) {
                this.dialect = ShellDialects.OPNSENSE;
                return;
            }
            if (clean.contains("pfSense")) {
                nextIsPfSense = true;
                continue;
            }
            if (nextIsPfSense && clean.contains("8) Shell")) {
                this.dialect = ShellDialects.PFSENSE;
                return;
            }

            if (clean.contains("This script must be run from an interactive terminal and not through FastCGI")) {
                throw ProcessOutputException.of(
                        162,
                        """
                        pfSense user password MUST be changed.

                        Either update the user password or log in as another user.
                        """);
            }

            if (clean.contains("The command you have entered is available in the IOS.sh.")) {
                this.dialect = ShellDialects.CISCO;
                return;
            }

            if (clean.contains("Cisco IOS Software")) {
                this.dialect = ShellDialects.CISCO;
                return;
            }

            if (clean.contains("MikroTik RouterOS")) {
                this.dialect = ShellDialects.MIKROTIK;
                return;
            }

            if (clean.contains("echo: not enough permission")) {
                this.dialect = ShellDialects.MIKROTIK;
                return;
            }

            if (clean.contains("bad command name echo")) {
                this.dialect = ShellDialects.MIKROTIK;
                return;
            }

            if (result.getContainsEscapes()) {
                interactiveLogin = true;
            }

            if (clean.contains("Microsoft Corporation")) {
                control.writeLine("\r");
            }

            // The stripped probe strings match lines that merely echo the written command back, so
            // these are skipped rather than read as replies.
            if (line.contains(" echo -NoEnumerate \"xpipetest\"".strip())
                    || line.contains(" echo xpipedone".strip())) {
                continue;
            }

            // The done marker is only written by the UTF-8 switch further below, so reaching it
            // means the PowerShell dialect stored there is final.
            if (line.contains("xpipedone")) {
                return;
            }

            // A shell that prints the flag and the quotes verbatim, as cmd's echo does, is taken
            // as CMD.
            if (line.contains("-NoEnumerate \"xpipetest\"")) {
                this.dialect = ShellDialects.CMD;
                return;
            }

            // The marker without the flag means the shell consumed -NoEnumerate as a parameter.
            // The language mode is queried first, and then the edition for full-language sessions.
            if (line.contains("xpipetest") && !line.contains("-NoEnumerate")) {
                // We have a PowerShell instance here
                control.writeLine("$ExecutionContext.SessionState.LanguageMode\r");
                while (true) {
                    var nextLine = ShellReader.readLine(
                            buffer, StandardCharsets.US_ASCII, stdoutStream, getReadTimeout(), false);
                    // An empty read means the deadline passed with no answer, so the stderr that
                    // is left goes into the error.
                    if (nextLine.isEmpty()) {
                        var stderrRest = collectTextOutput(
                                ShellReader.readAvailable(charset, stderrStream, getReadTimeout()), endMarker);
                        throw ProcessOutputException.of(162, "Unable to determine powershell type", stderrRest);
                    }

                    if (nextLine.getContent().contains("ConstrainedLanguage")
                            || nextLine.getContent().contains("RestrictedLanguage")
                            || nextLine.getContent().contains("NoLanguage")) {
                        this.dialect = ShellDialects.CONSTRAINED_POWERSHELL;
                        return;
                    } else if (nextLine.getContent().contains("FullLanguage")) {
                        control.writeLine("$PSVersionTable.PSEdition\r");
                        continue;
                    } else if (nextLine.getContent().contains("Core")) {
                        this.dialect = ShellDialects.POWERSHELL_CORE;
                    } else if (nextLine.getContent().contains("Desktop")) {
                        this.dialect = ShellDialects.POWERSHELL;
                    } else {
                        // Lines that match none of the modes or editions, such as echoes of the
                        // query, are skipped until a known answer or the timeout.
                        continue;
                    }

                    // When subshells are possible, the session is switched to code page 65001 by
                    // restarting the same executable if needed. Breaking out resumes the outer
                    // loop, which then waits for the done marker.
                    if (control.canHaveSubshells()) {
                        // Switch to a UTF-8 encoded powershell
                        control.writeLine(
                                "if (65001 -ne [Console]::OutputEncoding.CodePage) {& \"$env:SystemRoot\\System32\\chcp.com\" 65001 | Out-Null;& \"$((Get-Process -Id $PID).Path)\" -NoProfile -NoExit -NoLogo -Command \" echo xpipedone\";exit} else { echo xpipedone}\r");
                        break;
                    } else {
                        return;
                    }
                }
                continue;
            }

            // The flag printed but the quotes removed points to a POSIX echo. History is turned
            // off and the shell's executable name is printed after "shell=", falling back to ps
            // and then to the literal sh.
            if (line.contains("-NoEnumerate xpipetest")) {
                control.writeLine("unset HISTFILE");
                control.writeLine(" printf \"shell=\"; test -f \"/proc/$$/cmdline\" && (which xargs > /dev/null && which cut > /dev/null && which cat > /dev/null && cat \"/proc/$$/cmdline\" | xargs -0 | cut -d ' ' -f1) || ps -cp \"$$\" -o command=\"\" || echo sh");
                // Reads at most 100 replies, and a timed-out read ends the search early. Either
                // way the method then throws, unless a dialect was returned.
                for (var tries = 0; tries < 100; tries++) {
                    var nextLine = ShellReader.readLine(
                            buffer, StandardCharsets.US_ASCII, stdoutStream, getReadTimeout(), false);
                    if (nextLine.isEmpty()) {
                        break;
                    }

                    if (nextLine.getContent()
                            .contains(" printf \"shell=\"; test -f \"/proc/$$/cmdline\" && (which xargs > /dev/null && which cut > /dev/null && which cat > /dev/null && cat \"/proc/$$/cmdline\" | xargs -0 | cut -d ' ' -f1) || ps -cp \"$$\" -o command=\"\" || echo sh")) {
                        continue;
                    }

                    if (nextLine.getCleanedContent().contains("syntax error (line 1 column 35)")) {
                        this.dialect = ShellDialects.MIKROTIK;
                        return;
                    }

                    // A bare "shell=" line means the name printed nothing on that line, and SH is
                    // assumed.
                    if (nextLine.getHasSeenNewLine() && nextLine.getContent().equals("shell=")) {
                        this.dialect = ShellDialects.SH;
                        return;
                    }

                    if (!nextLine.getContent().contains("shell=")) {
                        continue;
                    }

                    if (nextLine.getContent().contains("rbash")) {
                        this.dialect = ShellDialects.RBASH;
                        return;
                    }

                    // The first dialect in ShellDialects.ALL order whose executable name appears
                    // in the line wins, so list order decides overlapping names.
                    for (ShellDialect r : ShellDialects.ALL) {
                        if (nextLine.getContent().contains(r.getExecutableName())) {
                            this.dialect = r;
                            return;
                        }
                    }
                }

                var stderrRest = ShellTypeDetector.collectTextOutput(
                        ShellReader.readAvailable(charset, stderrStream, getReadTimeout()), endMarker);
                throw ProcessOutputException.of(
                        162, "Unable to determine POSIX shell type", stderrRest);
            }
        }

        // Once the loop times out, a final probe prints the fish version variable. Stdin is then
        // closed, and the remaining output is drained with the read deadline.
        if (supportsInteraction()) {
            control.writeLine("echo \"fish: $FISH_VERSION\"");
        }
        control.closeStdin();
        var stdoutCollected = collectListOutput(stdout, endMarker);
        var stdoutRead = collectTextOutput(
                ShellReader.readAvailable(charset, stdoutStream, getReadTimeout()), endMarker);

        if (supportsInteraction()) {
            var fishLine = stdoutRead.lines()
                    .filter(s -> s.startsWith("fish:"))
                    .findAny();
            if (fishLine.isPresent()) {
                var split = fishLine.get().split(":");
                // A real version such as "fish: 3.6.0" splits into ["fish", " 3.6.0"] and is
                // accepted. A blank expansion, or the literal unexpanded variable, is rejected.
                if (split.length == 2 && !split[1].isBlank() && !split[1].equals(" $FISH_VERSION")) {
                    this.dialect = ShellDialects.FISH;
                    return;
                }
            }
        }

        if (stdoutRead.contains("Number of failed attempts since last successful login:")) {
            this.dialect = ShellDialects.PALO_ALTO;
            return;
        }

        // The fish probe line is dropped, so it cannot make the remaining checks see output.
        stdoutRead = stdoutRead.lines()
                .filter(s -> !s.contains("fish:"))
                .collect(Collectors.joining("\n"));
        var stderrCollected = collectListOutput(stderr, endMarker);
        var stderrRead = collectTextOutput(
                ShellReader.readAvailable(charset, stderrStream, getReadTimeout()), endMarker);

        // All four collected outputs blank means the shell sent nothing at all during the whole
        // startup window.
        if (stdoutCollected.isBlank()
                && stdoutRead.isBlank()
                && stderrCollected.isBlank()
                && stderrRead.isBlank()) {
            throw ProcessOutputException.of(162, "Shell did not respond within timeout interval.");
        }

        if (supportsInteraction()) {
            var xonshInvalidSyntax = stderrRead.lines().anyMatch(s -> s.contains("File \"/usr/bin/xonsh\""))
                    && stderrRead.lines().anyMatch(s -> s.contains("SyntaxError:"));
            var stdinInvalidSyntax = stderrRead.lines().anyMatch(s -> s.contains("File \"<stdin>\", line 1"))
                    && stderrRead.lines().anyMatch(s -> s.contains("SyntaxError: ('code:  ',)"));
            if (stdinInvalidSyntax || xonshInvalidSyntax) {
                this.dialect = ShellDialects.XONSH;
                return;
            }
        }

        // A non-interactive fallback is used when the shell produced any output at all.
        if (!supportsInteraction()
                && Stream.of(stdoutCollected, stdoutRead, stderrCollected, stderrRead)
                        .anyMatch(s -> !s.isBlank())) {
            this.dialect = fallbackDialect;
            return;
        }

        // Output that is only a byte order mark is rejected as an unsupported legacy PowerShell.
        if (Stream.of(stdoutCollected, stdoutRead, stderrCollected, stderrRead)
                .anyMatch(s -> s.equals("\ufeff"))) {
            throw ProcessOutputException.of(162, "Unsupported legacy PowerShell version");
        }

        throw ProcessOutputException.withParagraph(
                "Shell did not start up in time as we did not receive any response.",
                ProcessOutputException.of(162, stdoutCollected, stdoutRead, stderrCollected, stderrRead));
    }

    /**
     * Writes the word stderr through the current dialect's stderr echo and waits for it on stderr
     * first. Returning there leaves both flags false. Otherwise stdout is checked for up to one
     * more second, and the flags are set from what shows up there. If the marker never appears,
     * stdin is closed and the method throws with whatever stderr was collected.
     */
    public void detectStderr() throws ProcessOutputException, IOException {
        var command = " " + control.getShellDialect().getEchoCommand("stderr", true);
        control.writeLine(command);

        // One deadline covers the whole stderr loop, so a steady trickle of other lines cannot
        // extend the wait.
        var timeout = getReadTimeout();
        var stderrContent = new ArrayList<String>();
        while (true) {
            var line =
                    ShellReader.readLine(buffer, control.getCharset(), stderrStream, timeout, true);
            var lineString = line.getCleanedContent();
            if (!line.isEmpty()) {
                stderrContent.add(lineString);
            }

            // This runs before the empty check, and an empty read yields text without the marker,
            // so the loop only ends on the marker or on an empty read.
            if (lineString.contains("stderr")) {
                return;
            }

            if (line.isEmpty()) {
                break;
            }
        }

        // Stdout gets its own fixed one-second window, separate from the stderr deadline.
        var stdoutTimeout = System.currentTimeMillis() + 1000;
        while (true) {
            var line = ShellReader.readLine(
                    buffer, control.getCharset(), stdoutStream, stdoutTimeout, false);
            if (line.isEmpty()) {
                break;
            }

            var content = line.getCleanedContent();
            // The echoed command contains the marker word too, so it has to be recognised here,
            // before the marker check would end the search.
            if (content.contains(command)) {
                stderrEchoed = true;
                continue;
            }

            if (line.isEmpty()) {
                continue;
            }

            if (content.contains("stderr")) {
                stderrAvailable = true;
                return;
            }

            stderrContent.add(content);
        }

        control.closeStdin();

        var msg =
                "Shell did not respond on stderr within timeout interval. Does it have an stderr allocated or did the connection time out?\n\nMiraRia requires the connection to provide a working stderr.";
        var stderrCollected = collectListOutput(stderrContent, endMarker);
        var stderrRest =
                collectTextOutput(ShellReader.readAvailable(control.getCharset(), stderrStream, getReadTimeout()), endMarker);
        // With no stderr text at all, only the plain message is thrown. Otherwise the collected
        // lines are attached below it.
        if (stderrCollected.isBlank() && stderrRest.isBlank()) {
            throw ErrorEventFactory.expected(ProcessOutputException.of(162, msg));
        }

        throw ErrorEventFactory.expected(
                ProcessOutputException.withParagraph(
                        msg, ProcessOutputException.of(162, stderrCollected, stderrRest)));
    }
}
