/*
 * Wraps the netbird CLI for one shell so the app can list profiles, switch between them, log in
 * and read peers. Every call goes through build, which prepends the netbird executable, lets the
 * caller add arguments, and attaches an error formatter and exception converter. The JSON from
 * "status --json" is the main data source, and getStatusJson opens a login dialog when the daemon
 * reports it needs a login. Most commands act on whichever profile the daemon has selected, so
 * callers such as listProfiles and getPeers call selectProfile first. That shared daemon selection
 * is the state these methods depend on.
 */
package io.miraria.ext.proc.netbird;

import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.comp.base.TextFieldComp;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandView;
import io.miraria.app.process.CommandViewBase;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.app.update.AppDistributionType;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FilePath;
import io.miraria.app.ext.HostAddress;
import io.miraria.core.JacksonMapper;
import io.miraria.app.util.ThreadHelper;
import io.miraria.ext.proc.cloud.CloudHostSshStoreState;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

import lombok.SneakyThrows;
import lombok.Value;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class NetbirdCommandView extends CommandViewBase {

    /**
     * Static, so the WEBTOP tun and service check in build runs at most once per JVM across all
     * instances. It is set even when the tun device is missing, so the documentation page opens
     * only once.
     */
    private static boolean webtopInitialized;

    public NetbirdCommandView(ShellControl shellControl) {
        super(shellControl);
    }

    /**
     * Cuts each line down to the text from its first '[' onward, then drops repeated lines; lines
     * without '[' stay whole. For example, "time ERRO [client] failed" becomes "[client] failed",
     * and two such identical results collapse into one line.
     */
    private static String formatErrorOutput(String output) {
        return output.lines()
                .map(line -> {
                    if (!line.contains("[")) {
                        return line;
                    }

                    return line.substring(line.indexOf("["));
                })
                .distinct()
                .collect(Collectors.joining("\n"));
    }

    /**
     * Only process failures whose output mentions the CLI interface connection are rewritten; they
     * get a prefixed message and an error event preconfigured with the daemon documentation link.
     * Any other throwable is returned unchanged.
     */
    static Throwable convertException(Throwable throwable) {
        if (throwable instanceof ProcessOutputException pe && pe.getOutput().contains("connect to service CLI interface")) {
            var converted = ProcessOutputException.withPrefix("Failed to communicate with the netbird daemon. Is it running? Original error", pe);
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(converted).documentationLink(DocumentationLink.NETBIRD_DAEMON));
            return converted;
        }

        return throwable;
    }

    private static CommandBuilder baseCommand() {
        return CommandBuilder.of().addFile("netbird");
    }

    /**
     * Every command method relies on this, so the WEBTOP setup below runs before the first netbird
     * command of the session.
     */
    @Override
    protected CommandControl build(Consumer<CommandBuilder> arg) throws Exception {
        // On webtop, check for the tun device once and start the netbird service if its socket is missing
        if (!webtopInitialized && AppDistributionType.get() == AppDistributionType.WEBTOP) {
            // These WEBTOP checks run on the local shell, not on this view's shell, because they
            // prepare the local machine.
            var tunExists = LocalShell.getShell()
                            .command(CommandBuilder.of().add("test", "-e").addFile("/dev/net/tun"))
                            .executeAndCheck();
            if (!tunExists) {
                DocumentationLink.WEBTOP_TUN.open();
            } else {
                // The service is started only when the tun device exists and the daemon socket is
                // absent. The one-second sleep gives the service time to come up before the first
                // real command runs.
                var fileExists = LocalShell.getShell().view().fileExists(FilePath.of("/var/run/netbird.sock"));
                if (!fileExists) {
                    var command = LocalShell.getShell().command(CommandBuilder.of().add("netbird", "service", "start"));
                    command.elevated(ElevationFunction.elevated("netbird"));
                    command.execute();
                    ThreadHelper.sleep(1000);
                }
            }

            webtopInitialized = true;
        }

        // The caller's arguments are appended after the executable, so the consumer only adds
        // subcommands and flags.
        var s = baseCommand();
        arg.accept(s);
        return shellControl
                .command(s)
                .withErrorFormatter(NetbirdCommandView::formatErrorOutput)
                .withExceptionConverter(NetbirdCommandView::convertException);
    }

    public NetbirdCommandView startShell() throws Exception {
        shellControl.start();
        return this;
    }

    /**
     * Support is judged only by whether "netbird --help" exits successfully.
     */
    public boolean isSupported() throws Exception {
        return shellControl
                .command(baseCommand().add("--help"))
                .withErrorFormatter(NetbirdCommandView::formatErrorOutput)
                .withExceptionConverter(NetbirdCommandView::convertException)
                .executeAndCheck();
    }

    public boolean isDaemonRunning() throws Exception {
        var stdout = shellControl
                .command(baseCommand().add("status"))
                .withErrorFormatter(NetbirdCommandView::formatErrorOutput)
                .withExceptionConverter(NetbirdCommandView::convertException)
                .readStdoutIfPossible();
        // If stdout cannot be read, the result is false, the same as when the "Daemon version:"
        // marker is absent.
        return stdout.map(s -> s.contains("Daemon version:")).orElse(false);
    }

    public String getVersion() throws Exception {
        var stdout = shellControl.command(baseCommand().add("version")).readStdoutOrThrow();
        // Only the first line of the version output is used, and an empty output yields "?". For
        // example, "0.28.0" gives "netbird v0.28.0".
        var ver = stdout.lines().findFirst().orElse("?");
        return "netbird v%s".formatted(ver);
    }

    public boolean needsLogin() throws Exception {
        var output = build((s) -> {
                    s.add("status");
                })
                .readStdoutAndStderr();
        // Checks only the first element of the returned output pair. A disconnected management
        // line anywhere in it counts, while the two daemon states must be at its start.
        if (output[0].contains("Management: Disconnected")
                || output[0].startsWith("Daemon status: NeedsLogin")
                || output[0].startsWith("Daemon status: LoginFailed")) {
            return true;
        }

        return false;
    }

    @SneakyThrows
    public void logout() {
        var control = build((s) -> {
            s.add("logout");
        });
        control.executeAndCheck();
    }

    @SneakyThrows
    public void login() {
        var serverUrl = new SimpleStringProperty();
        var selfhosted = new SimpleBooleanProperty();
        var setupKey = new SimpleStringProperty();
        // The management URL field is editable only while the self-hosted toggle is on, and its
        // prompt text switches between the two example URLs.
        var options = new OptionsBuilder()
                .nameAndDescription("netbirdSelfhosted")
                .addToggle(selfhosted)
                .documentationLink("https://docs.netbird.io/selfhosted/selfhosted-quickstart")
                .nameAndDescription("netbirdManagementUrl")
                .addComp(new TextFieldComp(serverUrl).apply(r -> {
                    r.promptTextProperty().bind(Bindings.createStringBinding(() -> {
                        return selfhosted.get() ? "https://api.self-hosted.com:33073" : "https://api.netbird.io";
                    }, selfhosted));
                }), serverUrl)
                .disable(selfhosted.not())
                .documentationLink("https://docs.netbird.io/how-to/cli#login")
                .nameAndDescription("netbirdSetupKey")
                .addString(setupKey)
                .documentationLink("https://docs.netbird.io/how-to/register-machines-using-setup-keys")
                .buildComp();
        var confirmed = new SimpleBooleanProperty();
        var modal = ModalOverlay.of("netbirdLogin", options.prefWidth(600));
        modal.addButton(ModalButton.cancel());
        modal.addButton(ModalButton.ok(() -> {
            confirmed.set(true);
        }));
        modal.showAndWait();
        // Cancelling the dialog leaves the daemon untouched, because confirmed is set only by the
        // OK button.
        if (!confirmed.get()) {
            return;
        }

        var control = build((s) -> {
            s.add("up");
            // The URL is passed whenever it is non-blank, so a value typed before the toggle was
            // switched off is still sent. The toggle gates only editing.
            if (serverUrl.get() != null && !serverUrl.get().isBlank()) {
                s.add("--management-url").addQuoted(serverUrl.get());
            }
            if (setupKey.get() != null && !setupKey.get().isBlank()) {
                s.add("--setup-key").addQuoted(setupKey.get());
            }
            // The dialect's concatenation operator chains the echo after "up", so the hint is
            // printed in the same terminal once the login command ends.
            s.add(preferences -> preferences.getShellDialect().getConcatenationOperator());
            s.add(preferences -> preferences.getShellDialect()
                    .getEchoCommand(
                            "If your login was successful, clicking refresh in MiraRia should show your new profiles and peers",
                            false));
        });
        // The command runs in a separate terminal window and this method returns without waiting
        // for the login to finish.
        TerminalLaunch.builder()
                .command(control)
                .logIfEnabled(false)
                .preferTabs(false)
                .title("Netbird login")
                .launch();
    }

    /**
     * A bare "netbird up" with no URL or key, used when status shows an empty fqdn.
     */
    @SneakyThrows
    private void loginInTerminal() {
        var control = build((s) -> {
            s.add("up");
        });
        TerminalLaunch.builder()
                .command(control)
                .logIfEnabled(false)
                .preferTabs(false)
                .title("Netbird login")
                .launch();
    }

    /**
     * Runs three passes. First it parses "profile list" into new entries carrying their active
     * flag. Then it selects each profile in turn to record its management URL. Finally it
     * reselects the profile that was active, so the daemon ends with the same selection it started
     * with.
     */
    public List<DataStoreEntryRef<NetbirdProfileStore>> listProfiles(DataStoreEntryRef<NetbirdInstallStore> installStore)
            throws Exception {
        var stdout = build((s) -> {
                    s.add("profile", "list");
                })
                .readStdoutOrThrow();
        // The first line of the listing is skipped as a header.
        var list = stdout.lines().skip(1).toList();
        var names = new ArrayList<DataStoreEntryRef<NetbirdProfileStore>>();
        for (var line : list) {
            var stripped = line.strip();
            var parts = stripped.split("\\s+", 2);
            var markedCurrent = parts.length == 2 && parts[0].equals("\u2713") || parts[0].equals("\u2717");
            // If the first token is a marker, the name follows it and the marker decides the
            // selection. Otherwise only a check mark as the second token selects. For example, "✓
            // work" gives name "work" and selected true, and "home" gives name "home" and selected
            // false.
            var selected = markedCurrent ? parts[0].equals("\u2713") : parts.length > 1 && parts[1].equals("\u2713");
            var name = markedCurrent ? parts[1] : parts[0];
            var store = DataStoreEntry.createNew(
                    name, NetbirdProfileStore.builder().install(installStore).name(name).build());
            store.setStorePersistentState(
                    NetbirdProfileStore.State.builder().active(selected).build());
            names.add(store.ref());
        }

        for (var ref : names) {
            selectProfile(ref.getStore().getName());
            var statusOutput = build((s) -> {
                        s.add("status").add("--json");
                    })
                    .readStdoutOrThrow();
            // Plain text starting with "Daemon status:" is not JSON, so such profiles are skipped
            // and keep no api value.
            Optional<ObjectNode> statusOptional = !statusOutput.startsWith("Daemon status:")
                    ? Optional.ofNullable((ObjectNode)
                            JacksonMapper.getDefault().readTree(statusOutput))
                    : Optional.empty();
            if (statusOptional.isEmpty()) {
                continue;
            }

            var status = statusOptional.get();
            var managementUrl = status.required("management").required("url").asText();
            // Strip port
            var managementUrlStripped = managementUrl.replaceAll(":\\d+$", "");
            ref.get()
                    .setStorePersistentState(((NetbirdProfileStore.State) ref.get().getStorePersistentState()).toBuilder()
                            .api(managementUrlStripped)
                            .build());
        }

        for (var ref : names) {
            // This reads the active flag set in the first pass, not the daemon's current state,
            // which the second pass has changed.
            if (ref.getStore().getState().isActive()) {
                selectProfile(ref.getStore().getName());
                break;
            }
        }

        return names;
    }

    @SneakyThrows
    public void addProfile(String name) {
        var control = build((s) -> {
            s.add("profile", "add").addQuoted(name);
        });
        // Runs without an exit check, so a failure to add does not throw here.
        control.execute();
    }

    /**
     * Re-reads the profile list on each call and only considers lines with two tokens. It runs
     * "profile select" only when the named profile is not already checked, and does nothing if the
     * name is absent.
     */
    @SneakyThrows
    public void selectProfile(String name) {
        var stdout = build((s) -> {
                    s.add("profile", "list");
                })
                .readStdoutOrThrow();
        var list = stdout.lines().skip(1).toList();
        for (var line : list) {
            var stripped = line.strip();
            var parts = stripped.split("\\s+", 2);
            if (parts.length == 2) {
                var selected = parts[0].equals("\u2713");
                var currentName = parts[1];
                if (name.equals(currentName) && selected) {
                    return;
                } else if (name.equals(currentName)) {
                    var control = build((s) -> {
                        s.add("profile", "select").addQuoted(name);
                    });
                    control.execute();
                    return;
                }
            }
        }
    }

    /**
     * Returns the local machine first with the fixed state "Connected", then one entry per peer in
     * status order. As a side effect it stores the port-stripped management URL on the profile
     * state.
     */
    public List<PeerEntry> getPeers(DataStoreEntryRef<NetbirdProfileStore> ref) {
        selectProfile(ref.getStore().getName());
        var status = getStatusJson();
        var managementUrl = status.required("management").required("url").asText();
        // Strip port
        var managementUrlStripped = managementUrl.replaceAll(":\\d+$", "");
        ref.getStore().setState(ref.getStore().getState().toBuilder().api(managementUrlStripped).build());

        var entries = new ArrayList<PeerEntry>();
        var hostname = status.required("fqdn").asText();
        // An empty fqdn is treated as not logged in, so a terminal login is opened and no peers
        // are returned.
        if (hostname.isEmpty()) {
            loginInTerminal();
            return List.of();
        }

        var key = status.required("publicKey").asText();
        // The display name is the first DNS label, so "laptop.example.net" gives "laptop".
        var name = hostname.split("\\.")[0];
        // Only add the IP if it has no routing prefix
        var ips = status.required("netbirdIp").asText();
        var addresses = new ArrayList<String>();
        addresses.add(hostname);
        if (!ips.contains("/")) {
            addresses.add(ips);
        }

        entries.add(new PeerEntry(name, key, "Connected", addresses));
        for (var netbirdPeer : status.required("peers").required("details")) {
            hostname = netbirdPeer.required("fqdn").asText();
            key = netbirdPeer.required("publicKey").asText();
            name = hostname.split("\\.")[0];
            var state = netbirdPeer.required("status").asText();
            ips = netbirdPeer.required("netbirdIp").asText();
            addresses = new ArrayList<String>();
            addresses.add(hostname);
            if (!ips.contains("/")) {
                addresses.add(ips);
            }

            entries.add(new PeerEntry(name, key, state, addresses));
        }

        return entries;
    }

    public Optional<String> getFqdn() {
        var status = getStatusJson();
        var hostname = status.required("fqdn").asText();
        if (hostname.isEmpty()) {
            loginInTerminal();
            return Optional.empty();
        }

        return Optional.of(hostname);
    }

    @SneakyThrows
    private ObjectNode getStatusJson() {
        var stdout = build((s) -> {
                    s.add("status").add("--json");
                })
                .readStdoutOrThrow();
        // Not logged in
        if (stdout.startsWith("Daemon status: NeedsLogin") || stdout.startsWith("Daemon status: LoginFailed")) {
            login();
            var ex = new IllegalStateException(stdout);
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex).expected().omit());
            throw ex;
        }

        // Other errors
        if (stdout.startsWith("Daemon status:")) {
            var ex = new IllegalStateException(stdout);
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex).expected().omit());
            throw ex;
        }

        // The output is parsed as JSON only after both plain-text status forms have been ruled
        // out.
        return (ObjectNode) JacksonMapper.getDefault().readTree(stdout);
    }

    /**
     * Matches the key first against the local machine, which gets only its fqdn and the state
     * "Connected", and then against each peer. A matching peer gets its fqdn plus its IP when that
     * has no prefix. The result is empty if no key matches or if the fqdn is empty.
     */
    public Optional<CloudHostSshStoreState> findPeerByKey(String publicKey) {
        var status = getStatusJson();
        var hostname = status.required("fqdn").asText();
        if (hostname.isEmpty()) {
            loginInTerminal();
            return Optional.empty();
        }

        var key = status.required("publicKey").asText();
        if (publicKey.equals(key)) {
            return Optional.ofNullable(CloudHostSshStoreState.builder().state("Connected")
                    .address(HostAddress.of(hostname))
                    .build());
        }

        for (var peer : status.required("peers").required("details")) {
            key = peer.required("publicKey").asText();
            if (!publicKey.equals(key)) {
                continue;
            }

            var state = peer.required("status").asText();
            hostname = peer.required("fqdn").asText();
            var ips = peer.required("netbirdIp").asText();
            var addresses = new ArrayList<String>();
            addresses.add(hostname);
            if (!ips.contains("/")) {
                addresses.add(ips);
            }

            return Optional.ofNullable(CloudHostSshStoreState.builder().state(state)
                    .address(HostAddress.of(addresses))
                    .build());
        }

        return Optional.empty();
    }

    @Override
    public CommandView start() throws Exception {
        return startShell();
    }

    /**
     * Immutable peer record built by getPeers; the addresses list holds the fqdn first, then the
     * IP when it has no routing prefix.
     */
    @Value
    public static class PeerEntry {

        String name;
        String publicKey;
        String state;
        List<String> addresses;
    }
}
