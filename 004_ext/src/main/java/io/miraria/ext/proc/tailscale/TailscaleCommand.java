/*
 * Wraps the tailscale command-line client as a command view that runs its subcommands on a shell
 * connection. It parses their table or JSON output into new, unsaved data store entries for
 * accounts and peers. Most subcommands go through build, which first runs a one-time webtop check
 * that may start a tailscaled daemon. Build then puts the binary path first and attaches error
 * handling and elevation. listAccounts and switchAccount both read the `switch --list` table,
 * while listPeers and findPeer both read the Peer object of `status --json`.
 */
package io.miraria.ext.proc.tailscale;

import com.fasterxml.jackson.databind.JsonNode;

import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.LocalStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandView;
import io.miraria.app.process.CommandViewBase;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.app.update.AppDistributionType;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.ThreadHelper;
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

public class TailscaleCommand extends CommandViewBase {

    /**
     * Error text is returned unchanged, so every command built here shows the client's own
     * message.
     */
    private static String formatError(String s) {
        return s;
    }

    /**
     * Process failures whose output mentions "Logged out" are kept as they are, so the login state
     * stays visible. Other process failures get a prefix pointing at the daemon, and any other
     * throwable passes through untouched.
     */
    private static Throwable convertException(Throwable throwable) {
        if (throwable instanceof ProcessOutputException e) {
            if (e.getOutput().contains("Logged out")) {
                return e;
            }

            return ProcessOutputException.withPrefix(
                    "Failed to communicate with the tailscale daemon. Is it running? Original error", e);
        }

        return throwable;
    }

    /**
     * The binary is picked by the OS type of the shell that runs the command, not the local
     * machine. On macOS it is the full path inside the application bundle, and elsewhere the name
     * is looked up on the PATH.
     */
    private static CommandBuilder baseCommand() {
        return CommandBuilder.of().add(control -> {
            if (control.getOsType() == OsType.MACOS) {
                return "/Applications/Tailscale.app/Contents/MacOS/Tailscale";
            }

            return "tailscale";
        });
    }

    /**
     * Static, so it is shared by every instance. Once the webtop check in build completes, later
     * builds in the process skip it.
     */
    private static boolean tunChecked;

    public TailscaleCommand(ShellControl shellControl) {
        super(shellControl);
    }

    @Override
    protected CommandControl build(Consumer<CommandBuilder> consumer) throws Exception {
        // Only the webtop distribution is checked. If /dev/net/tun is missing, the documentation
        // link opens. Otherwise, if `tailscale status` on the local shell cannot reach tailscaled,
        // an elevated daemon is launched in the background. The flag is set after either branch,
        // so a missing device opens the link only once. If an exception escapes first, the check
        // repeats on the next build.
        if (!tunChecked && AppDistributionType.get() == AppDistributionType.WEBTOP) {
            var exists = LocalShell.getShell()
                    .command(CommandBuilder.of().add("test", "-e").addFile("/dev/net/tun"))
                    .executeAndCheck();
            if (!exists) {
                DocumentationLink.WEBTOP_TUN.open();
            } else {
                // Check if some daemon is listening
                var output =
                        LocalShell.getShell().command(CommandBuilder.of().add("tailscale", "status")).readStdoutAndStderr();
                // Index 1 is the second element of the output pair returned for the local status
                // call.
                if (output[1].contains("failed to connect to local tailscaled")) {
                    var sc = new LocalStore().shellFunction().control().subShell(ShellDialects.SH);
                    sc.elevated(ElevationFunction.elevated("tailscale"));
                    try (var sc2 = sc.start()) {
                        sc2.command(sc2.getShellDialect()
                                        .launchAsnyc(CommandBuilder.of().add("tailscaled", "--state=tailscaled.state")))
                                .execute();
                        // The one-second pause gives the freshly launched daemon time to start
                        // before the requested command runs.
                        ThreadHelper.sleep(1000);
                    }
                }
            }
            tunChecked = true;
        }

        // The consumer appends the subcommand and its arguments after the binary.
        var b = baseCommand();
        consumer.accept(b);
        // The command is returned unexecuted. It asks for elevation as tailscale only when the
        // shell is not already root.
        return shellControl
                .command(b)
                .withErrorFormatter(TailscaleCommand::formatError)
                .withExceptionConverter(TailscaleCommand::convertException)
                .elevated(ElevationFunction.ifNotRoot(ElevationFunction.elevated("tailscale")));
    }

