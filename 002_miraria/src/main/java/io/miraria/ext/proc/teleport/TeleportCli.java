/*
 * Wraps the Teleport `tsh` command line so callers can query and drive it through a
 * `ShellControl`. Every query builds a `tsh` command on that shell, attaches the same error
 * formatter and exception converter, and reads the output or exit status. The status and JSON
 * outputs feed login checks and node discovery, and `listEntries` turns the `ls` output into store
 * entries. The ssh builders and open functions let a sub-shell reach a node through `tsh ssh`.
 */
package io.miraria.ext.proc.teleport;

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
import io.miraria.app.store.DataStore;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.JacksonMapper;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.NonNull;

import tools.jackson.databind.JsonNode;

public class TeleportCli extends CommandViewBase {

    public TeleportCli(ShellControl shellControl) {
        super(shellControl);
    }

    /**
     * Passes `tsh` error messages through unchanged.
     */
    private static String formatError(String s) {
        return s;
    }

    /**
     * Routes each failure through `ErrorEventFactory.expectedIfContains`, so the result keeps the
     * thrown type `T`.
     */
    private static <T extends Throwable> T convertException(T t) {
        return ErrorEventFactory.expectedIfContains(t);
    }

    /**
     * Prefixes `tsh` before the consumer runs, so callers add only subcommands and flags, and the
     * shared formatter and converter are attached.
     */
    @Override
    protected CommandControl build(Consumer<CommandBuilder> cbConsumer) {
        var cb = CommandBuilder.of().add("tsh");
        cbConsumer.accept(cb);
        return shellControl.command(cb).withErrorFormatter(TeleportCli::formatError).withExceptionConverter(TeleportCli::convertException);
    }

    public TeleportCli startShell() throws Exception {
        shellControl.start();
        return this;
    }

    /**
     * Returns whether `tsh --help` exits successfully on this shell, and is used as a probe before
     * any other call.
     */
    public boolean isSupported() throws Exception {
        return shellControl.command("tsh --help").withErrorFormatter(TeleportCli::formatError).withExceptionConverter(TeleportCli::convertException).executeAndCheck();
    }

    /**
     * Keeps the first output line up to ` git`, so a line `X git:Y` yields `X`. A line without `
     * git` is returned whole, and empty output yields `?`.
     */
    public String getVersion() throws Exception {
        var fullVersionString = shellControl.command("tsh version").withErrorFormatter(TeleportCli::formatError).withExceptionConverter(TeleportCli::convertException).readStdoutOrThrow();
        var line = fullVersionString.lines().findFirst().orElse("?");
        var index = line.indexOf(" git");
        return line.substring(0, index != -1 ? index : line.length());
    }

    public boolean hasClusters() throws Exception {
        var out = build(cmd -> cmd.add("clusters")).executeAndCheck();
        return out;
    }

    /**
     * Treats missing stdout as expired. Otherwise the login counts as expired only when the status
     * text has both `Valid until` and `[EXPIRED]`.
     */
    public boolean isLoginExpired() throws Exception {
        var out = build(cmd -> cmd.add("status")).readStdoutIfPossible();
        if (out.isEmpty()) {
            return true;
        }

        // Expired
        if (out.get().contains("Valid until") && out.get().contains("[EXPIRED]")) {
            return true;
        }

        // If we have an active login, login is not expired
        return false;
    }

    /**
     * Picks the first login from `active.traits.logins`, then the first from `active.logins`, then
     * `active.username`. It is empty when there is no `active` profile.
     */
    public Optional<String> getActiveLogin() throws Exception {
        var out = build(cmd -> cmd.add("status", "--format", "json")).readStdoutOrThrow();
        var json = JacksonMapper.getDefault().readTree(out);
        var active = json.get("active");
        if (active == null) {
            return Optional.empty();
        }

        var traits = active.get("traits");
        if (traits != null) {
            var logins = traits.get("logins");
            if (logins != null && logins.size() > 0) {
                return Optional.ofNullable(logins.required(0).asString());
            }
        }

        var logins = active.get("logins");
        if (logins != null && logins.size() > 0) {
            return Optional.ofNullable(logins.required(0).asString());
        }

        var username = active.get("username");
        return username != null ? Optional.of(username.asString()) : Optional.empty();
    }

