/*
 * Drives the netbird command-line client: every command starts from the "netbird" executable, gets
 * an error formatter and exception converter, and is elevated unless the shell already runs as
 * root. On the web desktop distribution, the first build also checks for the tun device and starts
 * the daemon if its socket is missing. A static flag shared by every instance guards that check.
 * Profiles come from the text table printed by "profile list", while peers and management URLs
 * come from "status --json". Status describes only the selected profile, so callers select a
 * profile before reading it. When status reports that login is needed, a dialog collects login
 * options and runs "up" in a terminal.
 */
package io.miraria.ext.proc.netbird;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.comp.base.TextFieldComp;
import io.miraria.app.ext.HostAddress;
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
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.FilePath;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.proc.cloud.CloudHostSshState;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;

public class NetbirdCommandView extends CommandViewBase {

    /**
     * Static, so the web desktop setup runs at most once per process across all views; it is set
     * even when the tun device is missing, so the documentation page opens only once.
     */
    private static boolean webtopSetupDone;

    public NetbirdCommandView(ShellControl shellControl) {
        super(shellControl);
    }

    /**
     * Cuts each line so it starts at its first "[" and keeps whole any line without one, then
     * drops repeated lines anywhere in the output. For example, "a [E] x" and "b [E] x" collapse
     * to the single line "[E] x".
     */
    private static String cleanErrorOutput(String str) {
        return str.lines()
                .map(s -> {
                    var errIndex = s.indexOf("[");
                    return errIndex == -1 ? s : s.substring(errIndex);
                })
                .distinct()
                .collect(Collectors.joining("\n"));
    }