    public TailscaleCommand startShell() throws Exception {
        shellControl.start();
        return this;
    }

    /**
     * Uses baseCommand directly instead of build, so it skips the webtop check and elevation.
     */
    public boolean isAvailable() throws Exception {
        return shellControl
                .command(baseCommand().add("--help"))
                .withErrorFormatter(TailscaleCommand::formatError)
                .withExceptionConverter(TailscaleCommand::convertException)
                .executeAndCheck();
    }

    public String getVersion() throws Exception {
        var out = shellControl
                .command(baseCommand().add("version"))
                .withErrorFormatter(TailscaleCommand::formatError)
                .withExceptionConverter(TailscaleCommand::convertException)
                .readStdoutOrThrow();
        // Only the first output line is kept, with "?" when output is empty. First line X yields
        // "tailscale vX".
        var version = out.lines().findFirst().orElse("?");
        return "tailscale v" + version;
    }

    public boolean isLoggedOut() throws Exception {
        var r = build(b -> b.add("status")).readStdoutAndStderr();
        // Only the first element of the output pair is searched for "Logged out".
        return r[0].contains("Logged out");
    }

    public List<DataStoreEntryRef<TailnetStore>> listAccounts(DataStoreEntryRef<TailscaleInstallStore> network)
            throws Exception {
        var output = build(b -> b.add("switch", "--list")).readStdoutOrThrow();
        // The first row is a header and is dropped. Each row splits on whitespace into at most
        // three fields: the second is the tailnet and the third the account. For "id  net.example
        // acct *", the tailnet is "net.example", the account is "acct" and the row is active.
        var lines = output.lines().skip(1).toList();

        var accounts = new ArrayList<DataStoreEntryRef<TailnetStore>>();
        for (var line : lines) {
            var t = line.strip();
            var split = t.split("\\s+", 3);
            // Rows with fewer than three fields cannot name both tailnet and account, so they are
            // ignored.
            if (split.length != 3) {
                continue;
            }

            var tailnet = split[1];
            var acc = split[2];
            var active = false;
            if (acc.endsWith("*")) {
                acc = acc.substring(0, acc.length() - 1).strip();
                active = true;
            }

            var ent = DataStoreEntry.createNew(tailnet, TailnetStore.builder()
                    .install(network)
                    .account(acc)
                    .tailnet(tailnet)
                    .build());
            // The active flag goes into persistent state, not the store itself.
            ent.setStorePersistentState(TailnetStore.State.builder().active(active).build());
            accounts.add(ent.ref());
        }

        // In webtop with no accounts, a terminal opens running an elevated `tailscale login`. The
        // empty list is still returned.
        if (accounts.isEmpty() && AppDistributionType.get() == AppDistributionType.WEBTOP) {
            var c = build(b -> b.add("login")).elevated(ElevationFunction.elevated("tailscale"));
            TerminalLaunch.builder()
                    .command(c)
                    .logIfEnabled(false)
                    .preferTabs(false)
                    .title("Tailscale login")
                    .launch();
        }

        return accounts;
    }

    /**
     * Checked exceptions from build and the commands are rethrown without being declared.
     */
    @SneakyThrows
    public boolean switchAccount(String newAccount) {
        var output = build(b -> b.add("switch", "--list")).readStdoutOrThrow();
        var lines = output.lines().skip(1).toList();

        for (var line : lines) {
            var t = line.strip();
            var split = t.split("\\s+", 3);
            if (split.length != 3) {
                continue;
            }

            var acc = split[2];
            var active = false;
            // A star marks the active account, and the last character is cut off before comparing.
            if (acc.contains("*")) {
                acc = acc.substring(0, acc.length() - 1).strip();
                active = true;
            }

            // An account already active needs no command. A listed but inactive account is
            // switched to by its quoted name. Both cases return true.
            if (newAccount.equals(acc) && active) {
                return true;
            } else if (newAccount.equals(acc)) {
                build(b -> b.add("switch").addQuoted(newAccount)).execute();
                return true;
            }
        }

        // No row matched the account. After running status, a login terminal opens and false is
        // returned without switching.
        build(b -> b.add("status")).execute();
        TerminalLaunch.builder()
                .title("Tailscale login")
                .command(build(b -> b.add("login")))
                .launch();
        return false;
    }

