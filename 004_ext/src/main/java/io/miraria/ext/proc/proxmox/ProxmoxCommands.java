/*
 * Runs the host's qm, pct, pveversion and pvesh tools through a ShellControl and turns their text
 * or JSON output into values and store entries. Every command goes through proxmoxElevation, so it
 * is elevated only when the shell is not root. listVms and listContainers first check
 * isProxmoxHost, then parse the tabular listing into new DataStoreEntry refs with their persistent
 * state already set. listVms also reads each VM's config through getVncDisplay, which reads back
 * the option that setVncDisplay writes. All methods are static and keep no state between calls.
 */
package io.miraria.ext.proc.proxmox;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.miraria.app.ext.ContainerImageStore;
import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.PropertiesFormatsParser;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.core.JacksonMapper;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.IdentityValue;

import lombok.SneakyThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public final class ProxmoxCommands {

    /**
     * Wraps the elevated function in ifNotRoot, so a shell already running as root issues commands
     * unchanged and any other shell has them elevated.
     */
    public static ElevationFunction proxmoxElevation() {
        return ElevationFunction.ifNotRoot(
                ElevationFunction.elevated("proxmox"));
    }

    /**
     * Checks run from cheapest to costliest and the first match wins. A non-Linux OS, or a source
     * store that is a ContainerImageStore, rules the host out. After that it looks for a kernel
     * string containing -pve, then for both pct and qm as programs, then for both files under
     * /usr/sbin.
     */
    public static boolean isProxmoxHost(ShellControl cc) throws Exception {
        if (cc.getOsType() != OsType.LINUX) {
            return false;
        }

        // An absent source store maps to false, so only a shell whose source is a container image
        // is rejected here.
        var source = cc.getSourceStore().map(s -> s instanceof ContainerImageStore).orElse(false);
        if (source) {
            return false;
        }

        var out = cc.executeSimpleStringCommand("uname -a");
        if (out.contains("-pve")) {
            return true;
        }

        // Check if programs exist
        var pct = cc.view().findProgram("pct");
        if (pct.isPresent() && cc.view().findProgram("qm").isPresent()) {
            return true;
        }

        // Check if files exist
        if (cc.getShellDialect().createFileExistsCommand(cc, "/usr/sbin/pct").executeAndCheck()
                && cc.getShellDialect().createFileExistsCommand(cc, "/usr/sbin/qm").executeAndCheck()) {
            return true;
        }
        return false;
    }

    public static String queryVersion(ShellControl sc) throws Exception {
        var output = sc.command("pveversion").elevated(proxmoxElevation()).readStdoutIfPossible();
        // Keeps only the text before the first space of the output, and returns null rather than
        // throwing when stdout could not be read.
        return output.map(str -> str.split(" ")[0]).orElse(null);
    }

    /**
     * Runs the same guest-agent query as getVmIpAddress, but only for its side effect: execute
     * fails when the agent is unreachable. The error formatter appends a hint to the two known
     * agent messages and passes any other error text through unchanged.
     */
    @SneakyThrows
    public static void checkGuestAgent(ShellControl cc, int vmid) {
        cc.command(CommandBuilder.of()
                        .add("qm", "guest", "cmd", "" + vmid, "network-get-interfaces"))
                .elevated(proxmoxElevation())
                .withErrorFormatter(s -> {
                    if (s.contains("No QEMU guest agent configured")) {
                        return s + "\n\nSee https://pve.proxmox.com/wiki/Qemu-guest-agent for details";
                    }
                    if (s.contains("QEMU guest agent is not running")) {
                        return s + "\n\nIs the VM fully started up yet?";
                    }
                    return s;
                })
                .execute();
    }

    @SneakyThrows
    public static Optional<String> getVmIpAddress(ShellControl cc, int vmid) throws JsonProcessingException {
        var out = cc.command(CommandBuilder.of()
                        .add("qm", "guest", "cmd", "" + vmid, "network-get-interfaces"))
                .elevated(proxmoxElevation())
                .readStdoutOrThrow();
        // The agent reply is expected to be a JSON array of interface objects; any other shape
        // yields an empty result rather than an error.
        var tree = JacksonMapper.getDefault().readTree(out);
        if (!tree.isArray()) {
            return Optional.empty();
        }

        // Each interface is mapped to an Optional and the empty ones are dropped, so the result is
        // the address of the first qualifying interface in array order.
        return StreamSupport.stream(tree.spliterator(), false).<Optional<String>>map(jsonNode -> {
                    if (!jsonNode.isObject()) {
                        return Optional.empty();
                    }

                    var interfaceObj = (ObjectNode) jsonNode;
                    // Interfaces named lo are skipped; an interface without a name field is still
                    // considered.
                    if (interfaceObj.get("name") != null && "lo".equals(interfaceObj.get("name").asText())) {
                        return Optional.empty();
                    }

                    var ips = interfaceObj.get("ip-addresses");
                    if (ips == null) {
                        return Optional.empty();
                    }

                    // Takes the first entry whose ip-address-type is ipv4 and that has an
                    // ip-address field. Entries missing the type field compare as null and are
                    // filtered out.
                    var ip = StreamSupport.stream(ips.spliterator(), false)
                            .filter(entry -> "ipv4".equals(entry.get("ip-address-type") != null
                                    ? entry.get("ip-address-type").asText()
                                    : null))
                            .map(entry -> entry.get("ip-address"))
                            .filter(Objects::nonNull)
                            .findFirst()
                            .orElse(null);
                    if (ip != null && "127.0.0.1".equals(ip.asText())) {
                        return Optional.empty();
                    }

                    return Optional.ofNullable(ip).map(JsonNode::asText);
                }).flatMap(Optional::stream)
                .findFirst();
    }

    public static List<DataStoreEntryRef<ProxmoxVmStore>> listVms(
            DataStoreEntryRef<ProxmoxHypervisorStore> install, ShellControl cc) throws Exception {
        if (!isProxmoxHost(cc)) {
            return List.of();
        }

        try (CommandControl out = cc.command("qm list")
                .elevated(proxmoxElevation())
                .start()) {
            var stdout = out.readStdoutOrThrow();
            // The first line is the column header; each other line is trimmed and split on runs of
            // whitespace.
            return stdout.lines()
                    .skip(1)
                    .map(s -> s.strip().split("\\s+"))
                    .map(s -> {
                        // Columns are read from the right so that a name with spaces stays intact.
                        // For example, the tokens 100 web vm running 2048 32.00 1234 give pid
                        // 1234, disk 32.00, memory 2048, status running and id 100, and the name
                        // web vm comes from indices 1 up to but excluding 7 - 4 = 3.
                        var pid = s[s.length - 1];
                        var disk = s[s.length - 2];
                        var memory = s[s.length - 3];
                        var status = s[s.length - 4];
                        var id = s[0];
                        // The name may contain spaces, so it is everything between the id and the status
                        var nameStart = 1;
                        var nameEnd = s.length - 4;
                        var name = Arrays.stream(s, nameStart, nameEnd).collect(Collectors.joining(" "));
                        return new String[] {id, name, status, memory, disk, pid};
                    })
                    .map(s -> {
                        // parseInt throws on a non-numeric first column, which aborts the whole
                        // listing.
                        var vmid = Integer.parseInt(s[0]);
                        var name = s[1];
                        var vm = ProxmoxVmStore.builder()
                                .install(install)
                                .vmid(vmid)
                                .customIp(null)
                                .port(22)
                                .forwardX11(false)
                                .additionalOptions(null)
                                .name(name)
                                .identity(IdentityValue.ofBreakout(install.get()))
                                .build();
                        var entry = DataStoreEntry.createNew(name, vm);
                        // Reads this VM's config file once per listed VM, so the listing costs one
                        // extra elevated command per line.
                        var vncPort = getVncDisplay(cc, vmid);
                        // running is true only for the exact status text running, while the shown
                        // string is the capitalized status. vncDisplay stays null when no VNC
                        // option is configured.
                        var state = ((ProxmoxVmState) vm.getState())
                                .toBuilder()
                                .running("running".equals(s[2]))
                                .stateString(DataStoreFormatter.capitalize(s[2]))
                                .vncDisplay(vncPort.isPresent() ? vncPort.getAsInt() : null)
                                .build();
                        entry.setStorePersistentState(state);
                        // Using the vmid as order index keeps the entries in numeric id order.
                        entry.setOrderIndex(vmid);
                        return entry.ref();
                    })
                    .toList();
        }
    }

    @SneakyThrows
    public static String getVmStatus(ShellControl cc, int vmid) {
        var out = cc.command(CommandBuilder.of().add("qm", "status", "" + vmid))
                .elevated(proxmoxElevation())
                .readStdoutIfPossible();
        // An unreadable status yields null; otherwise the text after the first space is returned,
        // so a reply of status: running gives running.
        if (out.isEmpty()) {
            return null;
        }

        return out.get().split(" ", 2)[1];
    }

    public static boolean isClustered(ShellControl cc) throws Exception {
        // We might not have sufficient privileges
        var out = cc.command("pvesh get /cluster/status --output-format json")
                .elevated(proxmoxElevation())
                .readStdoutIfPossible();
        if (out.isEmpty()) {
            return false;
        }

        var tree = JacksonMapper.getDefault().readTree(out.get());
        if (!tree.isArray() || tree.size() == 0) {
            return true;
        }

        // Entries whose level is missing, not text, empty or c are skipped. The first entry with
        // any other level makes the result true, and false is returned only when every entry was
        // skipped.
        for (JsonNode jsonNode : tree) {
            var typeNode = jsonNode.get("level");
            if (typeNode == null || !typeNode.isTextual() || typeNode.asText().isEmpty()) {
                continue;
            }

            if (typeNode.asText().equals("c")) {
                continue;
            }

            return true;
        }

        return false;
    }

    @SneakyThrows
    public static OptionalInt getVncDisplay(ShellControl pc, int vmid) {
        // The config is read elevated, and a failed read is thrown through SneakyThrows rather
        // than reported as an empty result.
        var vmConfigFile = "/etc/pve/local/qemu-server/" + vmid + ".conf";
        var content = pc.getShellDialect()
                .getFileReadCommand(pc, vmConfigFile)
                .elevated(proxmoxElevation())
                .readStdoutOrThrow();
        // Parsed as key: value lines; only the args key is inspected.
        var map = PropertiesFormatsParser.parse(content, ":");
        var config = map.get("args");
        if (config == null) {
            return OptionalInt.empty();
        }

        // Matches a -vnc option whose host part is word characters only, so for -vnc localhost:5
        // the group is 5. A host containing dots does not match, and only the first match counts.
        var pattern = Pattern.compile("-vnc\\s+\\w+:(\\d+)");
        var regexMatcher = pattern.matcher(config);
        if (!regexMatcher.find()) {
            return OptionalInt.empty();
        }

        var found = regexMatcher.group(1);
        return OptionalInt.of(Integer.parseInt(found));
    }

    public static void setVncDisplay(ShellControl pc, int vmid, int vncDisplay) throws Exception {
        var vmConfigFile = "/etc/pve/local/qemu-server/" + vmid + ".conf";
        // Written in the same -vnc localhost:N form that getVncDisplay's pattern accepts, so a
        // later read returns vncDisplay.
        var vncConfig = "-vnc localhost:" + vncDisplay;

        var content = pc.getShellDialect()
                .getFileReadCommand(pc, vmConfigFile)
                .elevated(proxmoxElevation())
                .readStdoutOrThrow();
        var map = PropertiesFormatsParser.parse(content, ":");
        var config = map.get("args");
        // Without an args key, a new args line is appended to the stripped content. For content a:
        // b and vncDisplay 3 this gives a: b, a newline, args: -vnc localhost:3 and a trailing
        // newline.
        if (config == null) {
            content = content.strip() + "\nargs: " + vncConfig + "\n";
        } else {
            // Otherwise the option is appended to every line starting with args:, and any existing
            // -vnc option stays in place. The joined text always ends with a newline.
            content = content.lines()
                    .map(s -> {
                        if (s.startsWith("args:")) {
                            return s + " " + vncConfig;
                        }
                        return s;
                    })
                    .collect(Collectors.joining("\n")) + "\n";
        }

        // The write command is given the UTF-8 byte count, which matches the bytes written below
        // rather than the character count.
        var bytes = content.getBytes(StandardCharsets.UTF_8);
        try (var out = pc.getShellDialect()
                .createStreamFileWriteCommand(pc, vmConfigFile, bytes.length)
                .elevated(proxmoxElevation())
                .startExternalStdin()) {
            out.write(bytes);
        }
    }

    public static List<DataStoreEntryRef<ProxmoxContainerStore>> listContainers(
            DataStoreEntryRef<ProxmoxHypervisorStore> install, ShellControl cc) throws Exception {
        if (!isProxmoxHost(cc)) {
            return List.of();
        }

        try (CommandControl out = cc.command("pct list")
                .elevated(proxmoxElevation())
                .start()) {
            var stdout = out.readStdoutOrThrow();
            // Each line is split into at most four fields, so a name with spaces stays whole in
            // the last one.
            return stdout.lines()
                    .skip(1)
                    .map(s -> s.strip().split("\\s+", 4))
                    .map(s -> {
                        var vmid = Integer.parseInt(s[0]);
                        // A line with four fields, such as 101 running x ct1, takes its name from
                        // the fourth field. A line like 101 running ct1 gives three fields, and
                        // the name is the third.
                        var name = s.length == 4 ? s[3] : s[2];
                        // The shown state is capitalized, while running is tested against the raw
                        // lowercase status.
                        var state = DataStoreFormatter.capitalize(s[1]);
                        var vm = ProxmoxContainerStore.builder()
                                .install(install)
                                .vmid(vmid)
                                .name(name)
                                .identity(IdentityValue.ofBreakout(install.get()))
                                .build();
                        var entry = DataStoreEntry.createNew(name, vm);
                        var cState = ((ContainerStoreState) vm.getState())
                                .toBuilder()
                                .containerState(state)
                                .running("running".equals(s[1]))
                                .build();
                        entry.setStorePersistentState(cState);
                        entry.setOrderIndex(vmid);
                        return entry.ref();
                    })
                    .toList();
        }
    }
}
