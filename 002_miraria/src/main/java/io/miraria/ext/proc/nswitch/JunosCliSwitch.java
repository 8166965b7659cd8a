/*
 * Talks to a switch command-line shell through a ShellControl and turns its text output into port
 * lists and a system name. Each query goes through runCommand. runCommand brackets the command
 * with random comment markers, reads the session line by line into the shared buffer, and returns
 * only the text between the markers. listPorts and getSystemName then parse that text by fixed
 * column or line position. The buffer field is reused by every read.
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
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public final class JunosCliSwitch implements SwitchControl {

    private final ShellControl shellControl;
    private final byte[] buffer = new byte[16834];

    public JunosCliSwitch(ShellControl shellControl) {
        this.shellControl = shellControl;
    }

    /**
     * Sends a version query and checks only whether the output contains the given marker string.
     */
    public boolean isIosXe() {
        var ver = runCommand("show ver");
        return ver.contains("IOS-XE");
    }

    @Override
    public void onInput(String input) {

    }

    @Override
    public String getPrompt(String marker) {
        return "";
    }

    @Override
    public void restart() {

    }

    @Override
    public List<NswitchPort> listPorts() {
        // Columns are read by position from a fixed-width table: 0 to 3, then 5 and 6, with column
        // 4 skipped; blank cells become null.
        var r = runCommand("show interfaces terse");
        var list = new ArrayList<NswitchPort>();
        var stable = FixedWidthTable.parse(r).nullifyBlankValues();
        for (var row : stable.getEntries()) {
            var name = row.getValues().getFirst();
            var port = row.getValues().get(1);
            var status = row.getValues().get(2);
            var vlan = row.getValues().get(3);
            var speed = row.getValues().get(5);
            var type = row.getValues().get(6);
            // A type of Not Present and a speed of auto are stored as null, so only concrete
            // values reach the port state.
            if ("Not Present".equals(type)) {
                type = null;
            }
            if ("auto".equals(speed)) {
                speed = null;
            }

            // Following NswitchPort's field order, the second column goes into the custom-name
            // slot and the first column into the name slot.
            list.add(new NswitchPort(port, name, status, vlan, speed, type));
        }
        return list;
    }

    @Override
    public void onOpen(String output) {

    }

    @Override
    public void onClose(String output) {

    }

    @Override
    public void onError(String output) {

    }

    public String getSystemName() {
        var lines = runCommand("show version").lines().toList();
        // With fewer than five lines there is no model line or OS line, so the generic name is
        // returned.
        if (lines.isEmpty() || lines.size() < 5) {
            return "Junos OS";
        }

        // The model is read from the fourth line only; for example, Model: ab12-x yields AB12-X.
        Matcher modelMatcher = Pattern.compile("Model: ([^ ]+)").matcher(lines.get(3));
        var model = modelMatcher.find() ? modelMatcher.group(1).toUpperCase(Locale.ROOT) : null;
        if (model == null) {
            return "Junos OS";
        }

        Matcher osMatcher = Pattern.compile("JUNOS Base OS Software Suite \\[([^]]+)]").matcher(lines.get(4));
        var os = osMatcher.find() ? osMatcher.group(1) : null;
        // Without a version match on the fifth line, the name holds just the model.
        if (os == null) {
            return "Juniper " + model;
        }
        return "Juniper " + model + ", Junos OS " + os;
    }

    @Override
    @SneakyThrows
    public String runCommand(String command) {
        // Random comment markers delimit the command output within the interactive CLI stream
        var h = UUID.randomUUID().toString();
        var e = UUID.randomUUID().toString();
        // Paging is switched off so long output is not held at a more prompt, and the page length
        // is set back to 24 after the end marker.
        shellControl.writeLine("set cli screen-length 0");
        shellControl.writeLine("#" + h);
        shellControl.writeLine(command);
        shellControl.writeLine("#" + e);
        shellControl.writeLine("set cli screen-length 24");
        var started = false;
        var out = new ArrayList<String>();
        // Lines are read until the end marker; lines before the start marker, such as echoes of
        // the setup commands, are discarded.
        while (true) {
            var next = ProcessOutputReader.readLine(shellControl, buffer);
            // A line carrying one of the session's exit UUIDs means the shell ended; after a
            // one-second pause the session is killed and the output so far is thrown with exit
            // code 1.
            if (shellControl.getExitUuids().stream().anyMatch(uuid -> next.contains(uuid.toString()))) {
                ThreadHelper.sleep(1000);
                shellControl.kill();
                throw ProcessOutputException.of(1, String.join("\n", out));
            }

            if (!started && next.contains(h)) {
                started = true;
                continue;
            }

            if (started && next.contains(e)) {
                break;
            }

            if (started) {
                out.add(next);
            }
        }

        // The echoed prompt line ending in the command marks where output begins. For example, out
        // = [sw> show ver, Model: ab] gives start 0 and the result Model: ab. With no echo, start
        // stays 0, so the first line is still dropped.
        var start = IntStream.range(0, out.size())
                .filter(value -> out.get(value).contains("> "  + command))
                .findFirst()
                .orElse(0);
        var result = String.join("\n", out.subList(Math.min(start + 1, out.size()), out.size())).strip();

        if (!out.isEmpty()) {
            TrackEvent.trace("junos os stdout:\n" + result);
        }

        // Any line starting with % is taken as a CLI error: the session is killed and the command
        // plus those lines are thrown.
        var stripped = out.stream().filter(s -> s.startsWith("%")).collect(Collectors.joining("\n"));
        if (!stripped.isEmpty()) {
            shellControl.kill();
            throw ProcessOutputException.of(1, command + "\n" + stripped);
        }

        return result;
    }
}
