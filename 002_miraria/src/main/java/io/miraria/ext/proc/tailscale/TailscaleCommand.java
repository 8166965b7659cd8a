/*
 * Wraps the tailscale command-line client on a given shell. Each call builds on the same base
 * executable and uses a formatter that passes tailscale's output through unchanged as error text.
 * A converter rewords daemon failures, and elevation is requested when the shell is not root.
 * Account methods parse the table printed by switch --list, while the self, peer and device
 * lookups parse the JSON printed by status --json. Parsed rows become new data store entries whose
 * persistent state holds activity, addresses, SSH availability and online status, and login runs
 * in a separate terminal rather than inline.
 */
package io.miraria.ext.proc.tailscale;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandView;
import io.miraria.app.process.CommandViewBase;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.app.update.AppDistributionType;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.ext.HostAddress;
import io.miraria.core.JacksonMapper;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.IdentityValue;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import com.fasterxml.jackson.databind.JsonNode;

public class TailscaleCommand extends CommandViewBase {

    public TailscaleCommand(ShellControl shellControl) {
        super(shellControl);
    }

    /**
     * Identity formatter, so error text from tailscale reaches the user exactly as the process
     * printed it.
     */
    private static String passThrough(String s) {
        return s;
    }

    /**
     * Output containing "Logged out" is returned unchanged, so a signed-out client stays
     * distinguishable from a stopped daemon. Any other process failure gets a prefix suggesting
     * the daemon may not be running, and other throwables pass through as they are.
     */
    static Throwable convertException(Throwable e) {
        if (e instanceof ProcessOutputException pe) {
            if (pe.getOutput().contains("Logged out")) {
                return pe;
            }

            return ProcessOutputException.withPrefix(
                    "Failed to communicate with the tailscale daemon. Is it running? Original error", pe);
        }

        return e;
    }

    /**
     * The executable is chosen per target shell when the command is built: on macOS it is the
     * binary inside the app bundle, elsewhere the bare tailscale name.
     */
    private static CommandBuilder baseCommand() {
        return CommandBuilder.of().add(c -> {
            if (c.getOsType() == OsType.MACOS) {
                return "/Applications/Tailscale.app/Contents/MacOS/Tailscale";
            }

            return "tailscale";
        });
    }

    /**
     * The consumer appends arguments after the executable. Elevation is requested only when the
     * shell is not already root, and isSupported and getVersion bypass this method, so they never
     * ask for it.
     */
    @Override
    protected CommandControl build(Consumer<CommandBuilder> arg) {
        var b = baseCommand();
        arg.accept(b);
        return shellControl
                .command(b)
                .withErrorFormatter(TailscaleCommand::passThrough)
                .withExceptionConverter(TailscaleCommand::convertException)
                .elevated(ElevationFunction.ifNotRoot(ElevationFunction.elevated("tailscale")));
    }

    /**
     * Starts the underlying shell and returns this instance so calls can be chained; start
     * delegates here.
     */
    public TailscaleCommand startShell() throws Exception {
        shellControl.start();
        return this;
    }

    /**
     * Runs tailscale --help without the elevation that build adds and reports whether the check
     * succeeds, so probing for the client needs no root.
     */
    public boolean isSupported() throws Exception {
        return shellControl
                .command(baseCommand().add("--help"))
                .withErrorFormatter(TailscaleCommand::passThrough)
                .withExceptionConverter(TailscaleCommand::convertException)
                .executeAndCheck();
    }

    public String getVersion() throws Exception {
        var string = shellControl
                .command(baseCommand().add("version"))
                .withErrorFormatter(TailscaleCommand::passThrough)
                .withExceptionConverter(TailscaleCommand::convertException)
                .readStdoutOrThrow();
        // Only the first output line is kept, so output starting with "1.2.3" yields "tailscale
        // v1.2.3", and empty output yields "tailscale v?".
        return "tailscale v" + string.lines().findFirst().orElse("?");
    }

    public boolean isLoggedOut() throws Exception {
        // Reads both streams without the throwing read used elsewhere, so a failing status command
        // still yields text; only element zero is searched for the same marker that
        // convertException lets through.
        var out = build(cc -> cc.add("status")).readStdoutAndStderr();
        return out[0].contains("Logged out");
    }

