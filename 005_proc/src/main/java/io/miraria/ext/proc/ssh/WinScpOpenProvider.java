/*
 * Locates a local WinSCP executable on Windows and launches it against an SSH store, passing host,
 * port, key, username and secrets as command-line arguments. The provider's check delegates to
 * findWinScpExecutable. WinScpOpenAction reads the provider's available value and does nothing
 * when it is null. The launch runs as a command in a local shell.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.action.impl.InitHubLeafProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.CommandSupport;
import io.miraria.app.util.LabelGraphic;
import io.miraria.app.util.LocalShell;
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

public final class WinScpOpenProvider extends InitHubLeafProvider<Path> {

    /**
     * Looks first in the local shell's program search through CommandSupport.findProgram. It then
     * falls back to the WinSCP.Url DefaultIcon registry value, trying the current user before the
     * local machine. Returns null on non-Windows systems or when no existing path is found.
     */
    protected final Path findWinScpExecutable() throws Exception {
        if (OsType.getLocal() != OsType.WINDOWS) {
            return null;
        }

        try (var pathQuery = LocalShell.getShell().start()) {
            var p = CommandSupport.findProgram(pathQuery, "WinSCP.exe");
            if (p.isPresent()) {
                return p.get().asLocalPath();
            }

            var r = WindowsRegistry.local()
                    .readStringValueIfPresent(
                            WindowsRegistry.HKEY_CURRENT_USER, "Software\\Classes\\WinSCP.Url\\DefaultIcon");
            if (r.isEmpty()) {
                r = WindowsRegistry.local()
                        .readStringValueIfPresent(
                                WindowsRegistry.HKEY_LOCAL_MACHINE, "Software\\Classes\\WinSCP.Url\\DefaultIcon");
            }
            return r.flatMap(iconString -> {
                        // The icon value must be a quoted path followed by a comma and an icon
                        // index. For example, "C:\Tools\WinSCP.exe",0 yields C:\Tools\WinSCP.exe,
                        // and any other shape gives no path.
                        var m = Pattern.compile("\"(.+)\",\\d+").matcher(iconString);
                        if (m.matches()) {
                            return Optional.of(Path.of(m.group(1)));
                        }

                        return Optional.empty();
                    })
                    .filter(path -> Files.exists(path))
                    .orElse(null);
        }
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<? extends DataStore> store) {
        return AppI18n.observable("openWinScp");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<?> store) {
        return new LabelGraphic.IconGraphic("mdi2o-open-in-app");
    }

    @Override
    public Class<?> getApplicableClass() {
        return SshBaseStore.class;
    }

    @Override
    public String getId() {
        return "openSshWinScp";
    }

    @Override
    protected Path check() throws Exception {
        return findWinScpExecutable();
    }

    @SuperBuilder
    @Jacksonized
    public static class WinScpOpenAction extends StoreAction<SshBaseStore<?>> {

        @Override
        public void executeImpl() throws Exception {
            var available = ((WinScpOpenProvider) getProvider()).available;
            // Nothing is launched when the provider holds no executable path.
            if (available == null) {
                return;
            }

            try (var pc = LocalShell.getShell().start()) {
                var store = ref.getStore();
                // The gateway tunnel is started before the effective host and port are read. Those
                // are joined as host:port in the first argument after the executable.
                store.startGatewayTunnelIfNeeded();
                var cmd = CommandBuilder.of()
                        .addFile(available)
                        .addLiteral(store.getEffectiveHostName() + ":" + store.getEffectivePort());

                var i = store.getIdentityStrategy();
                if (i instanceof KeyFileStrategy idStrategy) {
                    var file = idStrategy.getFile().toAbsoluteFilePath(pc);

                    // The .ppk name is built from getBaseName() of the absolute key path with
                    // ".ppk" appended. If that file is absent, the action stops with an expected
                    // error before anything is launched.
                    var putty = FilePath.of(file.getBaseName().toString() + ".ppk");
                    if (!Files.exists(putty.asLocalPath())) {
                        throw ErrorEventFactory.expected(new IllegalArgumentException(
                                "Required PuTTY .ppk key file " + putty + " not found."
                                        + " Please create a .ppk with the same key name to use this funtionality"));
                    }

                    cmd.addQuotedKeyValue("/privatekey", putty.toString());

                    // The passphrase is fetched only when the askpass strategy expects a query
                    // that needs no user interaction. A null secret leaves /passphrase out.
                    if (idStrategy.getAskpassStrategy().expectsQuery()
                            && !idStrategy.getAskpassStrategy().query().requiresUserInteraction()) {
                        var secretQuery =
                                idStrategy.getAskpassStrategy().query().query("Passphrase for key");
                        if (secretQuery.getSecret() != null) {
                            cmd.addQuotedKeyValue(
                                    "/passphrase",
                                    secretQuery.getSecret().getSecretValue());
                        }
                    }
                }

                // /username is added only when the store has a user. The password prompt then
                // names that user, or "?" when none is set.
                var user = store.getUser().hasUser() ? store.getUser().retrieveUsername() : null;
                if (user != null) {
                    cmd.addQuotedKeyValue("/username", user);
                }

                if (store.getPassword().expectsQuery()) {
                    var pass = user != null ? user : "?";
                    var secretQuery = store.getPassword().query().query("Password for " + pass);
                    if (secretQuery.getSecret() != null) {
                        cmd.addQuotedKeyValue(
                                "/password", secretQuery.getSecret().getSecretValue());
                    }
                }

                // Every argument, including any password or passphrase, ends up in this single
                // local command, which is marked sensitive before it runs.
                var command = pc.command(cmd);
                command.sensitive();
                command.execute();
            }
        }
    }
}
