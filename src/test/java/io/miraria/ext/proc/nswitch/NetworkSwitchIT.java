/*
 * Starts two SSH servers whose ForceCommand runs a copy of stubs/bin/switch-shell, one with --os
 * ios and one with --os junos, each with its own state directory. Storage entries for these
 * servers show that Cisco sessions, scans, hub port actions and launch are refused for the cisco
 * feature, while the junos one opens as JUNOS_OS and offers no scan. Listing ports, their status,
 * counters, enable, shutdown, reset and restart run instead against SwitchShell started locally
 * with a dialect and a directory under localState. Their effects are checked by reading the
 * <os>.json file in that directory. refused walks cause chains for the licence exception, port
 * reads one port from a state file and states maps port names to resolved states.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.action.impl.ScanHubLeafProvider;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.proc.ssh.SshServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import javafx.collections.FXCollections;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Network switches: the stand-in switch shell is the forced command of Debian's OpenSSH server, so an SSH host of it
 * is a switch as the hub reaches one. Cisco devices need the licence's Cisco feature, which the community edition
 * lacks: their sessions and port actions are refused. What the switch controls do with a switch behind that licence,
 * they do here with the stand-in run as a local command.
 */
class NetworkSwitchIT {

    private static SshServer cisco;
    private static SshServer junos;
    /**
     * The cisco server's switch-state directory, where its forced command keeps ios.json.
     * portActionsOfTheHubNeedTheLicence reads it to show that no port was changed.
     */
    private static Path ciscoState;
    /**
     * A temporary directory for the local switch shells. Tests use separate subdirectories
     * (status, ports, restart) so that one test's port changes are not seen by another.
     */
    private static Path localState;

    @BeforeAll
    static void start() throws Exception {
        cisco = switchServer("ios");
        ciscoState = cisco.dir.resolve("switch-state");
        junos = switchServer("junos");
        localState = Files.createTempDirectory("miraria-switch");
        StandInDaemon.start();
    }

    @AfterAll
    static void stop() throws Exception {
        cisco.close();
        junos.close();
        AppOperationMode.shutdown();
    }

    /**
     * The callback receives the server's directory and returns extra sshd configuration lines. The
     * single ForceCommand line makes every session run switch-shell, whatever command the client
     * asks for.
     */
    private static SshServer switchServer(String os) throws Exception {
        return SshServer.start(dir -> {
            try {
                var shell = Files.copy(Path.of("stubs", "bin", "switch-shell"), dir.resolve("switch-shell"));
                Files.setPosixFilePermissions(shell, PosixFilePermissions.fromString("rwxr-xr-x"));
                var state = Files.createDirectories(dir.resolve("switch-state"));
                // The state directory is writable by everyone, so the forced command can write its
                // JSON whichever user the SSH session runs as.
                Files.setPosixFilePermissions(state, PosixFilePermissions.fromString("rwxrwxrwx"));
                return List.of("ForceCommand " + shell + " --os " + os + " --state " + state);
            } catch (IOException e) {
                // The IOException is rethrown unchecked, because the callback does not pass
                // checked exceptions on.
                throw new UncheckedIOException(e);
            }
        });
    }

    private static DataStoreEntry addSwitch(String name, SshServer server) {
        return DataStorage.get().addStoreIfNotPresent(name, server.host());
    }

    /**
     * Walks the cause chain of whatever the action throws and returns the first
     * LicenseRequiredException found. Any other throwable fails the test with it as the cause, and
     * an action that completes normally fails with "Not refused". The generic result of fail lets
     * each branch be returned.
     */
    private static LicenseRequiredException refused(FailableRunnable<Exception> action) {
        try {
            action.run();
        } catch (Throwable t) {
            for (var c = t; c != null; c = c.getCause()) {
                if (c instanceof LicenseRequiredException l) {
                    return l;
                }
            }
            return fail("Not refused for the licence", t);
        }
        return fail("Not refused");
    }

    /**
     * Reads <os>.json in the state directory, for example state/ios.json for ios, and returns the
     * first element of its ports array whose name matches.
     */
    private static JsonNode port(Path state, String os, String name) throws IOException {
        for (var port : new ObjectMapper().readTree(state.resolve(os + ".json").toFile()).get("ports")) {
            if (port.get("name").asText().equals(name)) {
                return port;
            }
        }
        return fail("No port " + name);
    }

    /**
     * A LinkedHashMap keeps the order of getInterfaces, so assertion messages list ports as the
     * switch reports them. Each status is mapped through the dialect's resolveModel.
     */
    private static Map<String, PortConnectionState> states(SwitchDialect dialect, SwitchControl control) {
        var states = new LinkedHashMap<String, PortConnectionState>();
        for (var port : control.getInterfaces()) {
            states.put(port.getName(), dialect.resolveModel(port.getStatus()));
        }
        return states;
    }

