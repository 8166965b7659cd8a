/*
 * Runs the netbird command-line client through a shell and turns its output into profile and peer
 * data. Nearly every command goes through build, which puts the netbird executable first, applies
 * the error formatter and exception converter, and elevates only when the shell user is not root.
 * Profile listing selects each profile in turn to read its management URL from the JSON status,
 * then reselects the profile that was marked active. Peer queries read the same JSON status. When
 * the daemon reports it needs a login, a login dialog and terminal are opened and an expected
 * error is thrown.
 */
package io.miraria.ext.proc.netbird;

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

public class NetbirdCommandView extends CommandViewBase {

    /**
     * Shared by all instances and set after the first webtop check, whatever its outcome, so the
     * tun check, the documentation page and the daemon start happen at most once per process.
     */
    private static boolean webtopChecked;

    public NetbirdCommandView(ShellControl shellControl) {
        super(shellControl);
    }

    /**
     * Used as the error formatter for every command built here, so repeated daemon log lines
     * collapse: "t1 [client] failed" and "t2 [client] failed" both become the single line
     * "[client] failed".
     */
    private static String simplifyErrorOutput(String s) {
        // Cut each line down to the part starting at the first [ and drop duplicate lines
        return s.lines()
                .map(l -> {
                    if (!l.contains("[")) {
                        return l;
                    }

                    return l.substring(l.indexOf("["));
                })
                .distinct()
                .collect(Collectors.joining("\n"));
    }

    /**
     * Rewrites only process failures whose output mentions the CLI interface connection, which is
     * how the client reports an unreachable daemon; any other throwable is returned unchanged. The
     * replacement gets a prefix message, and its error event is preconfigured with the daemon
     * documentation link.
     */
    static Throwable convertException(Throwable throwable) {
        if (!(throwable instanceof ProcessOutputException processOutputException)) {
            return throwable;
        }

        if (!processOutputException
                .getOutput()
                .contains("connect to service CLI interface")) {
            return throwable;
        }

        var newEx = ProcessOutputException.withPrefix(
                "Failed to communicate with the netbird daemon. Is it running? Original error",
                processOutputException);
        ErrorEventFactory.preconfigure(
                ErrorEventFactory.fromThrowable(newEx).documentationLink(DocumentationLink.NETBIRD_DAEMON));
        return newEx;
    }

    /**
     * Every command here starts with the netbird executable added as a file argument, and
     * subcommands are appended after it.
     */
    private static CommandBuilder createBaseCommand() {
        return CommandBuilder.of().addFile("netbird");
    }

    @Override
    protected CommandControl build(Consumer<CommandBuilder> cmd) throws Exception {
        // On webtop, check the tun device once and start the daemon if its socket is missing
        if (!webtopChecked
                && AppDistributionType.get() == AppDistributionType.WEBTOP) {
            var tunAvailable = LocalShell.getShell()
                    .command(CommandBuilder.of().add("test", "-e").addFile("/dev/net/tun"))
                    .executeAndCheck();
            if (!tunAvailable) {
                DocumentationLink.WEBTOP_TUN.open();
            } else {
                var daemonExists = LocalShell.getShell()
                        .view()
                        .fileExists(FilePath.of("/var/run/netbird.sock"));
                if (!daemonExists) {
                    var daemon = LocalShell.getShell()
                            .command(CommandBuilder.of().add("netbird", "service", "start"));
                    // The service start is always elevated, unlike the user commands below, which
                    // are elevated only for non-root shells.
                    daemon.elevated(ElevationFunction.elevated("netbird"));
                    daemon.execute();
                    // Pauses one second after starting the service, before the requested command
                    // is built.
                    ThreadHelper.sleep(1000);
                }
            }

            webtopChecked = true;
        }


        var builder = createBaseCommand();
        // The callback appends the subcommand and its flags after the executable.
        cmd.accept(builder);
        // Returns an unexecuted control, so the caller chooses whether to execute, check or read
        // output.
        return shellControl
                .command(builder)
                .withErrorFormatter(NetbirdCommandView::simplifyErrorOutput)
                .withExceptionConverter(NetbirdCommandView::convertException)
                .elevated(ElevationFunction.ifNotRoot(ElevationFunction.elevated("netbird")));
    }

