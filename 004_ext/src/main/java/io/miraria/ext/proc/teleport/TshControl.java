/*
 * Wraps the tsh command-line client in a shell control. The build method puts tsh first in each
 * command it assembles and attaches the shared error formatter and exception converter; the
 * status, clusters and ls queries run through it. Status output drives the login checks, and its
 * JSON form gives the active login that listHosts falls back on when the install store supplies no
 * identity. listHosts turns each ls record into a new node entry. configureSubShell and the open
 * functions build sub-shells that reach a node by running tsh ssh, while login itself runs in a
 * separate local terminal.
 */
package io.miraria.ext.proc.teleport;

import io.miraria.app.ext.DataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.BaseElevationHandler;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandView;
import io.miraria.app.process.CommandViewBase;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.process.ShellScript;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.NonNull;

public class TshControl extends CommandViewBase {

    public TshControl(ShellControl shellControl) {
        super(shellControl);
    }

    private static String formatErrorMessage(String e) {
        return e;
    }

    /**
     * Every command built here passes its exceptions through ErrorEventFactory.expectedIfContains,
     * and the returned exception takes the place of the original.
     */
    private static <T extends Throwable> T convertException(T ex) {
        return ErrorEventFactory.expectedIfContains(ex);
    }

    @Override
    protected CommandControl build(Consumer<CommandBuilder> arguments) {
        // Callers only append arguments, so cmd.add("status") yields tsh status.
        var cmd = CommandBuilder.of().add("tsh");
        arguments.accept(cmd);
        return shellControl
                .command(cmd)
                .withErrorFormatter(TshControl::formatErrorMessage)
                .withExceptionConverter(TshControl::convertException);
    }

    public TshControl startShell() throws Exception {
        shellControl.start();
        return this;
    }

    /**
     * Runs tsh --help directly instead of through build and returns whatever executeAndCheck
     * reports for it.
     */
    public boolean isInstalled() throws Exception {
        return shellControl
                .command("tsh --help")
                .withErrorFormatter(TshControl::formatErrorMessage)
                .withExceptionConverter(TshControl::convertException)
                .executeAndCheck();
    }

    public String getVersion() throws Exception {
        var out = shellControl
                .command("tsh version")
                .withErrorFormatter(TshControl::formatErrorMessage)
                .withExceptionConverter(TshControl::convertException)
                .readStdoutOrThrow();

        // Cut off the trailing git revision, if present
        var line = out.lines().findFirst().orElse("?");
        // Example: a first line "Version 1.2.3 git:abc123" has " git" at index 13, so the result
        // is "Version 1.2.3". A line without the marker is kept whole, and empty output yields
        // "?".
        var i = line.indexOf(" git");
        var x = i != -1 ? i : line.length();
        return line.substring(0, x);
    }

    /**
     * The login action treats false as meaning no cluster is set up, and shows login help instead
     * of logging in.
     */
    public boolean hasClusters() throws Exception {
        return build(cmd -> {
                    cmd.add("clusters");
                })
                .executeAndCheck();
    }

    public boolean isLoginExpired() throws Exception {
        var readString = build(cmd -> {
                    cmd.add("status");
                })
                .readStdoutIfPossible();

        // An empty Optional from readStdoutIfPossible counts as expired, so the caller goes on to
        // request a new login.
        if (readString.isEmpty()) {
            return true;
        }

        // Both markers must appear, so a status that shows a validity time without the [EXPIRED]
        // tag is treated as still valid.
        if (readString.get().contains("Valid until")
                && readString.get().contains("[EXPIRED]")) {
            return true;
        }

        return false;
    }

    /**
     * Looks in three places under active, in order: traits.logins, then logins, then username. The
     * first non-empty array supplies its first element. Example:
     * {"active":{"logins":["root","ubuntu"]}} returns root.
     */
    public Optional<String> getActiveLogin() throws Exception {
        var statusString = build(cmd -> {
                    cmd.add("status");
                    cmd.add("--format", "json");
                })
                .readStdoutOrThrow();

        // readStdoutOrThrow makes a failing status throw here, unlike isLoginExpired, which
        // tolerates failure.
        var statusJson = JacksonMapper.getDefault().readTree(statusString);
        var active = statusJson.get("active");
        // Without an active profile there is no login to derive.
        if (active == null) {
            return Optional.empty();
        }

        var traits = active.get("traits");
        if (traits != null) {
            var logins = traits.get("logins");
            if (logins != null && logins.size() > 0) {
                var first = logins.required(0).asText();
                return Optional.ofNullable(first);
            }
        }

        var logins = active.get("logins");
        if (logins != null && logins.size() > 0) {
            var first = logins.required(0).asText();
            return Optional.ofNullable(first);
        }

        var username = active.get("username");
        if (username != null) {
            return Optional.of(username.asText());
        }

        return Optional.empty();
    }

    /**
     * Both launch methods run tsh on the local machine in a new terminal. They do not use the
     * shellControl wrapped by this object.
     */
    public void launchLoginHelp() throws Exception {
        TerminalLaunch.builder()
                .title("Teleport login")
                .localScript(new ShellScript("tsh login --help"))
                .launch();
    }

