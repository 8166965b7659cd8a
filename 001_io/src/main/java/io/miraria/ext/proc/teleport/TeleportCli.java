/*
 * Wraps the Teleport `tsh` command line for a given shell, turning its output into login state,
 * versions, sub-shells and cluster entries. Most queries go through build, which prefixes `tsh`
 * and attaches the shared error formatter and exception converter before running on the wrapped
 * ShellControl. JSON output from `tsh status` and `tsh ls` is parsed with the default Jackson
 * mapper. createShell and listEntries connect the two halves: listed ClusterStore entries carry
 * the proxy, cluster, hostname and identity that later feed buildSshCommand through the open
 * functions of a sub-shell.
 */
package io.miraria.ext.proc.teleport;

import com.fasterxml.jackson.databind.JsonNode;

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
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.NonNull;

public class TeleportCli extends CommandViewBase {

    public TeleportCli(ShellControl shellControl) {
        super(shellControl);
    }

    @Override
    protected CommandControl build(Consumer<CommandBuilder> consumer) {
        // Every command built here starts with `tsh`; the consumer only appends subcommands and
        // flags, so callers must not add `tsh` themselves.
        var cmd = CommandBuilder.of().add("tsh");
        consumer.accept(cmd);
        return shellControl
                .command(cmd)
                .withErrorFormatter(TeleportCli::formatError)
                .withExceptionConverter(TeleportCli::markExpected);
    }

    /**
     * Returns the error text unchanged; it exists so every command path sets the same formatter.
     */
    private static String formatError(String s) {
        return s;
    }

    /**
     * Passes the throwable through ErrorEventFactory.expectedIfContains and returns it, so
     * failures from tsh are reported the same way on every command path.
     */
    private static <T extends Throwable> T markExpected(T t) {
        return ErrorEventFactory.expectedIfContains(t);
    }

    public TeleportCli openShell() throws Exception {
        shellControl.start();
        return this;
    }

    /**
     * Availability is judged only by whether `tsh --help` completes successfully, not by its
     * output.
     */
    public boolean isAvailable() throws Exception {
        return shellControl
                .command("tsh --help")
                .withErrorFormatter(TeleportCli::formatError)
                .withExceptionConverter(TeleportCli::markExpected)
                .executeAndCheck();
    }

    public String getVersion() throws Exception {
        var read = shellControl
                .command("tsh version")
                .withErrorFormatter(TeleportCli::formatError)
                .withExceptionConverter(TeleportCli::markExpected)
                .readStdoutOrThrow();
        // Only keep the version part of the first line, dropping any trailing git information
        var firstLine = read.lines().findFirst().orElse("?");
        // For a first line such as "Teleport v1.2.3 git:abc go1.21", end points at the space
        // before "git", giving "Teleport v1.2.3"; with no " git" the whole line is kept, and empty
        // output yields "?".
        var end = firstLine.indexOf(" git");
        return firstLine.substring(0, end != -1 ? end : firstLine.length());
    }

    public boolean hasClusters() throws Exception {
        var cc = build(c -> c.add("clusters"));
        // Returns the check result of `tsh clusters` rather than inspecting its output.
        return cc.executeAndCheck();
    }

    public boolean isLoginExpired() throws Exception {
        var out = build(cmd -> {
            cmd.add("status");
        }).readStdoutIfPossible();
        // If no stdout could be read at all, the login is treated as expired rather than raising
        // an error.
        if (out.isEmpty()) {
            return true;
        }

        // Both markers must appear; a status that only shows "Valid until" counts as still logged
        // in.
        if (out.get().contains("Valid until") && out.get().contains("[EXPIRED]")) {
            return true;
        }

        return false;
    }

    public Optional<String> getLoginUser() throws Exception {
        var out = build(cmd -> {
            cmd.add("status", "--format", "json");
        }).readStdoutOrThrow();

        // readStdoutOrThrow above throws if the status command fails, so parsing only runs on
        // successful output.
        var node = JacksonMapper.getDefault().readTree(out);
        var loginsNode = node.get("active");
        if (loginsNode == null) {
            return Optional.empty();
        }

        // Lookup order is active.traits.logins[0], then active.logins[0], then active.username; an
        // empty logins array falls through to the next source.
        var traits = loginsNode.get("traits");
        if (traits != null) {
            var logins = traits.get("logins");
            if (logins != null && logins.size() > 0) {
                return Optional.ofNullable(logins.required(0).asText());
            }
        }

        var logins = loginsNode.get("logins");
        if (logins != null && logins.size() > 0) {
            return Optional.ofNullable(logins.required(0).asText());
        }

        var name = loginsNode.get("username");
        if (name != null) {
            return Optional.of(name.asText());
        }

        return Optional.empty();
    }

    public void launchLoginHelp() throws Exception {
        TerminalLaunch.builder().title("Teleport login").localScript(new ShellScript("tsh login --help")).launch();
    }