    public NetbirdCommandView startShell() throws Exception {
        shellControl.start();
        return this;
    }

    /**
     * Bypasses build, so it runs without elevation and without the webtop check.
     */
    public boolean isCliAvailable() throws Exception {
        return shellControl
                .command(createBaseCommand().add("--help"))
                .withErrorFormatter(NetbirdCommandView::simplifyErrorOutput)
                .withExceptionConverter(NetbirdCommandView::convertException)
                .executeAndCheck();
    }

    /**
     * Like the CLI check, this bypasses build and uses no elevation; a zero exit status counts as
     * running.
     */
    public boolean isDaemonRunning() throws Exception {
        return shellControl
                .command(createBaseCommand().add("daemon", "status"))
                .withErrorFormatter(NetbirdCommandView::simplifyErrorOutput)
                .withExceptionConverter(NetbirdCommandView::convertException)
                .executeAndCheck();
    }

    /**
     * Takes only the first stdout line, so an output line "X" yields "netbird vX", and empty
     * output yields "netbird v?".
     */
    public String getVersion() throws Exception {
        return "netbird v"
                + shellControl
                        .command(createBaseCommand().add("version"))
                        .readStdoutOrThrow()
                        .lines()
                        .findFirst()
                        .orElse("?");
    }

    /**
     * Only stdout, at index 0, is searched for the text; stderr is read but ignored.
     */
    public boolean isManagementDisconnected() throws Exception {
        var output = build(cmd -> {
                    cmd.add("status");
                })
                .readStdoutAndStderr();
        return output[0].contains("Management: Disconnected");
    }

    public void logout() throws Exception {
        build(cmd -> {
                    cmd.add("logout");
                })
                .executeAndCheck();
    }