    public void login() throws Exception {
        // Requests elevation without the not-root check applied in build, then runs login in its
        // own non-tab terminal with logging off.
        var cc = build(b -> b.add("login")).elevated(ElevationFunction.elevated("tailscale"));
        TerminalLaunch.builder()
                .command(cc)
                .logIfEnabled(false)
                .preferTabs(false)
                .title("Tailscale login")
                .launch();
    }

    public List<DataStoreEntryRef<TailnetStore>> listAccounts(DataStoreEntryRef<TailscaleInstallStore> self)
            throws Exception {
        var out = build(cc -> cc.add("switch", "--list")).readStdoutOrThrow();
        var lines = out.lines().skip(1).toList();
        var found = new ArrayList<DataStoreEntryRef<TailnetStore>>();
        for (var l : lines) {
            var split = l.strip().split("\\s+", 3);
            if (split.length != 2 && split.length != 3) {
                continue;
            }

            String tailnet = split.length == 3 ? split[1] : null;
            String account = split.length == 3 ? split[2] : split[1];
            boolean active = false;
            if (account.endsWith("*")) {
                account = account.substring(0, account.length() - 1).strip();
                active = true;
            }

            // Entries are named after the tailnet when one is known, otherwise after the account,
            // and refer back to the given install store.
            var acc = DataStoreEntry.createNew(
                    tailnet != null ? tailnet : account,
                    TailnetStore.builder()
                            .install(self)
                            .tailnet(tailnet)
                            .account(account)
                            .build());
            // The active flag goes into persistent state, apart from the tailnet and account
            // fields of the store.
            acc.setStorePersistentState(
                    TailnetStore.TailnetStoreStateBuilder.builder().active(active).build());
            found.add(acc.ref());
        }

        // Login if appropriate
        if (found.isEmpty() && AppDistributionType.get() == AppDistributionType.WEBTOP) {
            // Only the WEBTOP distribution opens a login when no account was parsed; the empty
            // list is returned either way.
            login();
        }

        return found;
    }

    /**
     * Returns true when a row matches the account, and a null tailnet matches any tailnet. An
     * inactive match is switched to first. Unlike listAccounts, only three-field rows count here,
     * and their first field is the id handed to switch. SneakyThrows lets checked exceptions
     * escape unchecked.
     */
    @SneakyThrows
    public boolean switchAccount(String tailnet, String account) {
        {
            var out = build(cc -> cc.add("switch", "--list")).readStdoutOrThrow();
            var lines = out.lines().skip(1).toList();
            for (var l : lines) {
                var split = l.strip().split("\\s+", 3);
                if (split.length != 3) {
                    continue;
                }

                var id = split[0];
                var foundTailnet = split[1];
                var foundAccount = split[2];
                var active = false;
                if (foundAccount.contains("*")) {
                    active = true;
                    foundAccount = foundAccount
                            .substring(0, foundAccount.length() - 1)
                            .strip();
                }

                // A match that is already active needs no switch.
                if ((tailnet == null || tailnet.equals(foundTailnet)) && account.equals(foundAccount) && active) {
                    return true;
                }

                if ((tailnet == null || tailnet.equals(foundTailnet)) && account.equals(foundAccount)) {
                    // The switch gets 10000 ms, after which killOnTimeout ends the process; true
                    // is returned once execute completes.
                    var countDown = CountDown.of().start(10000);
                    var cc = build(cc2 -> cc2.add("switch").addQuoted(id));
                    cc.killOnTimeout(countDown);
                    cc.execute();
                    return true;
                }
            }
        }

        {
            // With no matching row, status runs before the login terminal opens; if status fails,
            // its error passes through convertException. Returning false tells the caller the
            // account is not usable yet.
            build(cc -> cc.add("status")).execute();
            TerminalLaunch.builder()
                    .title("Tailscale login")
                    .command(build(b -> b.add("login")))
                    .launch();
        }

        return false;
    }