    public void launchLogin() throws Exception {
        TerminalLaunch.builder()
                .title("Teleport login")
                .localScript(new ShellScript("tsh login"))
                .launch();
    }

    /**
     * Derives a sub-shell whose open functions run tsh ssh to username@hostname. The dumb open
     * uses --no-tty and the terminal open uses --tty. The username comes from the identity. If the
     * identity has a password, an elevation handler built on it is installed, falling back to the
     * handler the sub-shell already had.
     */
    public ShellControl configureSubShell(
            DataStore parentStore, String cluster, String proxy, String hostname, IdentityValue login)
            throws Exception {
        var copy = shellControl.subShell();
        var username = login.unwrap().getUsername().retrieveUsername();
        copy.setDumbOpen(createOpenFunction(cluster, proxy, hostname, username, false));
        copy.setTerminalOpen(createOpenFunction(cluster, proxy, hostname, username, true));
        if (login.unwrap().getPassword() != null) {
            copy.setElevationHandler(new BaseElevationHandler(parentStore, login.unwrap().getPassword())
                    .orElse(copy.getElevationHandler()));
        }
        return copy;
    }

    private ShellOpenFunction createOpenFunction(
            String cluster, String proxy, String hostname, String username, boolean interactive) {
        return new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                CommandBuilder builder = buildSshCommand(cluster, proxy, hostname, username, interactive);
                // When there is no init command, the non-interactive open appends the sh login
                // command, so the remote side starts a login shell.
                builder.addIf(!interactive, ShellDialects.SH.getLaunchCommand().loginCommand());
                return builder;
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                // When an init command is given, it becomes the remote command in place of that
                // login shell.
                return buildSshCommand(cluster, proxy, hostname, username, interactive)
                        .add(command);
            }
        };
    }

    /**
     * Adds exactly one of --no-tty and --tty. Example: cluster c1, proxy proxy1:443, host web,
     * user root, non-interactive gives tsh ssh --cluster c1 --proxy proxy1:443 --no-tty root@web,
     * with the three values passed through addQuoted.
     */
    public CommandBuilder buildSshCommand(
            String cluster, String proxy, String hostname, String username, boolean interactive) {
        var constructed = CommandBuilder.of()
                .add("tsh", "ssh", "--cluster")
                .addQuoted(cluster)
                .add("--proxy")
                .addQuoted(proxy)
                .addIf(!interactive, "--no-tty")
                .addIf(interactive, "--tty")
                .addQuoted(username + "@" + hostname);
        return constructed;
    }

    /**
     * Like buildSshCommand, but initCommand is inserted unquoted right after the cluster value,
     * and the command ends with sh as the remote command.
     */
    public CommandBuilder buildSshCommandWithInit(
            String cluster,
            String proxy,
            String hostname,
            String username,
            boolean interactive,
            String initCommand) {
        var constructed = CommandBuilder.of()
                .add("tsh", "ssh", "--cluster")
                .addQuoted(cluster)
                .add(initCommand)
                .add("--proxy")
                .addQuoted(proxy)
                .addIf(!interactive, "--no-tty")
                .addIf(interactive, "--tty")
                .addQuoted(username + "@" + hostname)
                .add("sh");
        return constructed;
    }

    /**
     * The identity comes from the install store when it has one. Otherwise the active tsh login is
     * used, and with neither, an empty list is returned. Every listed node gets that same
     * identity.
     */
    public List<DataStoreEntryRef<TshNodeStore>> listHosts(DataStoreEntryRef<TshInstallStore> installStore)
            throws Exception {
        var login = IdentityValue.ofBreakout(installStore.get());
        if (login == null) {
            var active = getActiveLogin();
            if (active.isEmpty()) {
                return List.of();
            }

            login = IdentityValue.of(active.get());
        }

        var out = build(cmd -> {
                    cmd.add("ls", "--all", "--format", "json");
                })
                .readStdoutOrThrow();

        List<DataStoreEntryRef<TshNodeStore>> set = new ArrayList<>();
        var lsJson = JacksonMapper.getDefault().readTree(out);
        // The ls output is read as a JSON array. Each element must contain proxy, cluster and
        // node.spec.hostname; required throws when any is missing, which aborts the whole listing.
        for (int i = 0; i < lsJson.size(); i++) {
            var re = lsJson.get(i);
            var proxy = re.required("proxy").asText();
            var cluster = re.required("cluster").asText();
            var name = re.required("node")
                    .required("spec")
                    .required("hostname")
                    .asText();
            // Each call creates fresh entries, named from the formatted hostname and tied back to
            // the given install store.
            var e = DataStoreEntry.createNew(
                    DataStoreFormatter.formatHostName(name, Integer.MAX_VALUE),
                    TshNodeStore.builder()
                            .install(installStore)
                            .name(name)
                            .proxy(proxy)
                            .cluster(cluster)
                            .identity(login)
                            .build());
            set.add(e.ref());
        }

        return set;
    }

    /**
     * Starting the view only starts the wrapped shell and returns this same object.
     */
    @Override
    public CommandView start() throws Exception {
        return startShell();
    }
}
