/*
 * Drives IOS switches by writing each command between two random marker lines and reading shell
 * output until the closing marker appears; the text in between is returned. Interface listing
 * parses the fixed-width "show interface status" table. The version string is built from the first
 * line and a model line of "show ver". A captured line starting with "%", or an exit marker of the
 * shell, kills the shell and raises a ProcessOutputException.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.ThreadHelper;
import io.miraria.ext.proc.util.FixedWidthTable;
import io.miraria.ext.proc.util.ProcessOutputReader;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class CiscoIosControl extends AbstractCliSwitch {

    public CiscoIosControl(ShellControl control) {
        super(control);
    }

    /**
     * Returns true when the "show ver" output contains "IOS-XE" anywhere.
     */
    public boolean isIosXe() {
        var out = runCommand("show ver");
        return out.contains("IOS-XE");
    }

    @Override
    public void clearCounters(String name) {
        runConfigCommands(() -> {
            runCommand("clear counters " + name);
        }, "enable");
    }

    @Override
    public List<NswitchPort> getInterfaces() {
        var out = runCommand("show interface status");
        var list = new ArrayList<NswitchPort>();
        var table = FixedWidthTable.parse(out).nullifyBlankValues();
        for (var entry : table.getEntries()) {
            var name = entry.getValues().getFirst();
            var statusText = entry.getValues().get(1);
            var vlan = entry.getValues().get(2);
            var duplex = entry.getValues().get(3);
            // Column 4 is not read.
            var negotiation = entry.getValues().get(5);
            var type = entry.getValues().get(6);
            if ("Not Present".equals(type)) {
                type = null;
            }
            if ("auto".equals(negotiation)) {
                negotiation = null;
            }
            var port = new NswitchPort(statusText, name, vlan, duplex, negotiation, type);
            list.add(port);
        }
        return list;
    }

    @Override
    public String getVersion() {
        // Example: a first line "... Version 15.2(4)E10, RELEASE" gives "15.2(4)E10", because the
        // match stops at a space or comma. With a line "Model number : X1" the result is "Cisco
        // X1, IOS 15.2(4)E10"; without it, "Cisco IOS 15.2(4)E10".
        var vLines = runCommand("show ver").lines().toList();
        if (vLines.isEmpty()) {
            return "Cisco IOS";
        }

        var firstLine = vLines.getFirst();
        var versionPattern = Pattern.compile("Version ([^ ,]+)");
        var verMatcher = versionPattern.matcher(firstLine);
        var version = verMatcher.find() ? verMatcher.group(1) : null;
        if (version == null) {
            return "Cisco IOS";
        }

        var modelPatterns = vLines.stream()
                .filter(vLine -> vLine.startsWith("Model number") && vLine.contains(":"))
                .map(vLine -> vLine.split(":", 2)[1].strip())
                .findFirst();
        var model = modelPatterns.orElse(null);
        return (model != null ? "Cisco " + model + ", " : "Cisco ") + "IOS " + version;
    }

    @SneakyThrows
    @Override
    public String runCommand(String command) {
        var start = UUID.randomUUID().toString();
        var end = UUID.randomUUID().toString();
        // Paging is turned off so long output comes through without pausing, and it is set back to
        // 24 lines after the end marker.
        control.writeLine("term length 0");
        control.writeLine("!" + start);
        control.writeLine(command);
        // clear counters asks for confirmation, which this empty line answers.
        if (command.startsWith("clear counters")) {
            control.writeLine("");
        }
        control.writeLine("!" + end);
        control.writeLine("term length 24");
        var capturing = false;
        var lines = new ArrayList<String>();
        while (true) {
            var line = ProcessOutputReader.readLine(control, buffer);
            // An exit UUID of the shell in the output means the shell itself ended. After a
            // one-second wait the shell is killed, and the lines captured so far become the
            // exception message.
            if (control.getExitUuids().stream().anyMatch(uuid -> line.contains(uuid.toString()))) {
                ThreadHelper.sleep(1000);
                control.kill();
                throw ProcessOutputException.of(1, String.join("\n" ,lines));
            }

            if (!capturing && line.contains(start)) {
                capturing = true;
                continue;
            }
            if (capturing && line.contains(end)) {
                var echo = lines.getFirst();
                // The first captured line is the echoed command and is dropped; a second line
                // starting with the same text is dropped too. Example: ["sw#show ver", "sw#show
                // ver", "A"] yields "A".
                var s = String.join("\n", lines.subList(lines.size() > 1 && lines.get(1).startsWith(echo) ? 2 : 1, lines.size())).strip();
                if (!lines.isEmpty()) {
                    TrackEvent.trace("cisco stdout:\n" + s);
                }
                // All captured lines are checked for a leading "%", including the echo line; any
                // match kills the shell and reports the command together with those lines.
                var error = lines.stream().filter(s1 -> s1.startsWith("%")).collect(Collectors.joining("\n"));
                if (!error.isEmpty()) {
                    control.kill();
                    throw ProcessOutputException.of(1, command + "\n" + error);
                }
                return s;
            }

            if (capturing) {
                lines.add(line);
            }
        }
    }
}