    public void showLoginHelp() throws Exception {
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

    @Override
    public CommandView start() throws Exception {
        return startShell();
    }

    /**
     * The dumb and terminal open functions differ only in the tty flag. An elevation handler is
     * set only when the identity has a password, and if that handler yields nothing the sub-shell
     * keeps its old one.
     */
    public ShellControl configureSubShell(DataStore store, String cluster, String proxy, String hostName, IdentityValue value) throws Exception {
        var sc = shellControl.subShell();
        var user = value.unwrap().getUsername().retrieveUsername();
        sc.setDumbOpen(createOpenFunction(cluster, proxy, hostName, user, false));
        sc.setTerminalOpen(createOpenFunction(cluster, proxy, hostName, user, true));
        if (value.unwrap().getPassword() != null) {
            sc.setElevationHandler(new BaseElevationHandler(store, value.unwrap().getPassword()).orElse(sc.getElevationHandler()));
        }
        return sc;
    }

    private ShellOpenFunction createOpenFunction(String cluster, String proxy, String hostName, String user, boolean tty) {
        return new ShellOpenFunction() {
            private TeleportCli cli = TeleportCli.this;

            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                var cmd = cli.buildSshCommand(cluster, proxy, hostName, user, tty);
                // Without a tty, a login shell command is appended so the remote side starts an
                // `sh` login shell. With a tty the remote default shell is used.
                cmd.addIf(!tty, ShellDialects.SH.getLaunchCommand().loginCommand());
                return cmd;
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String s) {
                return cli.buildSshCommand(cluster, proxy, hostName, user, tty).add(s);
            }
        };
    }

    /**
     * For cluster `c`, proxy `p`, host `h`, user `u` and no tty, this gives `tsh ssh --cluster c
     * --proxy p --no-tty u@h`, with each value quoted.
     */
    public CommandBuilder buildSshCommand(String cluster, String proxy, String host, String user, boolean tty) {
        return CommandBuilder.of()
                .add("tsh", "ssh", "--cluster")
                .addQuoted(cluster)
                .add("--proxy")
                .addQuoted(proxy)
                .addIf(!tty, "--no-tty")
                .addIf(tty, "--tty")
                .addQuoted(user + "@" + host);
    }

    /**
     * Places `init` unquoted right after the cluster, and always ends with `sh`.
     */
    public CommandBuilder buildSshCommandWithInit(String cluster, String proxy, String host, String user, boolean tty, String init) {
        return CommandBuilder.of()
                .add("tsh", "ssh", "--cluster")
                .addQuoted(cluster)
                .add(init)
                .add("--proxy")
                .addQuoted(proxy)
                .addIf(!tty, "--no-tty")
                .addIf(tty, "--tty")
                .addQuoted(user + "@" + host)
                .add("sh");
    }

    /**
     * Prefers the install's breakout identity and otherwise uses the active login. With neither,
     * it returns an empty list without running `ls`.
     */
    public List<DataStoreEntryRef<TshNodeStore>> listEntries(DataStoreEntryRef<TshInstallStore> ce) throws Exception {
        var identity = IdentityValue.ofBreakout(ce.get());

        if (identity == null) {
            var activeLogin = getActiveLogin();
            if (activeLogin.isEmpty()) {
                return List.of();
            }

            identity = IdentityValue.of(activeLogin.get());
        }

        var out = build(cb -> cb
                .add("ls", "--all", "--format", "json"))
                .readStdoutOrThrow();
        var json = JacksonMapper.getDefault().readTree(out);
        var entries = new ArrayList<DataStoreEntryRef<TshNodeStore>>();
        // Each array element must have `proxy`, `cluster` and `node.spec.hostname`, because
        // `required` throws when a field is missing. The store keeps the full hostname while the
        // entry is named by `formatHostName`.
        for (int i = 0; i < json.size(); i++) {
            var val = json.get(i);
            var proxy = val.required("proxy").asString();
            var cluster = val.required("cluster").asString();
            var hostName = val.required("node").required("spec").required("hostname").asString();
            var shortName = DataStoreFormatter.formatHostName(hostName, Integer.MAX_VALUE);
            var store = TshNodeStore.builder()
                    .install(ce)
                    .name(hostName)
                    .proxy(proxy)
                    .cluster(cluster)
                    .identity(identity)
                    .build();
            var e = DataStoreEntry.createNew(shortName, store)
                    .ref();
            entries.add(e);
        }
        return entries;
    }
}