    @Test
    void ciscoSwitchIsRecognizedAndItsScanNeedsTheLicence() throws Exception {
        var entry = addSwitch("cisco switch", cisco);
        // Starting a session on the Cisco host must be refused, and the refusal must name the
        // feature id cisco.
        var refusal = refused(() -> entry.<ShellStore>ref().getStore().getOrStartSession());
        assertEquals("cisco", refusal.getFeature().getId());

        // The port scan that a licensed session offers names the feature that it needs
        try (var shell = SwitchShell.start("ios", ShellDialects.CISCO_IOS, localState)) {
            // A local Cisco IOS shell stands in for a licensed session, so the scan provider still
            // returns an opportunity. That opportunity is marked unlicensed and names cisco.
            var opportunity = new SwitchPortScanProvider().create(entry, shell.control);
            assertNotNull(opportunity);
            assertEquals("cisco", opportunity.getLicenseFeatureId());
            assertFalse(opportunity.isLicensed());
        }
    }

    @Test
    void portActionsOfTheHubNeedTheLicence() throws Exception {
        var entry = addSwitch("cisco switch with ports", cisco);
        // The group and port entries are created directly, with the group's dialect id ciscoIos
        // and the port Gi0/2 at index 1, so the actions have a port to act on without any scan.
        var group = DataStorage.get().addStoreIfNotPresent(entry, "Network switch",
                NswitchGroupStore.builder().parent(entry.ref()).dialect("ciscoIos").build());
        var port = DataStorage.get().addStoreIfNotPresent(group, "Gi0/2",
                SwitchPortStore.builder().group(group.ref()).name("Gi0/2").index(1).build());
        // The window shows the port actions on ports only
        assertTrue(new EnablePortProvider().appliesTo(port.ref()));
        assertFalse(new EnablePortProvider().appliesTo(entry.ref()));
        // Each of the four actions must end in a LicenseRequiredException somewhere in its cause
        // chain; the returned exceptions are not inspected.
        refused(() -> new EnablePortProvider().createAction(port.ref()).executeImpl());
        refused(() -> new ShutdownPortProvider().createAction(port.ref()).executeImpl());
        refused(() -> new ResetPortProvider().createAction(port.ref()).executeImpl());
        refused(() -> new NswitchGroupRestartHubLeafProvider().createAction(group.ref()).executeImpl());
        // The switch was not touched
        assertFalse(Files.exists(ciscoState.resolve("ios.json"))
                && port(ciscoState, "ios", "Gi0/2").get("shutdown").asBoolean());
    }

    @Test
    void portsAndTheirStatus() throws Exception {
        // For each os, the list holds the dialect, a port expected CONNECTED, a port expected
        // NOT_CONNECTED, a fourth port, and that fourth port's expected state: DISABLED on ios and
        // iosxe, UNKNOWN on nxos.
        var expected = Map.of(
                "ios", List.of(ShellDialects.CISCO_IOS, "Gi0/1", "Gi0/2", "Gi0/4", PortConnectionState.DISABLED),
                "iosxe", List.of(ShellDialects.CISCO_IOS_XE, "GigabitEthernet1/0/1", "GigabitEthernet1/0/2",
                        "GigabitEthernet1/0/4", PortConnectionState.DISABLED),
                "nxos", List.of(ShellDialects.CISCO_NXOS, "Eth1/1", "Eth1/2", "Eth1/4", PortConnectionState.UNKNOWN));
        for (var os : expected.keySet()) {
            var e = expected.get(os);
            var dialect = (SwitchDialect) e.get(0);
            // All three shells share the status directory, but each one keeps its own <os>.json.
            try (var shell = SwitchShell.start(os, dialect, localState.resolve("status"))) {
                var control = dialect.createControl(shell.control);
                var states = states(dialect, control);
                assertEquals(4, states.size(), os + ": " + states);
                assertEquals(PortConnectionState.CONNECTED, states.get((String) e.get(1)), os + ": " + states);
                assertEquals(PortConnectionState.NOT_CONNECTED, states.get((String) e.get(2)), os + ": " + states);
                assertEquals(e.get(4), states.get((String) e.get(3)), os + ": " + states);

                var status = control.showInterface((String) e.get(1));
                assertTrue(status.contains(e.get(1) + " is up, line protocol is up"), status);
                control.clearCounters((String) e.get(1));
                var cleared = control.showInterface((String) e.get(1));
                // The leading \n requires the count to start a line, so a line such as 17 packets
                // input would not match.
                assertTrue(cleared.contains("\n7 packets input"), cleared);
            }
        }

        // A new ios shell on the same status directory reads the first port's custom name, VLAN
        // and speed, and the device's version string.
        try (var shell = SwitchShell.start("ios", ShellDialects.CISCO_IOS, localState.resolve("status"))) {
            var ports = ShellDialects.CISCO_IOS.createControl(shell.control).getInterfaces();
            var uplink = ports.getFirst();
            assertEquals("uplink", uplink.getCustomName());
            assertEquals("1", uplink.getVlan());
            assertEquals("a-1000", uplink.getSpeed());
            assertEquals("Cisco WS-C2960-24TT-L, IOS 15.0(2)SE11",
                    new CiscoIosControl(shell.control).getVersion());
        }
    }