    /**
     * A null Peer field in status --json is treated as an unreachable daemon. Any Health messages
     * are joined with spaces and appended after a blank line to the expected error. Otherwise the
     * ID of the Self node is returned, and required throws if Self or ID is absent.
     */
    public String getSelfId() throws Exception {
        var out = build(cc -> cc.add("status", "--json")).readStdoutOrThrow();
        var json = JacksonMapper.getDefault().readTree(out);
        var peers = json.required("Peer");
        if (peers.isNull()) {
            var health = json.get("Health");
            var string = health != null && health.isArray() && !health.isEmpty()
                    ? "\n\n"
                            + StreamSupport.stream(health.spliterator(), false)
                                    .map(JsonNode::asText)
                                    .collect(Collectors.joining(" "))
                    : "";
            throw ErrorEventFactory.expected(
                    new IllegalStateException("Failed to communicate with tailscale daemon. Is it running?" + string));
        }
        var self = json.required("Self");
        return self.required("ID").textValue();
    }

    /**
     * Uses the same unreachable-daemon check as getSelfId, but a missing Self node yields empty.
     * The name is the DNSName up to its first dot: "laptop.example.net." gives "laptop". A DNSName
     * with no dot followed by further text, such as "laptop." or an empty string, falls back to
     * HostName.
     */
    public Optional<String> getSelfHostName() throws Exception {
        var out = build(cc -> cc.add("status", "--json")).readStdoutOrThrow();
        var json = JacksonMapper.getDefault().readTree(out);
        var peers = json.required("Peer");
        if (peers.isNull()) {
            var health = json.get("Health");
            var string = health != null && health.isArray() && !health.isEmpty()
                    ? "\n\n"
                            + StreamSupport.stream(health.spliterator(), false)
                                    .map(JsonNode::asText)
                                    .collect(Collectors.joining(" "))
                    : "";
            throw ErrorEventFactory.expected(
                    new IllegalStateException("Failed to communicate with tailscale daemon. Is it running?" + string));
        }
        var self = json.get("Self");
        if (self == null) {
            return Optional.empty();
        }

        var dns = self.required("DNSName").asText();
        var dnsPattern = Pattern.compile("^(.+?)\\..+$");
        var dnsMatcher = dnsPattern.matcher(dns);
        if (dnsMatcher.matches()) {
            return Optional.of(dnsMatcher.group(1));
        }

        return Optional.of(self.required("HostName").textValue());
    }

