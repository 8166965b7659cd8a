/*
 * Drives NX-OS switches by wrapping each command in echo lines that carry random markers and
 * reading standard output until the end marker. Over the same span a background task collects
 * standard error into stderrOutput. Interface listing splits "show interface status" output, which
 * can hold several tables, and parses each table. A one-line "Syntax error" reply, or stderr text
 * with no standard output, kills the shell and raises an exception.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.ThreadHelper;
import io.miraria.ext.proc.util.FixedWidthTable;
import io.miraria.ext.proc.util.ProcessOutputReader;

import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class CiscoNxOsControl extends AbstractCliSwitch {

    /**
     * Stderr lines of the current command. It is cleared at the start of each runCommand and
     * guarded by its own lock, because the background reader appends to it.
     */
    private final StringBuilder stderrOutput = new StringBuilder();

    public CiscoNxOsControl(ShellControl control) {
        super(control);
    }


    @Override
    public void clearCounters(String name) {
        runConfigCommands(() -> {
            runCommand("clear counters interface " + name);
        }, "enable");
    }

    @Override
    public List<NswitchPort> getInterfaces() {
        var out = runCommand("show interface status");
        var list = new ArrayList<NswitchPort>();
        out = out.strip();

        // The output can contain several tables, each with its own header and separator lines
        AtomicInteger sep = new AtomicInteger();
        List<Integer> sepParts = new ArrayList<>();
        var outLines = out.lines().toList();
        for (var i = 0; i < outLines.size(); i++) {
            var outLine = outLines.get(i);

            if (!outLine.isEmpty() && outLine.chars().allMatch(value -> value == '-')) {
                sep.getAndIncrement();

                // From the third separator on, every second one underlines the header of a new table,
                // so the previous table ends before that header line
                if (sep.get() % 2 != 0 && sep.get() > 2) {
                    sepParts.add(i - 1);
                }
            }
        }
        // The output size serves as the end of the last table.
        sepParts.add(outLines.size());

        List<FixedWidthTable> tables = new ArrayList<>();
        int last = 0;
        // Each sepParts entry is the exclusive end of a table, and the next table starts one line
        // later. Example: "---", header, "---", row, "", "---", header, "---", row give sepParts
        // [4, 9]. The empty line at index 4 is skipped and dash lines are filtered, leaving a
        // header and a row for each of the two parts.
        for (var sepPart : sepParts) {
            var part = outLines.subList(last,sepPart)
                    .stream()
                    .filter(s -> !s.isEmpty() && !s.chars().allMatch(value -> value == '-'))
                    .collect(Collectors.joining("\n"));
            tables.add(FixedWidthTable.parse(part));
            last = sepPart + 1;
        }

        var allTables = tables.stream().map(FixedWidthTable::nullifyBlankValues).toList();
        for (var table : allTables) {
            for (var entry : table.getEntries()) {
                var name = entry.getValues().getFirst();
                var statusText = entry.getValues().get(1);
                var vlan = entry.getValues().get(2);
                var duplex = entry.getValues().get(3);
                var negotiation = entry.getValues().get(5);
                var type = entry.getValues().get(6);
                // A status of "--" becomes null, like a blank value.
                if ("--".equals(statusText)) {
                    statusText = null;
                }
                if ("auto".equals(negotiation)) {
                    negotiation = null;
                }
                var port = new NswitchPort(statusText, name, vlan, duplex, negotiation, type);
                list.add(port);
            }
        }
        return list;
    }

    @Override
    public String getVersion() {
        var vLines = runCommand("show ver").lines().toList();
        var vString = String.join("\n", vLines);
        if (vLines.isEmpty()) {
            return "Cisco ?";
        }

        // Example: a line "  NXOS: version 9.3(8)" gives "9.3(8)". The pattern needs a preceding
        // newline, so the first line can never match.
        var versionPattern = Pattern.compile("\n\\s*NXOS: version (\\S+)", Pattern.MULTILINE);
        var verMatcher = versionPattern.matcher(vString);
        var version = verMatcher.find() ? verMatcher.group(1) : null;
        if (version == null) {
            return "Cisco NX-OS";
        }

        // Example: "Hardware" followed by "  cisco X1 X2" yields "Cisco X1 X2, NX-OS 9.3(8)".
        var namePattern = Pattern.compile("Hardware\n\\s*cisco (\\S+) (\\S+)", Pattern.MULTILINE);
        var nameMatcher = namePattern.matcher(vString);
        var name = nameMatcher.find() ? nameMatcher.group(1) + " " + nameMatcher.group(2) : null;
        return (name != null ? "Cisco " + name + ", " : "Cisco ") + "NX-OS " + version;
    }

    @SneakyThrows
    @Override
    public String runCommand(String command) {
        var sc = this;
        // The run flag ends the background reader once this call finishes; the capturing flag lets
        // it read stderr only between the two markers.
        var run = new AtomicBoolean(true);
        var capturing = new AtomicBoolean(false);
        ByteArrayOutputStream pending = new ByteArrayOutputStream(8192);

        {
            var in = sc.control.getStderr();
            synchronized (sc.stderrOutput) {
                sc.stderrOutput.setLength(0);
            }

            // Each call starts a new reader task. The task ends when run is cleared, the shell
            // stops, stderr ends, or an exit UUID appears on stderr.
            ThreadHelper.runFailableAsync(() -> {
                while (control.isRunning(false) && run.get()) {
                    if (!capturing.get()) {
                        ThreadHelper.sleep(10);
                        continue;
                    }

                    // Polls every 10 ms instead of blocking on read, so a cleared run flag is
                    // noticed.
                    if (!in.bufferedAvailable() && in.available() == 0) {
                        ThreadHelper.sleep(10);
                        continue;
                    }

                    // Bytes are collected up to a newline and then decoded as one UTF-8 line, so
                    // multi-byte characters are not split.
                    var read = in.read();
                    if (read == -1) {
                        break;
                    }

                    pending.write(read);
                    if (read != '\n') {
                        continue;
                    }

                    String s = pending.toString(StandardCharsets.UTF_8).strip();
                    pending.reset();
                    if (control.getExitUuids().stream().anyMatch(uuid -> s.contains(uuid.toString()))) {
                        break;
                    }

                    // Lines mentioning gl_set_term_size are not kept, and nothing is appended once
                    // this call's run flag is cleared.
                    if (!s.contains("gl_set_term_size")) {
                        synchronized (sc.stderrOutput) {
                            if (run.get()) {
                                sc.stderrOutput.append(sc.stderrOutput.isEmpty() ? "" : "\n").append(s);
                            }
                        }
                    }
                }
            });
        }

        try {
            var start = UUID.randomUUID().toString();
            var end = UUID.randomUUID().toString();
            control.writeLine("term length 0");
            control.writeLine("echo " + start);
            control.writeLine(command);
            // The extra empty line after clear counters answers its confirmation prompt.
            if (command.startsWith("clear counters")) {
                control.writeLine("");
            }
            control.writeLine("echo " + end);
            control.writeLine("term length 24");
            var lines = new ArrayList<String>();
            while (true) {
                var line = ProcessOutputReader.readLine(control, buffer);
                // An exit UUID on standard output means the shell ended. After a one-second wait
                // the shell is killed, and the captured lines become the exception message.
                if (control.getExitUuids().stream().anyMatch(uuid -> line.contains(uuid.toString()))) {
                    ThreadHelper.sleep(1000);
                    control.kill();
                    throw ProcessOutputException.of(1, String.join("\n" ,lines));
                }

                if (!capturing.get() && line.contains(start)) {
                    capturing.set(true);
                    continue;
                }
                if (capturing.get() && line.contains(end)) {
                    // Capture is switched off before stderr is read, so the background reader
                    // stops reading stderr.
                    capturing.set(false);
                    var s = String.join("\n", lines).strip();
                    if (!lines.isEmpty()) {
                        TrackEvent.trace("cisco stdout:\n" + s);
                    }
                    String err;
                    synchronized (stderrOutput) {
                        err = stderrOutput.toString();
                    }
                    if (!err.isEmpty()) {
                        TrackEvent.trace("cisco stderr:\n" + err);
                    }
                    // Output is returned even when stderr has text; only these two cases are
                    // treated as failures.
                    if (!s.contains("\n") && s.contains("Syntax error")) {
                        control.kill();
                        throw ProcessOutputException.of(1, s);
                    }
                    if (lines.isEmpty() && !err.isEmpty()) {
                        control.kill();
                        throw ProcessOutputException.of(1, err);
                    }
                    return s;
                }

                if (capturing.get()) {
                    lines.add(line);
                }
            }
        } finally {
            // Clearing both flags on return or exception ends the reader task started for this
            // call.
            capturing.set(false);
            run.set(false);
        }
    }
}
