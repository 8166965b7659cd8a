/*
 * Runs Proxmox command-line tools (pveversion, qm, pct, pvesh, pvesm, lxc-info) through a
 * ShellControl and parses their text or JSON output. Most commands run with proxmoxElevation.
 * listVms and listContainers first check isProxmoxHost. They then turn each row of the list output
 * into a new entry with persistent state, running one extra command per row (a config read or
 * lxc-info). The VNC helpers read a VM's config file under /etc/pve/local/qemu-server, and
 * setVncPort rewrites it. All methods are static and share no state.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.PropertiesFormatsParser;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.ContainerImageStore;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.JacksonMapper;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.IdentityValue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.SneakyThrows;
import lombok.Value;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public final class ProxmoxHelper {

    public static ElevationFunction proxmoxElevation() {
        // Elevation shared by the commands below.
        return ElevationFunction.ifNotRoot(ElevationFunction.elevated("proxmox"));
    }

    public static boolean isProxmoxHost(ShellControl control) throws Exception {
        // The uname might contain -pve, so it's probably a Proxmox system.
        // If not, check for pct and qm executables
        if (control.getOsType() != OsType.LINUX) {
            // Non-Linux shells are rejected before any command runs.
            return false;
        }

        // A shell whose source store is a container image store never counts as a host, whatever
        // tools it contains.
        if (control.getSourceStore()
                .map(s -> s instanceof ContainerImageStore)
                .orElse(false)) {
            return false;
        }

        // The full uname output is searched for the "-pve" marker.
        var name = control.executeSimpleStringCommand("uname -a");
        if (name.contains("-pve")) {
            return true;
        }

        // Both pct and qm must be found. Finding only one of them does not qualify the shell as a
        // host.
        if (control.view().findProgram("pct").isPresent()
                && control.view()
                        .findProgram("qm")
                        .isPresent()) {
            return true;
        }

        // Checks the fixed /usr/sbin locations of pct and qm when the program lookup above did not
        // find both.
        if (control.getShellDialect().createFileExistsCommand(control, "/usr/sbin/pct").executeAndCheck()
                && control.getShellDialect()
                        .createFileExistsCommand(control, "/usr/sbin/qm")
                        .executeAndCheck()) {
            return true;
        }

        return false;
    }

    public static int getNextVmid(ShellControl control) throws Exception {
        // The output goes to Integer.parseInt as it is, so non-numeric output throws
        // NumberFormatException.
        var id = control.command(CommandBuilder.of().add("pvesh", "get", "/cluster/nextid"))
                .readStdoutOrThrow();
        return Integer.parseInt(id);
    }

    public static String queryVersion(ShellControl control) throws Exception {
        // Returns null when no output is available. Otherwise it keeps the first space-separated
        // token. When that token has exactly three slash-separated parts it becomes "first
        // vsecond", so "tool/2/abc (x)" gives "tool v2". Any other token is returned unchanged.
        return control.command("pveversion")
                .elevated(proxmoxElevation())
                .readStdoutIfPossible()
                .map(s -> s.split(" ")[0])
                .map(s -> {
                    var split = s.split("/");
                    if (split.length == 3) {
                        return split[0] + " v" + split[1];
                    } else {
                        return s;
                    }
                })
                .orElse(null);
    }

    @SneakyThrows
    public static void checkGuestAgent(ShellControl control, int id) {
        // Runs the agent's interface query only to confirm that the agent answers. The output is
        // discarded.
        control.command(CommandBuilder.of().add("qm", "guest", "cmd", id + "", "network-get-interfaces"))
                .elevated(proxmoxElevation())
                .withErrorFormatter(s -> {
                    // Adds a hint to the error text when the agent exists but is not yet running.
                    if (s.contains("QEMU guest agent is not running")) {
                        return s + ". Is the VM completely started up yet?";
                    }

                    return s;
                })
                .withExceptionConverter(e -> {
                    // A null exception message is treated as empty, so the contains checks cannot
                    // fail.
                    var msg = e.getMessage() != null ? e.getMessage() : "";
                    // For the two agent messages, the error event gets the guest-agent
                    // documentation link and is marked as expected. The exception itself is
                    // returned unchanged in every case.
                    if (msg.contains("No QEMU guest agent configured") || msg.contains("QEMU guest agent is not running")) {
                        ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(e)
                                .documentationLink(DocumentationLink.PROXMOX_GUEST_AGENT)
                                .expected());
                    }
                    return e;
                })
                .execute();
    }

    @SneakyThrows
    public static Optional<String> getLxcIp(ShellControl control, int vmid) {
        var out = control.command(CommandBuilder.of().add("lxc-info", "-i", vmid + ""))
                .elevated(proxmoxElevation())
                .readStdoutIfPossible();
        // Missing or empty output means no address is known.
        if (out.isEmpty() || out.get().isEmpty()) {
            return Optional.empty();
        }

        var lines = out.get().lines().toList();
        if (lines.isEmpty()) {
            return Optional.empty();
        }

        var data = lines.getLast().split(":", 2);
        return Optional.of(data[1].strip());
    }

    @SneakyThrows
    public static Optional<String> getVmIp(ShellControl control, int id) {
        // readStdoutOrThrow lets command failure propagate. @SneakyThrows rethrows checked
        // exceptions without declaring them.
        var out = control.command(CommandBuilder.of().add("qm", "guest", "cmd", "" + id, "network-get-interfaces"))
                .elevated(proxmoxElevation())
                .readStdoutOrThrow();
        var all = JacksonMapper.getDefault().readTree(out);
        // The agent result is expected to be a JSON array of interface objects. Anything else
        // yields no address.
        if (!all.isArray()) {
            return Optional.empty();
        }

        // Interfaces are examined in array order, and the first one that yields an address is
        // returned.
        return StreamSupport.stream(all.spliterator(), false)
                .map(node -> {
                    if (!node.isObject()) {
                        return Optional.<String>empty();
                    }

                    // Filter localhost
                    var n = ((ObjectNode) node).get("name");
                    // The loopback interface named lo is skipped.
                    if (n != null && "lo".equals(n.asText())) {
                        return Optional.<String>empty();
                    }

                    var addrs = ((ObjectNode) node).get("ip-addresses");
                    if (addrs == null) {
                        return Optional.<String>empty();
                    }

                    // Within an interface, the first entry whose ip-address-type is "ipv4"
                    // supplies the address, so an interface with only IPv6 entries yields nothing.
                    var ipv4 = StreamSupport.stream(addrs.spliterator(), false)
                            .filter(addrNode ->
                                    "ipv4".equals(addrNode.get("ip-address-type") != null ? addrNode.get("ip-address-type").asText() : null))
                            .map(addrNode -> addrNode.get("ip-address"))
                            .filter(Objects::nonNull)
                            .findFirst()
                            .orElse(null);

                    if (ipv4 != null && "127.0.0.1".equals(ipv4.asText())) {
                        return Optional.<String>empty();
                    }

                    return Optional.ofNullable(ipv4).map(JsonNode::asText);
                })
                .flatMap(Optional::stream)
                .findFirst();
    }

    public static List<DataStoreEntryRef<ProxmoxVmStore>> listVms(
            DataStoreEntryRef<ProxmoxInstallStore> ref, ShellControl control) throws Exception {
        // Returns an empty list without running qm when the shell is not a Proxmox host.
        if (!isProxmoxHost(control)) {
            return List.of();
        }

        try (var cc = control.command("qm list").elevated(proxmoxElevation()).start()) {
            var out = cc.readStdoutOrThrow();
            return out.lines()
                    .skip(1)
                    .map(l -> l.strip().split("\\s+"))
                    .map(s -> {
                        var pid = s[s.length - 1];
                        var disk = s[s.length - 2];
                        var mem = s[s.length - 3];
                        var status = s[s.length - 4];
                        var id = s[0];
                        var name = Arrays.stream(s, 1, s.length - 4).collect(Collectors.joining(" "));
                        return new String[] {id, name, status, mem, disk, pid};
                    })
                    .map(s -> {
                        var devId = Integer.parseInt(s[0]);
                        var name = s[1];
                        // Each VM gets a new store on port 22, with its identity derived from the
                        // install's entry.
                        var store = ProxmoxVmStore.builder()
                                .install(ref)
                                .vmid(devId)
                                .customIp(null)
                                .port(22)
                                .forwardX11(false)
                                .additionalOptions(null)
                                .name(name)
                                .identity(IdentityValue.ofBreakout(ref.get()))
                                .build();
                        var entry = DataStoreEntry.createNew(name, store);
                        // Reads each VM's config once. -1 marks an absent VNC setting and is
                        // stored as null.
                        var vncPort = getVncPort(control, devId).orElse(-1);
                        // The state starts from the new store's own state. running is true only
                        // for the exact status "running", while stateString keeps a capitalized
                        // copy.
                        var pstate = store.getState()
                                .toBuilder()
                                .running("running".equals(s[2]))
                                .stateString(DataStoreFormatter.capitalize(s[2]))
                                .vncDisplay(vncPort != -1 ? vncPort : null)
                                .build();
                        // Using the vmid as the order index sorts the entries by id.
                        entry.setOrderIndex(devId);
                        entry.setStorePersistentState(pstate);

                        return entry.<ProxmoxVmStore>ref();
                    })
                    .toList();
        }
    }

    @SneakyThrows
    public static String getVmStatus(ShellControl control, int vmid) {
        var out = control.command(CommandBuilder.of().add("qm", "status", vmid + ""))
                .elevated(proxmoxElevation())
                .readStdoutIfPossible();
        if (out.isEmpty() || out.get().isEmpty()) {
            return null;
        }

        // Output such as "status: running" is split at its first space, giving "running".
        return out.get().split(" ", 2)[1];
    }

    @SneakyThrows
    public static String getLxcStatus(ShellControl control, int vmid) {
        var out = control.command(CommandBuilder.of().add("lxc-info", "-s", vmid + ""))
                .elevated(proxmoxElevation())
                .readStdoutIfPossible();
        if (out.isEmpty() || out.get().isEmpty()) {
            return null;
        }

        // The text after the first colon is returned stripped, so "State: X" gives "X".
        return out.get().split(":", 2)[1].strip();
    }

    public static boolean isClustered(ShellControl control) throws Exception {
        var out = control.command("pvesh get /cluster/status --output-format json")
                .elevated(proxmoxElevation())
                .readStdoutIfPossible();
        // No output counts as not clustered.
        if (out.isEmpty()) {
            return false;
        }

        var data = JacksonMapper.getDefault().readTree(out.get());
        // A non-array or empty JSON result counts as clustered.
        if (!data.isArray() || data.size() == 0) {
            return true;
        }

        for (var datum : data) {
            var level = datum.get("level");
            // Any entry with a non-empty textual level other than "c" makes the result clustered.
            // Entries without a textual level are ignored.
            if (level != null && level.isTextual() && !level.asText().isEmpty() && !level.asText().equals("c")) {
                return true;
            }
        }

        return false;
    }

    @SneakyThrows
    public static OptionalInt getVncPort(ShellControl control, int vmid) {
        var configPath = "/etc/pve/local/qemu-server/" + vmid + ".conf";
        var s = control.getShellDialect().getFileReadCommand(control, configPath)
                .elevated(proxmoxElevation())
                .readStdoutOrThrow();
        // The config is parsed with ":" as the separator, and only the args key is used.
        var prop = PropertiesFormatsParser.parse(s, ":");
        var args = prop.get("args");
        if (args == null) {
            return OptionalInt.empty();
        }

        // Takes the digits after the colon in the first "-vnc host:N" argument, so "-vnc
        // localhost:5" gives 5.
        var matcher = Pattern.compile("-vnc\\s+[^:\\s]+:(\\d+)").matcher(args);
        if (matcher.find()) {
            return OptionalInt.of(Integer.parseInt(matcher.group(1)));
        }

        return OptionalInt.empty();
    }

    public static String getSpiceConfig(ShellControl control, int vmid, boolean vm) throws Exception {
        // The shell's hostname is used as the node name in the API path.
        var s = control.command("hostname").readStdoutOrThrow();
        // vm selects the qemu path; otherwise the lxc path is used.
        var spiceProxy = vm
            ? "/nodes/" + s + "/qemu/" + vmid + "/spiceproxy"
            : "/nodes/" + s + "/lxc/" + vmid + "/spiceproxy";
        var mapperOut = control.command("pvesh create " + spiceProxy + " --output-format json")
            .elevated(proxmoxElevation())
            .readStdoutOrThrow();
        // Strip any output preceding the json
        var mapperOutClean = mapperOut.substring(mapperOut.indexOf("{"));
        var mapperData = JacksonMapper.getDefault().readTree(mapperOutClean);
        // Writes each top-level JSON field as a key=value line under a [virt-viewer] header, so
        // {"host":"h","port":"1"} becomes host=h and port=1.
        var string = new StringBuilder();
        string.append("[virt-viewer]" + "\n");
        mapperData.forEachEntry((key, jsonNode) -> {
            string.append(key).append("=").append(jsonNode.asText()).append("\n");
        });
        return string.toString();
    }

    public static void setVncPort(ShellControl control, int vmid, int port) throws Exception {
        var configPath = "/etc/pve/local/qemu-server/" + vmid + ".conf";

        // Port 5, for example, gives "-vnc localhost:5".
        var vncArg = "-vnc localhost:" + port;
        var conf = control.getShellDialect().getFileReadCommand(control, configPath)
                .elevated(proxmoxElevation())
                .readStdoutOrThrow();
        var prop = PropertiesFormatsParser.parse(conf, ":");
        var args = prop.get("args");
        String newConf;
        if (args == null) {
            // When no args key exists, a new args line is appended after the stripped config.
            newConf = conf.strip() + "\nargs: " + vncArg + "\n";
        } else {
            // Otherwise the VNC argument is appended to every line starting with "args:", and
            // existing arguments on those lines are kept.
            newConf = conf.lines()
                    .map(s -> {
                        if (s.startsWith("args:")) {
                            return s + " " + vncArg;
                        }

                        return s;
                    })
                    .collect(Collectors.joining("\n")) + "\n";
        }

        // The write command needs the UTF-8 byte length up front, which can differ from the
        // character count.
        var newConfData = newConf.getBytes(StandardCharsets.UTF_8);
        try (var in = control.getShellDialect()
                .createStreamFileWriteCommand(control, configPath, newConfData.length)
                .elevated(proxmoxElevation())
                .startExternalStdin()) {
            // The try-with-resources closes the stream once all bytes are written.
            in.write(newConfData);
        }
    }

    public static List<DataStoreEntryRef<ProxmoxContainerStore>> listContainers(
            DataStoreEntryRef<ProxmoxInstallStore> ref, ShellControl control) throws Exception {
        if (!isProxmoxHost(control)) {
            return List.of();
        }

        var stores = new ArrayList<DataStoreEntryRef<ProxmoxContainerStore>>();
        // The command is started inside try-with-resources so it is closed after its output is
        // read.
        try (var cc = control.command("pct list").elevated(proxmoxElevation()).start()) {
            var out = cc.readStdoutOrThrow();
            var lines = out.lines().skip(1).toList();
            for (var s : lines) {
                // Splitting into at most four fields keeps the vmid and status apart. With four
                // fields the name is the fourth and the third is skipped. With three fields the
                // third is the name, so "101 running web" gives name web.
                var split = s.strip().split("\\s+", 4);
                var vmid = Integer.parseInt(split[0]);
                var name = split.length == 4 ? split[3] : split[2];
                var store = ProxmoxContainerStore.builder()
                        .install(ref)
                        .vmid(vmid)
                        .name(name)
                        .identity(IdentityValue.ofBreakout(ref.get()))
                        .build();
                var entry = DataStoreEntry.createNew(name, store);
                // Runs one lxc-info call per container to fill in its address.
                var addr = getLxcIp(control, vmid);
                var pstate = store.getState()
                        .toBuilder()
                        .stateString(split[1].toLowerCase())
                        .running("running".equals(split[1]))
                        .ip(addr.orElse(null))
                        .build();
                entry.setOrderIndex(vmid);
                entry.setStorePersistentState(pstate);
                stores.add(entry.ref());
            }
        }

        return stores;
    }

    public static List<StorageEntry> listStorages(ShellControl control) throws Exception {
        var out = control.command("pvesm status").elevated(proxmoxElevation()).readStdoutOrThrow();
        var stores = new ArrayList<StorageEntry>();
        // Skips the header row of pvesm status.
        var lines = out.lines().skip(1).toList();
        for (var s : lines) {
            var split = s.split("\\s+");
            var name = split[0];
            var type = split[1];
            // The fourth column is multiplied by 1024, so 1000 gives a size of 1024000.
            var size = Long.parseLong(split[3]) * 1024;

            stores.add(new StorageEntry(name, type, size));
        }
        return stores;
    }

    @Value
    public static class StorageEntry {

        String name;
        String type;
        long size;
    }
}