    @Test
    void enableShutDownAndResetAPort() throws Exception {
        for (var os : List.of("ios", "iosxe", "nxos")) {
            // Maps each os to the dialect id that ShellDialects.byId knows, the same ciscoIos id
            // the group entry above uses.
            var dialect = (SwitchDialect) ShellDialects.byId(
                    Map.of("ios", "ciscoIos", "iosxe", "ciscoIosXe", "nxos", "ciscoNxOs").get(os));
            var state = localState.resolve("ports");
            try (var shell = SwitchShell.start(os, dialect, state)) {
                var control = dialect.createControl(shell.control);
                var names = control.getInterfaces().stream().map(NswitchPort::getName).toList();

                // The second port is shut down and the fourth enabled, and each change is checked
                // in the state file before it is checked through the control.
                control.disableInterface(names.get(1));
                assertTrue(port(state, os, names.get(1)).get("shutdown").asBoolean(), os);
                control.enableInterface(names.get(3));
                assertFalse(port(state, os, names.get(3)).get("shutdown").asBoolean(), os);
                var states = states(dialect, control);
                assertEquals(PortConnectionState.CONNECTED, states.get(names.get(3)), os + ": " + states);
                // The DISABLED state of the shut-down port is not asserted for NX-OS, where
                // portsAndTheirStatus expects UNKNOWN for a disabled port.
                if (dialect != ShellDialects.CISCO_NXOS) {
                    assertEquals(PortConnectionState.DISABLED, states.get(names.get(1)), os + ": " + states);
                }

                // The first port is not changed earlier in this loop, so both admin changes
                // counted in its state come from resetInterface, and the port ends up not shut
                // down.
                control.resetInterface(names.getFirst());
                var reset = port(state, os, names.getFirst());
                assertFalse(reset.get("shutdown").asBoolean(), os);
                assertEquals(2, reset.get("adminChanges").asInt(), os);
            }
        }
    }

    @Test
    void restartReloadsTheSwitch() throws Exception {
        var state = localState.resolve("restart");
        try (var shell = SwitchShell.start("ios", ShellDialects.CISCO_IOS, state)) {
            ShellDialects.CISCO_IOS.createControl(shell.control).restart();
            // After restart, the local switch process must exit within 10 seconds, and ios.json
            // must count one reload.
            assertTrue(shell.process.waitFor(10, TimeUnit.SECONDS));
            assertEquals(1, new ObjectMapper().readTree(state.resolve("ios.json").toFile()).get("reloads").asInt());
        }
    }

    @Test
    void junosDeviceOpensWithoutAPortScan() throws Exception {
        var entry = addSwitch("junos switch", junos);
        var sc = entry.<ShellStore>ref().getStore().getOrStartSession();
        assertSame(ShellDialects.JUNOS_OS, sc.getShellDialect());
        var all = FXCollections.<ScanProvider.ScanOpportunity>observableArrayList();
        var selected = FXCollections.<ScanProvider.ScanOpportunity>observableArrayList();
        // Every scan provider is run against the junos session, and none of them may add an
        // opportunity.
        ScanHubLeafProvider.ALL_PROVIDERS.scan(all, selected, entry, sc);
        assertTrue(all.isEmpty(), all.toString());
    }

    /**
     * The output of {@code miraria launch} with the command on the switch, under a name that no other entry has.
     */
    private static String launch(SshServer server, String command, String expected) throws Exception {
        // The name includes the server's port. Entries left from earlier launches are deleted
        // first, so this name leads to one entry only.
        var name = "launched " + server.port;
        var storage = DataStorage.get();
        storage.getStoreEntries().stream()
                .filter(e -> e.getName().startsWith("launched "))
                .toList()
                .forEach(storage::deleteStoreEntry);
        var entry = storage.addStoreEntryIfNotPresent(DataStoreEntry.createNew(name, server.host()));
        try {
            // The name and the command are each wrapped in single quotes to stay single arguments
            // despite their spaces. The predicate receives the text that the caller expects in the
            // output.
            return StandInDaemon.launch("'" + name + "'", "'" + command + "'", o -> o.contains(expected));
        } finally {
            storage.deleteStoreEntry(entry);
        }
    }

    @Test
    void launchRunsACommandOnTheSwitchAndRefusesCiscoWithoutTheLicence() throws Exception {
        var out = launch(junos, "show version", "JUNOS Base OS");
        assertTrue(out.contains("JUNOS Base OS"), out);
        // For the cisco server, the expected output is the refusal text that contains Cisco
        // devices, not the result of show version.
        var refused = launch(cisco, "show version", "Cisco devices");
        assertTrue(refused.contains("Cisco devices"), refused);
    }
}