    /**
     * Only process failures whose output mentions the CLI interface connection are rewrapped with
     * a hint about the daemon; every other throwable is returned unchanged.
     */
    private static Throwable convertException(Throwable originalException) {

        // ERROR exit code: 1, command: netbird version, output:
        // failed to connect to service CLI interface: context
        // deadline exceeded
        // status = StatusCode(StatusUnknown), message = "context
        // deadline exceeded"

        if (!(originalException instanceof ProcessOutputException processOutputException)) {
            return originalException;
        }

        if (!processOutputException.getOutput().contains("connect to service CLI interface")) {
            return originalException;
        }

        var msg = "Failed to communicate with the netbird daemon. Is it running? Original error";
        var newEx = ProcessOutputException.withPrefix(msg, processOutputException);
        // Attaches the daemon documentation link to the error event for the wrapped exception
        // before it is handed back to the caller.
        ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(newEx)
                .documentationLink(DocumentationLink.NETBIRD_DAEMON));
        return newEx;
    }

    /**
     * Returns a new builder on each call, so arguments added for one command never carry over into
     * the next.
     */
    private static CommandBuilder baseCommand() {
        return CommandBuilder.of().addFile("netbird");
    }

    @Override
    protected CommandControl build(Consumer<CommandBuilder> commandBuilderConsumer) throws Exception {
        // Runs only until the first build has passed through here, and only on the web desktop
        // distribution; on any other distribution the block is skipped entirely.
        if (!webtopSetupDone && AppDistributionType.get() == AppDistributionType.WEBTOP) {
            // The exit status of "test -e" decides whether the tun device exists, so nothing needs
            // to be parsed.
            var webTunFileExists = LocalShell.getShell()
                    .command(
                            CommandBuilder.of()
                                    .add("test", "-e")
                                    .addFile("/dev/net/tun"))
                    .executeAndCheck();
            if (!webTunFileExists) {
                DocumentationLink.WEBTOP_TUN.open();
            } else {
                // A missing daemon socket is taken to mean the service is not running; it is
                // started elevated, and the one-second sleep gives it time before the real command
                // below runs.
                var daemonSockExists =
                        LocalShell.getShell().view().fileExists(FilePath.of("/var/run/netbird.sock"));

                if (!daemonSockExists) {
                    var daemonStart = LocalShell.getShell()
                            .command(
                                    CommandBuilder.of()
                                            .add("netbird", "service", "start"));
                    daemonStart.elevated(ElevationFunction.elevated("netbird"));
                    daemonStart.execute();
                    ThreadHelper.sleep(1000);
                }
            }
            webtopSetupDone = true;
        }

        var b = baseCommand();
        // The consumer appends the subcommand and its arguments after "netbird", for example
        // "status --json".
        commandBuilderConsumer.accept(b);
        // ifNotRoot means a root shell runs netbird directly, while any other shell elevates it.
        return shellControl
                .command(b)
                .withErrorFormatter(NetbirdCommandView::cleanErrorOutput)
                .withExceptionConverter(NetbirdCommandView::convertException)
                .elevated(ElevationFunction.ifNotRoot(ElevationFunction.elevated("netbird")));
    }

    public NetbirdCommandView startShell() throws Exception {
        shellControl.start();
        return this;
    }

    /**
     * Judged only by the exit status of "--help"; it bypasses build, so it neither triggers the
     * web desktop setup nor elevates.
     */
    public boolean isInstalled() throws Exception {
        return shellControl
                .command(baseCommand().add("--help"))
                .withErrorFormatter(NetbirdCommandView::cleanErrorOutput)
                .withExceptionConverter(NetbirdCommandView::convertException)
                .executeAndCheck();
    }

    /**
     * Keeps only the first stdout line, or "?" when there is no output; stdout "X" becomes
     * "netbird vX".
     */
    public String getVersion() throws Exception {
        var version = shellControl
                .command(baseCommand().add("version"))
                .readStdoutOrThrow()
                .lines()
                .findFirst()
                .orElse("?");
        return "netbird v" + version;
    }

    public boolean isDisconnected() throws Exception {
        // Only stdout (index 0) is searched for the disconnected marker; stderr is ignored.
        var output = build(commandBuilder -> commandBuilder.add("status")).readStdoutAndStderr();

        if (output[0].contains("Management: Disconnected")) {
            return true;
        }

        return false;
    }

    public void logout() throws Exception {
        build(commandBuilder -> commandBuilder.add("logout")).executeAndCheck();
    }

    /**
     * Blocks on a modal dialog; if it closes without OK, show stays false and no command runs. The
     * URL and key are passed only when they are not blank.
     */
    @SneakyThrows
    private void showLoginDialog() {
        var url = new SimpleStringProperty();
        var selfHosted = new SimpleBooleanProperty();
        var key = new SimpleStringProperty();
        var optionsBuilder = new OptionsBuilder()
                .nameAndDescription("netbirdSelfhosted")
                .addToggle(selfHosted)
                .documentationLink("https://docs.netbird.io/selfhosted/selfhosted-quickstart")
                .nameAndDescription("netbirdManagementUrl")
                .addComp(
                        new TextFieldComp(url).apply(structure -> structure.get()
                                        .promptTextProperty()
                                        .bind(Bindings.createStringBinding(
                                                () -> {
                                                    // The toggle changes only the prompt text, not the
                                                    // value; an empty URL field still adds no flag, so
                                                    // the client's default is used.
                                                    if (selfHosted.get()) {
                                                        return "https://api.self-hosted.com:33073";
                                                    } else {
                                                        return "https://api.netbird.io";
                                                    }
                                                },
                                                selfHosted))),
                        url)
                .disable(selfHosted.not())
                .documentationLink("https://docs.netbird.io/how-to/cli#login")
                .nameAndDescription("netbirdSetupKey")
                .addString(key)
                .documentationLink("https://docs.netbird.io/how-to/register-machines-using-setup-keys");

        var option = optionsBuilder.buildComp();
        var show = new SimpleBooleanProperty();
        var modal = ModalOverlay.of("netbirdLogin", option.prefWidth(600));
        modal.addButton(ModalButton.cancel());
        modal.addButton(ModalButton.ok(() -> show.set(true)));
        modal.showAndWait();
        if (!show.get()) {
            return;
        }

        // Appends the shell dialect's concatenation operator and an echo after "up", so the
        // terminal prints a hint once login finishes, whatever shell runs it.
        var cc = build(cb -> {
            cb.add("up");
            if (url.get() != null && !url.get().isBlank()) {
                cb.add("--management-url").addQuoted(url.get());
            }
            if (key.get() != null && !key.get().isBlank()) {
                cb.add("--setup-key").addQuoted(key.get());
            }
            cb.add(sc -> sc.getShellDialect().getConcatenationOperator());
            cb.add(sc -> sc.getShellDialect()
                    .getEchoCommand(
                            "If your login was successful, clicking refresh in MiraRia should show your new profiles and peers",
                            false));
        });
        TerminalLaunch.builder()
                .command(cc)
                .logIfEnabled(false)
                .preferTabs(false)
                .title("Netbird login")
                .launch();
    }

    /**
     * Opens a bare "up" in its own terminal; used when status shows an empty fqdn, meaning this
     * machine has no peer identity yet.
     */
    @SneakyThrows
    private void runLoginInTerminal() {
        var cc = build(cb -> cb.add("up"));
        TerminalLaunch.builder()
                .command(cc)
                .logIfEnabled(false)
                .preferTabs(false)
                .title("Netbird login")
                .launch();
    }

    /**
     * Runs in three passes. First it parses the profile table into new entries, using the "✓"
     * marker for the active flag. Then it selects each profile in turn and reads its management
     * URL from status JSON. Finally it reselects the profile that was active. Between passes the
     * daemon's selected profile is changed, so callers should not rely on it until this returns.
     */
    public List<DataStoreEntryRef<NetbirdProfileStore>> loadProfiles(DataStoreEntryRef<NetbirdInstallStore> installRef)
            throws Exception {
        var out = build(b -> b.add("profile", "list")).readStdoutOrThrow();
        var lines = out.lines()
                .skip(1) // Skip header row
                .toList();
        var profiles = new ArrayList<DataStoreEntryRef<NetbirdProfileStore>>();
        for (var line : lines) {
            var trimmed = line.strip();
            // A limit of 2 puts the first token in the marker slot and the rest of the line in the
            // name; rows that do not yield two tokens after stripping are skipped.
            var split = trimmed.split("\\s+", 2);
            if (split.length != 2) {
                continue;
            }

            var selected = split[0].equals("✓");
            var name = split[1];
            var fs = NetbirdProfileStore.builder()
                    .install(installRef)
                    .name(name)
                    .build();
            var profile = DataStoreEntry.createNew(name, fs);
            profile.setStorePersistentState(
                    NetbirdProfileStore.NetbirdProfileState.builder().active(selected).build());
            profiles.add(profile.ref());
        }

        // Use status command to resolve the management api endpoint
        for (var p : profiles) {
            // Switch to profile
            selectProfile(p.getStore().getName());

            var out2 = build(b -> b.add("status", "--json")).readStdoutOrThrow();
            // Plain-text status such as "Daemon status: NeedsLogin" is not JSON, so that profile
            // simply keeps no api value.
            if (out2.startsWith("Daemon status:")) {
                continue;
            }

            var node = (ObjectNode) JacksonMapper.getDefault().readTree(out2);
            var api = node.required("management").required("url").asText().replaceAll(":\\d+$", ""); // Remove port
            p.get().setStorePersistentState(((NetbirdProfileStore.NetbirdProfileState)
                            p.get().getStorePersistentState())
                    .toBuilder()
                    .api(api)
                    .build());
        }

        // Select active profile again if there is one
        for (var p : profiles) {
            // Reads the active flag set from the "✓" marker in the first pass; only the first
            // active profile found is reselected.
            if (p.getStore().getState().isActive()) {
                selectProfile(p.getStore().getName());
                break;
            }
        }

        return profiles;
    }

    public void addProfile(String profile) throws Exception {
        build(cb -> {
                    cb.add("profile", "add").addQuoted(profile);
                })
                .execute();
    }

    /**
     * Does nothing if the profile is already active or does not appear in the list; otherwise it
     * issues a single "profile select". Callers use it before any status read that must describe a
     * given profile.
     */
    public void selectProfile(String profile) throws Exception {
        var out = build(b -> b.add("profile", "list")).readStdoutOrThrow();
        var lines = out.lines()
                .skip(1) // Skip header row
                .toList();
        for (var line : lines) {
            var trimmed = line.strip();
            var split = trimmed.split("\\s+", 2);
            if (split.length != 2) {
                continue;
            }

            var active = split[0].equals("✓");
            var name = split[1];
            if (profile.equals(name) && active) {
                return;
            }

            if (profile.equals(name)) {
                build(b -> b.add("profile", "select").addQuoted(profile))
                        .execute();
                return;
            }
        }
    }

    /**
     * One row of the peer list: the first label of the fqdn, the WireGuard-style public key, the
     * status text and the reachable addresses.
     */
    @Getter
    @AllArgsConstructor
    @ToString
    @EqualsAndHashCode
    public static final class PeerEntry {
        private final String name;
        private final String publicKey;
        private final String state;
        private final List<String> addresses;
    }

    /**
     * Selects the profile, stores its management URL without the port, then lists this machine
     * first as "Connected" with only its fqdn, followed by every peer in the status details.
     */
    public List<PeerEntry> getPeers(DataStoreEntryRef<NetbirdProfileStore> store) throws Exception {
        selectProfile(store.getStore().getName());

        var node = getStatusJson();
        var url = node.required("management").required("url").asText().replaceAll(":\\d+$", ""); // Remove port
        store.getStore().setState(store.getStore().getState().toBuilder()
                .api(url)
                .build());

        var peers = new ArrayList<PeerEntry>();
        var selfFqdn = node.required("fqdn").asText();
        // An empty fqdn means the profile is not logged in, so a login terminal opens and an empty
        // list is returned instead of peers.
        if (selfFqdn.isEmpty()) {
            runLoginInTerminal();
            return List.of();
        }

        var selfPublicKey = node.required("publicKey").asText();
        // "laptop.example.net" becomes the name "laptop"; an fqdn without dots is used whole.
        var firstSegment = selfFqdn.split("\\.")[0];
        peers.add(new PeerEntry(firstSegment, selfPublicKey, "Connected", List.of(selfFqdn)));

        for (JsonNode jsonNode : node.required("peers").required("details")) {
            var peerFqdn = jsonNode.required("fqdn").asText();
            var peerPublicKey = jsonNode.required("publicKey").asText();
            firstSegment = peerFqdn.split("\\.")[0];
            var peerConnectionState =
                    jsonNode.required("status").asText();
            var peerIp = jsonNode.required("netbirdIp").asText();
            var addresses = new ArrayList<String>();
            addresses.add(peerFqdn);

            // Don't add the peer connection IP if it is a prefix
            if (!peerIp.contains("/")) {
                addresses.add(peerIp);
            }

            var e = new PeerEntry(firstSegment, peerPublicKey, peerConnectionState, addresses);
            peers.add(e);
        }

        return peers;
    }

    /**
     * Both plain-text status cases throw an exception marked expected and omitted, so the current
     * operation aborts. Only NeedsLogin and LoginFailed first open the login dialog, and the user
     * retries afterwards. Any other output is parsed as a JSON object.
     */
    @SneakyThrows
    private ObjectNode getStatusJson() {
        var out = build(cb -> cb.add("status", "--json")).readStdoutOrThrow();
        if (out.startsWith("Daemon status: NeedsLogin") || out.startsWith("Daemon status: LoginFailed")) {
            showLoginDialog();
            var ex = new IllegalStateException(out);
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex).expected().omit());
            throw ex;
        }
        if (out.startsWith("Daemon status:")) {
            var ex = new IllegalStateException(out);
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex).expected().omit());
            throw ex;
        }

        return (ObjectNode) JacksonMapper.getDefault().readTree(out);
    }

    /**
     * Looks the key up in the status of whichever profile is currently selected; it does not
     * select one. A match on this machine's own key returns "Connected" with its fqdn, and an
     * unknown key returns empty.
     */
    public Optional<CloudHostSshState> findPeerAddress(String publicKey) {
        var node = getStatusJson();
        var selfFqdn = node.required("fqdn").asText();
        if (selfFqdn.isEmpty()) {
            runLoginInTerminal();
            return Optional.empty();
        }

        var selfPublicKey = node.required("publicKey").asText();
        if (publicKey.equals(selfPublicKey)) {
            return Optional.ofNullable(CloudHostSshState.builder()
                    .state("Connected")
                    .address(HostAddress.of(selfFqdn))
                    .build());
        }

        for (JsonNode jsonNode : node.required("peers").required("details")) {
            var peerPublicKey = jsonNode.required("publicKey").asText();
            if (publicKey.equals(peerPublicKey)) {
                var peerConnectionState =
                        jsonNode.required("status").asText();
                var peerFqdn = jsonNode.required("fqdn").asText();
                var peerIp = jsonNode.required("netbirdIp").asText();
                var addresses = new ArrayList<String>();
                addresses.add(peerFqdn);

                // Don't add the peer connection IP if it is a prefix
                if (!peerIp.contains("/")) {
                    addresses.add(peerIp);
                }

                return Optional.ofNullable(CloudHostSshState.builder()
                        .state(peerConnectionState)
                        .address(HostAddress.of(addresses))
                        .build());
            }
        }

        return Optional.empty();
    }

    @Override
    public CommandView start() throws Exception {
        return startShell();
    }
}
