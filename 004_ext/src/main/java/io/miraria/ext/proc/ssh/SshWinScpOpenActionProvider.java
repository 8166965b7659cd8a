/*
 * Offers a hub leaf that launches the local WinSCP client against an SSH store. check runs
 * findWinScpPath, which only looks on Windows: first through the local shell's program search,
 * then through the per-user and machine-wide registry entries. Action reads the provider's
 * available field, builds a WinSCP command line from the store's effective host and port, key
 * file, user and password, and runs it in a local shell marked sensitive. The leaf applies only to
 * SshBaseStore entries.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.action.impl.InitHubLeafProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.WindowsRegistry;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.ssh.KeyFileStrategy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.regex.Pattern;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class SshWinScpOpenActionProvider extends InitHubLeafProvider {

    @Override
    protected Path check() throws Exception {
        return findWinScpPath();
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<SshBaseStore<?>> {

        @Override
        public void executeImpl() throws Exception {
            // A null value ends the action without launching anything.
            var winScpPath = (Path) ((SshWinScpOpenActionProvider) getProvider()).available;
            if (winScpPath == null) {
                return;
            }

            // The local shell resolves the key file path and runs WinSCP. It is closed once the
            // command has executed.
            try (var pc = LocalShell.getShell().start()) {
                var s = (SshBaseStore<?>) getRef().getStore();
                // The tunnel is started before the effective host and port are read, because the
                // command line is built from those values.
                s.startGatewayTunnelIfNeeded();

                // The first argument is "host:port", for example "myhost:2222" for port 2222.
                var command = CommandBuilder.of()
                        .addFile(winScpPath)
                        .addLiteral(s.getEffectiveHostName() + ":" + s.getEffectivePort());

                var identityStrategy = s.getIdentityStrategy();
                // Only key-file identities add a private key option. Other identity strategies
                // fall back to the username and password options.
                if (identityStrategy instanceof KeyFileStrategy kfs) {
                    var key = kfs.getFile().toAbsoluteFilePath(pc);
                    // WinSCP is pointed at a .ppk file named after the key's base name, and it
                    // must exist on the local file system. When it is missing, the action stops
                    // with an expected error instead of launching.
                    var ppk = FilePath.of(key.getBaseName().toString() + ".ppk");
                    if (!Files.exists(ppk.asLocalPath())) {
                        throw ErrorEventFactory.expected(new IllegalArgumentException(
                                "Required PuTTY .ppk key file " + ppk
                                        + " not found. Please create a .ppk with the same key name to use this funtionality"));
                    }

                    command.addQuotedKeyValue("/privatekey", ppk.toString());
                    // The passphrase is passed only when the askpass strategy expects a query,
                    // that query needs no user interaction, and it returns a secret. Otherwise
                    // WinSCP gets no passphrase option.
                    if (kfs.getAskpassStrategy().expectsQuery()) {
                        if (!kfs.getAskpassStrategy().query().requiresUserInteraction()) {
                            var query = kfs.getAskpassStrategy().query().query("Passphrase for key");
                            if (query.getSecret() != null) {
                                command.addQuotedKeyValue(
                                        "/passphrase", query.getSecret().getSecretValue());
                            }
                        }
                    }
                }

                // The username is null when the store has no user, and then no /username option is
                // added.
                var user = s.getUser().hasUser() ? s.getUser().retrieveUsername() : null;
                if (user != null) {
                    command.addQuotedKeyValue("/username", user);
                }

                if (s.getPassword().expectsQuery()) {
                    // The prompt label falls back to "?" when no username is known.
                    var query = s.getPassword().query().query("Password for " + (user != null ? user : "?"));
                    if (query.getSecret() != null) {
                        command.addQuotedKeyValue("/password", query.getSecret().getSecretValue());
                    }
                }

                var cc = pc.command(command);
                // Marked sensitive because the arguments can contain the password and passphrase
                // in plain text.
                cc.sensitive();
                cc.execute();
            }
        }
    }

    /**
     * Returns the WinSCP executable path, or null when the local OS is not Windows or no existing
     * executable is found.
     */
    protected Path findWinScpPath() throws Exception {
        if (OsType.ofLocal() != OsType.WINDOWS) {
            return null;
        }

        try (var sc = LocalShell.getShell().start()) {
            Optional<FilePath> path;
            // A WinSCP.exe found by the shell's program search wins over the registry lookups.
            if ((path = sc.view().findProgram("WinSCP.exe")).isPresent()) {
                return path.get().asLocalPath();
            }

            var string = WindowsRegistry.local()
                    .readStringValueIfPresent(
                            WindowsRegistry.HKEY_CURRENT_USER, "Software\\Classes\\WinSCP.Url\\DefaultIcon");
            // The per-user registry entry is read first, so the machine-wide entry is used only
            // when the per-user one is absent.
            if (!string.isPresent()) {
                string = WindowsRegistry.local()
                        .readStringValueIfPresent(
                                WindowsRegistry.HKEY_LOCAL_MACHINE, "Software\\Classes\\WinSCP.Url\\DefaultIcon");
            }

            // The icon value has the form "<path to exe>",<icon index>
            return string.flatMap(s -> {
                        // For example, the value "C:\Tools\WinSCP.exe",0 yields
                        // C:\Tools\WinSCP.exe. A value without the quoted path and trailing index
                        // yields empty.
                        var m = Pattern.compile("\"(.+)\",\\d+").matcher(s);
                        if (m.matches()) {
                            return Optional.of(Path.of(m.group(1)));
                        }
                        return Optional.empty();
                    })
                    .filter(p -> Files.exists(p))
                    .orElse(null);
        }
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef ref) {
        return AppI18n.observable("openWinScp");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef ref) {
        return new LabelGraphic.IconGraphic("mdi2o-open-in-app");
    }

    @Override
    public Class<?> getApplicableClass() {
        // Matches the SshBaseStore cast in Action, so the leaf appears only for SSH store entries.
        return SshBaseStore.class;
    }

    @Override
    public String getId() {
        // Stable identifier for this leaf provider.
        return "openSshWinScp";
    }
}