    /**
     * Blocks on the modal until it closes. If the user cancels, nothing runs; otherwise "up" runs
     * in a separate terminal with the entered options.
     */
    @SneakyThrows
    private void loginInteractive() {
        var url = new SimpleStringProperty();
        var selfHosted = new SimpleBooleanProperty();
        var key = new SimpleStringProperty();
        var comp = new OptionsBuilder()
                .nameAndDescription("netbirdSelfhosted")
                .addToggle(selfHosted)
                .documentationLink("https://docs.netbird.io/selfhosted/selfhosted-quickstart")
                .nameAndDescription("netbirdManagementUrl")
                .addComp(new TextFieldComp(url)
                        .apply(s -> s.promptTextProperty()
                                .bind(Bindings.createStringBinding(
                                        () -> {
                                            // The prompt text follows the toggle, showing a
                                            // self-hosted example URL or the public API URL.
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
                .documentationLink("https://docs.netbird.io/how-to/register-machines-using-setup-keys")
                .buildComp();
        var confirmed = new SimpleBooleanProperty();
        var modal =
                ModalOverlay.of("netbirdLogin", comp.prefWidth(600));
        modal.addButton(ModalButton.cancel());
        modal.addButton(ModalButton.ok(() -> {
            confirmed.set(true);
        }));
        modal.showAndWait();

        if (!confirmed.get()) {
            return;
        }

        var cc = build(cmd -> {
            cmd.add("up");
            // A null or blank URL or key leaves its flag out, so the client uses its own default.
            if (url.get() != null && !url.get().isBlank()) {
                cmd.add("--management-url").addQuoted(url.get());
            }
            if (key.get() != null && !key.get().isBlank()) {
                cmd.add("--setup-key").addQuoted(key.get());
            }

            // Joins the echo after "up" with the operator of the target shell's dialect, so the
            // hint prints in the terminal once the login command ends.
            cmd.add(shellControl ->
                    shellControl.getShellDialect().getConcatenationOperator());
            cmd.add(shellControl -> shellControl.getShellDialect().getEchoCommand("If your login was successful, clicking refresh in MiraRia should show your new profiles and peers", false));
        });
        TerminalLaunch.builder()
                .command(cc)
                .logIfEnabled(false)
                .preferTabs(false)
                .title("Netbird login")
                .launch();
    }

    /**
     * Plain "up" with no options, opened when the status shows no local fqdn, meaning the profile
     * has not finished logging in.
     */
    @SneakyThrows
    private void launchLoginTerminal() {
        var cc = build(cmd -> {
            cmd.add("up");
        });
        TerminalLaunch.builder()
                .command(cc)
                .logIfEnabled(false)
                .preferTabs(false)
                .title("Netbird login")
                .launch();
    }

    /**
     * Parses the profile table, then queries each profile's status to store its management URL.
     * This changes the daemon's selected profile, so the last loop restores the active one.
     */
    public List<DataStoreEntryRef<NetbirdProfileStore>> listProfiles(DataStoreEntryRef<NetbirdInstallStore> parent)
            throws Exception {
        var list = build(cmd -> cmd.add("profile", "list")).readStdoutOrThrow();
        // The first line of the list output is a header and is skipped.
        var profiles = list.lines().skip(1).toList();
        var refs = new ArrayList<DataStoreEntryRef<NetbirdProfileStore>>();
        for (var p : profiles) {
            var line = p.strip();
            // A line such as "✓ work" splits into the marker "✓" and the name "work", which marks
            // it active. A line with only one token is ignored.
            var split = line.split("\\s+", 2);
            if (split.length == 2) {
                var active = split[0].equals("✓");
                var name = split[1];

                var profile = NetbirdProfileStore.builder()
                        .install(parent)
                        .name(name)
                        .build();
                var entry = DataStoreEntry.createNew(name, profile);
                entry.setStorePersistentState(
                        NetbirdProfileStore.NetbirdProfileState.builder().active(active).build());
                refs.add(entry.ref());
            }
        }

        for (var ref : refs) {
            // Status reflects only the selected profile, so each profile must be selected before
            // its status is read.
            selectProfile(ref.getStore().getName());
            var status = build(cmd -> cmd.add("status", "--json")).readStdoutOrThrow();
            // Status text starting with "Daemon status:" is plain text, not JSON, so the profile
            // keeps no API URL.
            var noLoginYet = status.startsWith("Daemon status:");
            var jsonStatuz = noLoginYet ? Optional.<ObjectNode>empty() : Optional.ofNullable((ObjectNode)
                    JacksonMapper.getDefault().readTree(status));
            if (jsonStatuz.isEmpty()) {
                continue;
            }

            var url = jsonStatuz
                    .get()
                    .required("management")
                    .required("url")
                    .asText()
                    .replaceAll(":\\d+$", "");
            ref.get()
                    .setStorePersistentState(
                            ((NetbirdProfileStore.NetbirdProfileState) ref.get().getStorePersistentState())
                                    .toBuilder()
                                    .api(url)
                                    .build());
        }

        for (var entry : refs) {
            // Selects the first profile whose state is marked active, returning the daemon to that
            // profile after the loop above.
            if (entry.getStore().getState().isActive()) {
                selectProfile(entry.getStore().getName());
                break;
            }
        }

        return refs;
    }

    public void addProfile(String name) throws Exception {
        // Uses execute rather than a checked execution.
        build(cmd -> cmd.add("profile", "add").addQuoted(name)).execute();
    }

    /**
     * Rereads the profile list each time. The call does nothing if the named profile is already
     * active or is not listed, and it selects the profile otherwise.
     */
    public void selectProfile(String name) throws Exception {
        var list = build(cmd -> cmd.add("profile", "list")).readStdoutOrThrow();
        var profiles = list.lines().skip(1).toList();
        for (var p : profiles) {
            var line = p.strip();
            var split = line.split("\\s+", 2);
            if (split.length == 2) {
                var active = split[0].equals("✓");
                var profileName = split[1];

                if (name.equals(profileName) && active) {
                    return;
                }
                if (name.equals(profileName)) {
                    build(cmd -> cmd.add("profile", "select").addQuoted(name)).execute();
                    return;
                }
            }
        }
    }

    /**
     * Selects the profile before reading status, so the peers and URL belong to that profile. The
     * port-stripped management URL is written into the store's state. The local machine comes
     * first in the result.
     */
    public List<PeerEntry> getPeers(DataStoreEntryRef<NetbirdProfileStore> ref) throws Exception {
        selectProfile(ref.getStore().getName());

        var statusBefore = getStatusJson();
        var url = statusBefore.required("management").required("url").asText().replaceAll(":\\d+$", "");
        ref.getStore().setState(ref.getStore().getState().toBuilder().api(url).build());

        var entries = new ArrayList<PeerEntry>();
        var localFqdn = statusBefore.required("fqdn").asText();
        // An empty fqdn means the profile is not logged in, so a login terminal opens and no peers
        // are returned.
        if (localFqdn.isEmpty()) {
            launchLoginTerminal();
            return List.of();
        }

        var localPublicKey = statusBefore.required("publicKey").asText();
        // The machine name is the first fqdn label: "box.netbird.cloud" gives "box".
        var localMachineName = localFqdn.split("\\.")[0];
        // The local peer is always reported as Connected and addressed only by its fqdn.
        entries.add(new PeerEntry(localMachineName, localPublicKey, "Connected", List.of(localFqdn)));

        var remotePeers = statusBefore.required("peers").required("details");
        for (var s : remotePeers) {
            var fqdn = s.required("fqdn").asText();
            var publicKey = s.required("publicKey").asText();
            var machineName = fqdn.split("\\.")[0];
            var state = s.required("status").asText();
            var address = s.required("netbirdIp").asText();

            // Only add the peer IP if it is not in CIDR notation
            var addresses = new ArrayList<String>();
            addresses.add(fqdn);
            if (!address.contains("/")) {
                addresses.add(address);
            }

            entries.add(new PeerEntry(machineName, publicKey, state, addresses));
        }

        return entries;
    }

    /**
     * Status beginning with "Daemon status:" is plain text, not JSON. In every such case an
     * IllegalStateException is thrown, preconfigured as expected and omitted. For NeedsLogin or
     * LoginFailed, the login dialog is shown first, and the throw comes after the dialog closes.
     */
    @SneakyThrows
    private ObjectNode getStatusJson() {
        var status = build(cmd -> cmd.add("status", "--json")).readStdoutOrThrow();
        if (status.startsWith("Daemon status: NeedsLogin") || status.startsWith("Daemon status: LoginFailed")) {
            loginInteractive();
            var ex = new IllegalStateException(status);
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex)
                    .expected()
                    .omit());
            throw ex;
        }
        if (status.startsWith("Daemon status:")) {
            var ex = new IllegalStateException(status);
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex)
                    .expected()
                    .omit());
            throw ex;
        }

        var statusBefore = (ObjectNode) JacksonMapper.getDefault().readTree(status);
        return statusBefore;
    }

    /**
     * Finds a peer by public key in the current profile's status. The local key returns the local
     * fqdn with state Connected. A remote match returns its fqdn, plus its IP when that is not in
     * CIDR notation. Otherwise the result is empty.
     */
    public Optional<CloudHostSshStoreState> getPeerAddress(String publicKey) {
        var statusBefore = getStatusJson();
        var localFqdn = statusBefore.required("fqdn").asText();
        if (localFqdn.isEmpty()) {
            launchLoginTerminal();
            return Optional.empty();
        }

        var localPublicKey = statusBefore.required("publicKey").asText();
        if (publicKey.equals(localPublicKey)) {
            return Optional.ofNullable(CloudHostSshStoreState.builder()
                    .state("Connected")
                    .address(HostAddress.of(localFqdn))
                    .build());
        }

        var peers = statusBefore.required("peers").required("details");
        for (var s : peers) {
            var peerPublicKey = s.required("publicKey").asText();
            if (publicKey.equals(peerPublicKey)) {
                var state = s.required("status").asText();
                var fqdn = s.required("fqdn").asText();
                var address = s.required("netbirdIp").asText();

                var addresses = new ArrayList<String>();
                addresses.add(fqdn);
                if (!address.contains("/")) {
                    addresses.add(address);
                }

                return Optional.ofNullable(CloudHostSshStoreState.builder()
                        .state(state)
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

    /**
     * Immutable value holding the fqdn first, followed by the netbird IP when that is not in CIDR
     * notation.
     */
    @Value
    public static class PeerEntry {
        String name;
        String publicKey;
        String state;
        List<String> addresses;
    }
}