    public List<DataStoreEntryRef<TailscaleDeviceStore>> listPeers(DataStoreEntryRef<TailnetStore> tailnet)
            throws Exception {
        var output = build(b -> b.add("status", "--json")).readStdoutOrThrow();
        var js = JacksonMapper.getDefault().readTree(output);
        var peers = js.required("Peer");
        // A null Peer means the daemon gave no peer data. The Health array entries, if any, are
        // joined with spaces after a blank line and added to an expected error.
        if (peers.isNull()) {
            var health = js.get("Health");
            var msg = health != null && health.isArray()
                    ? "\n\n"
                            + StreamSupport.stream(health.spliterator(), false)
                                    .map(jsonNode -> jsonNode.asText())
                                    .collect(Collectors.joining(" "))
                    : "";
            throw ErrorEventFactory.expected(
                    new IllegalStateException("Failed to communicate with tailscale daemon. Is it running?" + msg));
        }

        var list = new ArrayList<DataStoreEntryRef<TailscaleDeviceStore>>();
        peers.iterator().forEachRemaining(jsonNode -> {
            var tags = jsonNode.get("Tags");
            var isMullvadNode = false;
            // Peers tagged tag:mullvad-exit-node are left out of the list. Untagged peers go on to
            // be parsed.
            if (tags != null && tags.isArray()) {
                for (JsonNode tag : tags) {
                    if (tag.asText().equals("tag:mullvad-exit-node")) {
                        isMullvadNode = true;
                        break;
                    }
                }
                if (isMullvadNode) {
                    return;
                }
            }

            var id = jsonNode.required("ID").asText();
            var dns = jsonNode.required("DNSName").asText();
            // The hostname is the first DNS label, so "host.tail.net." gives "host". A name
            // without a dot followed by more text, such as "host.", falls back to the HostName
            // field.
            var pattern = Pattern.compile("^(.+?)\\..+$");
            var matcher = pattern.matcher(dns);
            String hostname;
            if (matcher.matches()) {
                hostname = matcher.group(1);
            } else {
                hostname = jsonNode.required("HostName").asText();
            }
            var names = new ArrayList<String>();
            names.add(hostname);
            // A peer counts as SSH-capable when sshHostKeys is present. It counts as an exit node
            // when it is either the current exit node or offers to be one.
            var sshCapable = jsonNode.get("sshHostKeys") != null;
            var isExit = jsonNode.required("ExitNode").asBoolean()
                    || jsonNode.required("ExitNodeOption").asBoolean();
            var online = jsonNode.required("Online").asBoolean();

            // The entry name is the formatted hostname with no length limit. The identity comes
            // from the tailnet store.
            var entry = DataStoreEntry.createNew(
                    DataStoreFormatter.formatHostName(hostname, Integer.MAX_VALUE),
                    TailscaleDeviceStore.builder()
                            .tailnet(tailnet)
                            .id(id)
                            .identity(IdentityValue.ofBreakout(tailnet.get()))
                            .hostName(HostAddress.of(hostname, names))
                            .build());
            entry.setStorePersistentState(TailscaleDeviceStore.State.builder()
                    .online(online)
                    .ssh(sshCapable)
                    .exitNode(isExit)
                    .build());

            list.add(entry.ref());
        });
        return list;
    }

    @SneakyThrows
    public Optional<TailscaleDeviceStore.State> findPeer(TailscaleDeviceStore store) {
        var output = build(b -> b.add("status", "--json")).readStdoutOrThrow();
        var js = JacksonMapper.getDefault().readTree(output);
        var peers = js.required("Peer");
        // Matches by peer ID and rebuilds the same state fields as listPeers. It gives empty when
        // no peer has the store's ID.
        for (var node : peers) {
            var id = node.required("ID").asText();
            if (store.getId().equals(id)) {
                var jsonNode = node;
                var sshCapable = jsonNode.get("sshHostKeys") != null;
                var isExit = jsonNode.required("ExitNode").asBoolean()
                        || jsonNode.required("ExitNodeOption").asBoolean();
                var online = jsonNode.required("Online").asBoolean();

                return Optional.ofNullable(TailscaleDeviceStore.State.builder()
                        .online(online)
                        .ssh(sshCapable)
                        .exitNode(isExit)
                        .build());
            }
        }

        return Optional.empty();
    }

    /**
     * Starting the view only starts the underlying shell and returns this instance.
     */
    @Override
    public CommandView start() throws Exception {
        return startShell();
    }
}