    public void launchLogin() throws Exception {
        TerminalLaunch.builder().title("Teleport login").localScript(new ShellScript("tsh login")).launch();
    }

    public ShellControl createShell(
            DataStore entry, String name, String proxy, String hostname, IdentityValue identity) throws Exception {
        // Both open functions share the same target and user and differ only in whether tsh
        // allocates a terminal.
        var sub = shellControl.subShell();
        var user = identity.unwrap().getUsername().retrieveUsername();
        sub.setDumbOpen(createOpenFunction(name, proxy, hostname, user, false));
        sub.setTerminalOpen(createOpenFunction(name, proxy, hostname, user, true));
        if (identity.unwrap().getPassword() != null) {
            // The password-based handler is preferred, with the sub-shell's previous elevation
            // handler kept as the fallback through orElse.
            sub.setElevationHandler(new BaseElevationHandler(entry, identity.unwrap().getPassword())
                    .orElse(sub.getElevationHandler()));
        }
        return sub;
    }

    private ShellOpenFunction createOpenFunction(
            String name, String proxy, String hostname, String user, boolean tty) {
        return new ShellOpenFunction() {

            private TeleportCli owner = TeleportCli.this;

            @Override
            public final CommandBuilder prepareWithoutInitCommand() {
                var builder = owner.buildSshCommand(name, proxy, hostname, user, tty);
                // Without a tty the remote side would not start an interactive shell, so the SH
                // dialect's login command is appended after the target.
                if (!tty) {
                    builder.addIf(
                            !tty, ShellDialects.SH.getLaunchCommand().loginCommand());
                }
                return builder;
            }

            @Override
            public final CommandBuilder prepareWithInitCommand(@NonNull String command) {
                // The init command is appended after user@hostname, so tsh runs it on the remote
                // host instead of a login shell.
                return owner.buildSshCommand(name, proxy, hostname, user, tty)
                        .add(command);
            }
        };
    }

    /**
     * With name "c1", proxy "p:443", user "u", hostname "h" and tty false, this yields tsh ssh
     * --cluster c1 --proxy p:443 --no-tty u@h, each value quoted; exactly one of --tty and
     * --no-tty is added.
     */
    public CommandBuilder buildSshCommand(String name, String proxy, String hostname, String user, boolean tty) {
        var builder = CommandBuilder.of()
                .add("tsh", "ssh", "--cluster")
                .addQuoted(name)
                .add("--proxy")
                .addQuoted(proxy)
                .addIf(!tty, "--no-tty")
                .addIf(tty, "--tty")
                .addQuoted(user + "@" + hostname);
        return builder;
    }

    public CommandBuilder buildSshCommandWithInit(
            String name, String proxy, String hostname, String user, boolean tty, String initCommand) {
        // Unlike buildSshCommand, initCommand is inserted unquoted right after the cluster name,
        // so it is read as further tsh options, and the remote command is fixed to `sh`.
        var builder = CommandBuilder.of()
                .add("tsh", "ssh", "--cluster")
                .addQuoted(name)
                .add(initCommand)
                .add("--proxy")
                .addQuoted(proxy)
                .addIf(!tty, "--no-tty")
                .addIf(tty, "--tty")
                .addQuoted(user + "@" + hostname)
                .add("sh");
        return builder;
    }

    public List<DataStoreEntryRef<ClusterStore>> listEntries(DataStoreEntryRef<TshInstallStore> entry) throws Exception {
        // The identity comes from the install store if it supplies one; otherwise the globally
        // logged-in tsh user is used, and with neither no entries are returned.
        var id = IdentityValue.ofBreakout(entry.get());
        if (id == null) {
            var globalUser = getLoginUser();
            if (globalUser.isEmpty()) {
                return List.of();
            }

            id = IdentityValue.of(globalUser.get());
        }

        var out = build(cmd -> {
            cmd.add("ls").add("--all").add("--format", "json");
        }).readStdoutOrThrow();

        var node = JacksonMapper.getDefault().readTree(out);
        var list = new ArrayList<DataStoreEntryRef<ClusterStore>>();
        // Each element of the JSON array becomes one ClusterStore; required throws if proxy,
        // cluster or node.spec.hostname is missing, aborting the whole listing.
        for (var i = 0; i < node.size(); i++) {
            var cluster = node.get(i);
            var proxy = cluster.required("proxy").asText();
            var name = cluster.required("cluster").asText();
            var hostname = cluster.required("node").required("spec").required("hostname").asText();
            list.add(DataStoreEntry.createNew(
                            DataStoreFormatter.formatHostName(hostname, Integer.MAX_VALUE),
                            ClusterStore.builder()
                                    .install(entry)
                                    .name(hostname)
                                    .proxy(proxy)
                                    .cluster(name)
                                    .identity(id)
                                    .build())
                    .ref());
        }
        return list;
    }

    @Override
    public CommandView start() throws Exception {
        // Starting the shell is all that is needed; the view itself is returned for chaining.
        return openShell();
    }
}
