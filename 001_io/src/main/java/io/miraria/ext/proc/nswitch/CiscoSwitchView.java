/*
 * Drives a Cisco IOS switch over an interactive shell. Every command goes through execCommand,
 * which writes it between two random '!' marker lines, reads stdout line by line until the end
 * marker, returns the lines in between and throws when any of them starts with '%'. Port listing
 * tries 'show interface status' and, once that fails, caches a switch to 'show ip interface brief'
 * in the shell view. Commands that change the switch run through runInConfig, which checks and
 * caches privilege, enters the given modes in order and writes 'end' afterwards.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.proc.util.FixedWidthTable;

import lombok.SneakyThrows;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class CiscoSwitchView implements SwitchView {

    private final ShellControl shellControl;
    /**
     * Holds the bytes of one output line while execCommand reads it; every call on this view
     * reuses it, and a line longer than the buffer is handed on in pieces.
     */
    private final byte[] buffer;

    public CiscoSwitchView(ShellControl shellControl) {
        buffer = new byte[16834];
        this.shellControl = shellControl;
    }

    /**
     * Probes once per shell view whether configuration mode can be entered, by running 'conf t'
     * and caching the answer; a ProcessOutputException means no, and other failures propagate. The
     * probe passes 'conf t' rather than 'enable' as its first command, so runInConfig does not
     * call back into this method.
     */
    private void ensurePrivileged() throws Exception {
        var allowed = shellControl.view().getCachedPredicate("ciscoEnablePermissions", () -> {
            try {
                runInConfig(() -> {}, "conf t");
                return true;
            } catch (Exception outputException) {
                if (!(outputException instanceof ProcessOutputException)) {
                    throw outputException;
                }
                return false;
            }
        });
        // A cached false makes every later privileged call fail here without contacting the
        // switch.
        if (!allowed) {
            throw ErrorEventFactory.expected(ProcessOutputException.of(
                    1, "User is missing privileged permissions to run enable"));
        }
    }

    @Override
    public List<NswitchPortInfo> getPorts() {
        return listInterfaceStatus();
    }

    @SneakyThrows
    private List<NswitchPortInfo> listInterfaceStatus() {
        // Not every device supports this command, so fall back to the brief listing once it fails
        var supported = shellControl
                .view()
                .getCachedPredicate("supportsCiscoShowInterfaceStatus", () -> true);
        try {
            if (supported) {
                var vresult = execCommand("show interface status");
                var ventries = FixedWidthTable.parse(vresult).nullifyBlanks();
                var vports = new ArrayList<NswitchPortInfo>();

                // Columns read: 0 port, 1 custom name, 2 status, 3 VLAN, 5 speed, 6 duplex; column
                // 4 is not used.
                for (var row : ventries.getEntries()) {
                    var port = row.getValues().getFirst();
                    var customName = row.getValues().get(1);
                    var status = row.getValues().get(2);
                    var vlan = row.getValues().get(3);
                    var speed = row.getValues().get(5);
                    var duplex = row.getValues().get(6);

                    // Placeholder values are stored as null; for example, a row with speed 'auto'
                    // and duplex 'Not Present' yields null for both.
                    if ("Not Present".equals(duplex)) {
                        duplex = null;
                    }

                    if ("auto".equals(speed)) {
                        speed = null;
                    }

                    vports.add(new NswitchPortInfo(customName, port, status, vlan, speed, duplex));
                }
                return vports;
            } else {
                return listInterfaceBrief();
            }
        } catch (Exception e) {
            // Only command failures reported by the switch trigger the fallback, and it is cached
            // so that later calls skip the unsupported command.
            if (!(e instanceof ProcessOutputException)) {
                throw e;
            }
            shellControl.view().setCachedPredicate("supportsCiscoShowInterfaceStatus", false);
            return listInterfaceBrief();
        }
    }

    private List<NswitchPortInfo> listInterfaceBrief() {
        var result = execCommand("show ip interface brief");
        var table = FixedWidthTable.parse(result).nullifyBlanks();
        var ports = new ArrayList<NswitchPortInfo>();
        for (var row : table.getEntries()) {
            var port = row.getValues().getFirst();
            // VLAN interfaces such as 'Vlan1' are left out, matched case-insensitively; this table
            // supplies only the port and its status from column 4.
            if (port.toLowerCase().startsWith("vlan")) {
                continue;
            }

            var status = row.getValues().get(4);

            ports.add(new NswitchPortInfo(null, port, status, null, null, null));
        }
        return ports;
    }

    @Override
    public void enablePort(String port) {
        // Enters interface configuration for the port, then runs the command; the returned output
        // is discarded.
        runInConfigForOutput("no shutdown", "enable", "configure terminal", "interface " + port);
    }

    @Override
    public void disablePort(String port) {
        runInConfigForOutput("shutdown", "enable", "configure terminal", "interface " + port);
    }

    @Override
    public void resetPort(String port) {
        runInConfig(
                () -> {
                    // Shutting the interface down and bringing it back up within one configuration
                    // session restarts the port.
                    execCommand("shutdown");
                    execCommand("no shutdown");
                },
                "enable",
                "configure terminal",
                "interface " + port);
    }

    @Override
    public void clearCounters(String port) {
        // Only privileged mode is entered; execCommand sends the confirmation line for 'clear
        // counters'.
        runInConfig(() -> {
            execCommand("clear counters " + port);
        }, "enable");
    }

    @Override
    public String getPortStatus(String port) {
        return execCommand("show interface " + port);
    }

    @Override
    public void restart() {
        runInConfig(
                () -> {
                    // These lines are written directly rather than through execCommand, so no
                    // output is awaited; 'no' and an empty line follow immediately as replies to
                    // follow-up prompts.
                    shellControl.writeLine("reload");
                    shellControl.writeLine("no");
                    shellControl.writeLine("");
                },
                "enable");
    }

    /**
     * Builds a label from 'show ver'. For example, a first line 'Cisco IOS Software, Foo Software,
     * Version 15.2(4)E, RELEASE SOFTWARE (fc2)' gives 'Version 15.2(4)E', cut from two characters
     * after ', Version' up to ', RELEASE SOFTWARE'. A line 'Model number : ABC-24' then adds a
     * prefix, giving 'Cisco ABC-24, IOS Version 15.2(4)E'. Empty output or a missing marker gives
     * the plain fallback.
     */
    public String getVersion() {
        var result = execCommand("show ver");
        var lines = result.lines().toList();
        if (lines.isEmpty()) {
            return "Cisco IOS";
        }
        var main = lines.getFirst();
        main = main.replace("Cisco IOS Software, ", "");
        var start = main.indexOf(", Version");
        var end = main.indexOf(", RELEASE SOFTWARE");

        // Just some basic checks for unexpected content
        if (start == -1 || end == -1) {
            return "Cisco IOS";
        }

        var version = main.substring(start + 2, end);

        var modelFilter =
                (Predicate<String>) s -> s.startsWith("Model number") && s.contains(":") ? true : false;
        var model = lines.stream()
                .filter(modelFilter)
                .map(s -> s.split(":", 2)[1].strip())
                .findFirst()
                .orElse(null);
        var modelString = model != null ? "Cisco " + model + ", " : "";
        return modelString + "IOS " + version;
    }

    @SneakyThrows
    private void runInConfig(FailableRunnable<Exception> r, String... prepareAndFinishCommands) {
        if (prepareAndFinishCommands.length > 0 && prepareAndFinishCommands[0].equals("enable")) {
            ensurePrivileged();
        }
        try {
            for (String prepareAndFinishCommand : prepareAndFinishCommands) {
                execCommand(prepareAndFinishCommand);
            }
            r.run();
        } catch (ProcessOutputException e) {
            if (prepareAndFinishCommands.length > 0) {
                shellControl.writeLine("end");
            }
            throw e;
        }
        if (prepareAndFinishCommands.length > 0) {
            shellControl.writeLine("end");
        }
    }

    private String runInConfigForOutput(String command, String... prepareAndFinishCommands) {
        // The lambda cannot assign a local variable, so the output is passed out through this
        // holder.
        var out = new AtomicReference<String>();
        runInConfig(() -> {
            out.set(execCommand(command));
        }, prepareAndFinishCommands);
        return out.get();
    }

    @SneakyThrows
    public String execCommand(String command) {
        // Fresh random markers on each call keep output left over from an earlier command from
        // being mistaken for this command's boundaries.
        var start = UUID.randomUUID().toString();
        var end = UUID.randomUUID().toString();

        // Disable terminal pagination
        shellControl.writeLine("term length 0");

        // Delimit the command output by terminal echos
        shellControl.writeLine("!" + start);
        // Send the command to the switch
        shellControl.writeLine(command);
        // Confirm in case the user needs to do that
        if (command.startsWith("clear counters")) {
            shellControl.writeLine("");
        }
        shellControl.writeLine("!" + end);

        // Re-enable terminal pagination
        shellControl.writeLine("term length 24");

        var stage = 0;
        var lines = new ArrayList<String>();
        while (true) {
            int readCount = 0;
            var in = shellControl.getStdout();
            while (readCount < buffer.length) {
                // Read one byte at a time, but only when data is available
                int length = Math.min(in.available(), buffer.length - readCount);
                int read = in.read(buffer, readCount, length > 0 ? 1 : 0);
                // End of stream means the shell is gone; the lines collected so far become the
                // error message.
                if (read == -1) {
                    throw ProcessOutputException.of(1, String.join("\n", lines));
                }

                if (read > 0 && (buffer[readCount] == '\r' || buffer[readCount] == '\n')) {
                    // Read a well-formed line
                    if (buffer[readCount] == '\r') {
                        // Attempt to read a newline as well if possible
                        if (in.available() > 0) {
                            int b = in.read();
                            if (b == '\n') {
                                // Counting the '\r' keeps it in the decoded text, where strip()
                                // removes it; the '\n' is consumed and not stored.
                                readCount++;
                            }
                        }
                    }
                    break;
                }
                readCount += read;
            }

            var read = new String(buffer, 0, readCount, StandardCharsets.UTF_8).strip();

            // A line that holds one of the shell's exit UUIDs means the session has ended; the
            // shell is killed and the command fails with the output read so far.
            if (shellControl.getExitUuids().stream().anyMatch(uuid -> read.contains(uuid.toString()))) {
                // Wait a second before killing the shell
                ThreadHelper.sleep(1000);
                shellControl.kill();
                throw ProcessOutputException.of(1, String.join("\n", lines));
            }

            // Skip any output before the start marker
            if (stage == 0 && read.contains(start)) {
                stage = 1;
                continue;
            }

            // The first collected line is taken as the echoed command. If the next line starts
            // with the same text, it is dropped as well, and the remaining lines are joined and
            // stripped to form the result.
            if (stage != 0 && read.contains(end)) {
                var startCmd = lines.getFirst();
                var echoed = lines.size() > 1 && lines.get(1).startsWith(startCmd);
                var replace =
                        String.join("\n", lines.subList(echoed ? 2 : 1, lines.size()))
                                .strip();

                if (!lines.isEmpty()) {
                    TrackEvent.trace("cisco stdout:\n" + replace);
                }

                // Lines starting with '%' are treated as switch error messages and fail the call,
                // with the command as the first line of the message.
                var error = lines.stream()
                        .filter(s -> s.startsWith("%"))
                        .collect(Collectors.joining("\n"));
                if (!error.isEmpty()) {
                    throw ProcessOutputException.of(1, command + "\n" + error);
                }
                return replace;
            }

            if (stage != 0) {
                lines.add(read);
            }
        }
    }
}