    /**
     * Builds one device entry per node, with Self first and then each Peer, all parented to the
     * given tailnet entry. Nodes carrying the tag compared below are skipped, as are nodes whose
     * derived host name is blank. Missing ID, DNSName, ExitNode, ExitNodeOption or Online fields
     * make required throw.
     */
    public List<DataStoreEntryRef<TailscaleDeviceStore>> listPeers(DataStoreEntryRef<TailnetStore> self)
            throws Exception {
        var out = build(cc -> cc.add("status", "--json")).readStdoutOrThrow();
        var json = JacksonMapper.getDefault().readTree(out);
        var peers = json.required("Peer");
        if (peers.isNull()) {
            var health = json.get("Health");
            var string = health != null && health.isArray() && !health.isEmpty()
                    ? "\n\n"
                            + StreamSupport.stream(health.spliterator(), false)
                                    .map(JsonNode::asText)
                                    .collect(Collectors.joining(" "))
                    : "";
            throw ErrorEventFactory.expected(
                    new IllegalStateException("Failed to communicate with tailscale daemon. Is it running?" + string));
        }

        var stores = new ArrayList<DataStoreEntryRef<TailscaleDeviceStore>>();
        var nodes = new ArrayList<JsonNode>();
        var selfNode = json.get("Self");
        if (selfNode != null) {
            nodes.add(selfNode);
        }
        // Peer is an object keyed per node; iterating it yields the node objects.
        peers.iterator().forEachRemaining(nodes::add);

        // Labelled so that a matching tag found in the inner loop skips the whole node.
        nextNode:
        for (var node : nodes) {
            var tags = node.get("Tags");
            if (tags != null && tags.isArray()) {
                for (var tag : tags) {
                    if (tag.asText().equals("tag:mullvad-exit-node")) {
                        continue nextNode;
                    }
                }
            }

            var id = node.required("ID").asText();
            var dns = node.required("DNSName").asText();
            var dnsPattern = Pattern.compile("^(.+?)\\..+$");
            var dnsMatcher = dnsPattern.matcher(dns);
            String hostName;
            if (dnsMatcher.matches()) {
                hostName = dnsMatcher.group(1);
            } else {
                hostName = node.required("HostName").asText();
            }

            if (hostName.isBlank()) {
                continue;
            }

            // The host name leads the address list, followed by each TailscaleIPs entry that has
            // no slash, so prefix-style entries are left out.
            var addresses = new ArrayList<String>();
            addresses.add(hostName);
            var addrs = node.get("TailscaleIPs");
            if (addrs != null && addrs.isArray()) {
                for (var addr : addrs) {
                    if (!addr.asText().contains("/")) {
                        addresses.add(addr.asText());
                    }
                }
            }

            // SSH support is inferred from the mere presence of sshHostKeys, whatever its value. A
            // node counts as an exit node when it is one or offers to be one.
            var ssh = node.get("sshHostKeys") != null;
            var exitNode = node.required("ExitNode").asBoolean()
                    || node.required("ExitNodeOption").asBoolean();
            var online = node.required("Online").asBoolean();
            var e = DataStoreEntry.createNew(
                    DataStoreFormatter.formatHostName(hostName, Integer.MAX_VALUE),
                    TailscaleDeviceStore.builder()
                            .useTailscaleSsh(ssh)
                            .parent(self)
                            .id(id)
                            .identity(self != null ? IdentityValue.ofBreakout(self.get()) : null)
                            .build());
            // The textual state mirrors the online flag, so a device shows "Online" or "Offline"
            // without another lookup.
            e.setStorePersistentState(TailscaleDeviceState.builder()
                    .address(HostAddress.of(hostName, addresses))
                    .ssh(ssh)
                    .online(online)
                    .state(online ? "Online" : "Offline")
                    .exitNode(exitNode)
                    .build());
            stores.add(e.ref());
        }
        return stores;
    }

    /**
     * Repeats the node parsing of listPeers for the one node whose ID equals the store's id. It
     * skips the tag filter, the blank-name filter and the unreachable-daemon check, and returns
     * empty when no node matches.
     */
    @SneakyThrows
    public Optional<TailscaleDeviceState> findDevice(TailscaleDeviceStore store) {
        var out = build(cc -> cc.add("status", "--json")).readStdoutOrThrow();
        var json = JacksonMapper.getDefault().readTree(out);

        var nodes = new ArrayList<JsonNode>();
        var self = json.get("Self");
        if (self != null) {
            nodes.add(self);
        }
        var peers = json.required("Peer");
        peers.iterator().forEachRemaining(nodes::add);

        for (var node : nodes) {
            var id = node.required("ID").asText();
            if (store.getId().equals(id)) {
                var dns = node.required("DNSName").asText();
                var dnsPattern = Pattern.compile("^(.+?)\\..+$");
                var dnsMatcher = dnsPattern.matcher(dns);
                String hostName;
                if (dnsMatcher.matches()) {
                    hostName = dnsMatcher.group(1);
                } else {
                    hostName = node.required("HostName").asText();
                }
                var addresses = new ArrayList<String>();
                addresses.add(hostName);
                var addrs = node.get("TailscaleIPs");
                if (addrs != null && addrs.isArray()) {
                    for (var addr : addrs) {
                        if (!addr.asText().contains("/")) {
                            addresses.add(addr.asText());
                        }
                    }
                }

                var ssh = node.get("sshHostKeys") != null;
                var exitNode = node.required("ExitNode").asBoolean()
                        || node.required("ExitNodeOption").asBoolean();
                var online = node.required("Online").asBoolean();
                return Optional.ofNullable(TailscaleDeviceState.builder()
                        .address(HostAddress.of(hostName, addresses))
                        .ssh(ssh)
                        .state(online ? "Online" : "Offline")
                        .online(online)
                        .exitNode(exitNode)
                        .build());
            }
        }

        return Optional.empty();
    }

    @Override
    public CommandView start() throws Exception {
        // Satisfies CommandView by starting the shell and returning this command.
        return startShell();
    }
}
