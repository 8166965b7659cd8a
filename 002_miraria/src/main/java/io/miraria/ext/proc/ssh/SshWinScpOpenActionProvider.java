/*
 * Provides a hub action that opens an SSH store in a locally installed WinSCP on Windows.
 * findWinScpPath looks for WinSCP.exe first in the PATH and then in the WinSCP.Url DefaultIcon
 * registry value, checking the current user before the local machine. Action reads the provider's
 * available field as that path. It starts any gateway tunnel and, when no .ppk file exists yet,
 * converts the store's key with the WinSCP console tool. It then runs WinSCP with host, port, key,
 * user name and password arguments.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.action.impl.InitHubLeafProvider;
import io.miraria.ext.base.identity.ssh.KeyFileStrategy;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.OsFileSystem;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.core.SecretValue;
import io.miraria.app.util.WindowsRegistry;
import io.miraria.ext.base.identity.ssh.InPlaceKeyStrategy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.regex.Pattern;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class SshWinScpOpenActionProvider extends InitHubLeafProvider<SshBaseStore<?>> {

    @Override
    protected Path check() throws Exception {
        return findWinScpPath();
    }

    /**
     * Returns null on non-Windows hosts, when no candidate is found, or when the registry path
     * does not exist on disk. try-with-resources closes the local shell on every return.
     */
    protected Path findWinScpPath() throws Exception {
        // WinSCP is only searched for on Windows
        if (OsType.ofLocal() != OsType.WINDOWS) {
            return null;
        }

        // Look for WinSCP in the PATH first, then in the registry
        try (var s = LocalShell.getShell().start()) {
            var programPath = s.view().findProgram("WinSCP.exe");
            if (programPath.isPresent()) {
                return programPath.get().asLocalPath();
            }

            var open = WindowsRegistry.local()
                    .readStringValueIfPresent(
                            WindowsRegistry.HKEY_CURRENT_USER, "Software\\Classes\\WinSCP.Url\\DefaultIcon");
            if (open.isEmpty()) {
                open = WindowsRegistry.local()
                        .readStringValueIfPresent(
                                WindowsRegistry.HKEY_LOCAL_MACHINE, "Software\\Classes\\WinSCP.Url\\DefaultIcon");
            }

            // The DefaultIcon value holds a quoted executable path followed by an icon index. For
            // example, "\"C:\\Apps\\WinSCP.exe\",0" yields C:\Apps\WinSCP.exe. A value in any
            // other form yields empty.
            var base = open.flatMap(s1 -> {
                var m = Pattern.compile("\"(.+)\",\\d+").matcher(s1);
                if (m.matches()) {
                    return Optional.of(Paths.get(m.group(1)));
                } else {
                    return Optional.empty();
                }
            });
            // Check that a WinSCP install actually exists at this path
            return base.filter(path -> Files.exists(path)).orElse(null);
        }
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<SshBaseStore<?>> ref) {
        return AppI18n.observable("openWinScp");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<SshBaseStore<?>> ref) {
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

    /**
     * The action applies only when the inherited checks pass and the store reports isLocalClient.
     */
    @Override
    public boolean isApplicable(DataStoreEntryRef<SshBaseStore<?>> ref) {
        if (!super.isApplicable(ref)) {
            return false;
        }

        if (!ref.getStore().isLocalClient()) {
            return false;
        }

        return true;
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<SshBaseStore<?>> {

        @Override
        public void executeImpl() throws Exception {
            // available is cast to the Path found for WinSCP. When it is null, the action returns
            // without doing anything.
            var openPath = (Path) ((SshWinScpOpenActionProvider) getProvider()).available;
            if (openPath == null) {
                return;
            }

            try (var s = LocalShell.getShell().start()) {
                var config = getRef().getStore();
                // The tunnel is started before getEffectiveHostName and getEffectivePort are read
                // further down.
                config.startGatewayTunnelIfNeeded();

                // Create PPK private key for WinSCP
                FilePath identityFile = null;
                SecretValue passphrase = null;
                if (config.getIdentityStrategy() instanceof KeyFileStrategy keyFileStrategy) {
                    identityFile = keyFileStrategy.getFile().toAbsoluteFilePath(s);
                    // A passphrase is queried only when the askpass strategy expects a query that
                    // needs no user interaction. Otherwise passphrase stays null and no
                    // /passphrase argument is added.
                    if (keyFileStrategy.getAskpassStrategy().expectsQuery() &&
                            !keyFileStrategy.getAskpassStrategy().query().requiresUserInteraction()) {
                        var queryResult = keyFileStrategy.getAskpassStrategy().query().query("Passphrase for key", false);
                        passphrase = queryResult.getSecret();
                    }
                }
                else if (config.getIdentityStrategy() instanceof InPlaceKeyStrategy keyStrategy) {
                    // An in-place key is written to a file in the user's .ssh directory, named
                    // after the entry in file-system-compatible form. If that file already exists,
                    // it is reused and not overwritten.
                    var tempKey = AppSystemInfo.ofCurrent().getUserHome().resolve(".ssh", OsFileSystem.ofLocal().makeFileSystemCompatible(ref.get().getName()));
                    if (!Files.exists(tempKey)) {
                        Files.writeString(tempKey, keyStrategy.getKey().getSecretValue());
                    }
                    identityFile = FilePath.of(tempKey);

                    if (keyStrategy.getAskpassStrategy().expectsQuery() &&
                            !keyStrategy.getAskpassStrategy().query().requiresUserInteraction()) {
                        var queryResult = keyStrategy.getAskpassStrategy().query().query("Passphrase for key", false);
                        passphrase = queryResult.getSecret();
                    }
                }

                // The .ppk name is the key file's base name plus ".ppk", so id_ed25519 gives
                // id_ed25519.ppk. Without an identity file there is no conversion and no
                // /privatekey argument.
                var ppkFile = identityFile != null ? FilePath.of(identityFile.getBaseName().toString() + ".ppk") : null;
                if (ppkFile != null && !Files.exists(ppkFile.asLocalPath())) {
                    // Conversion runs the console tool whose name is the WinSCP executable's base
                    // name plus ".com". /keygen reads the OpenSSH key and /output names the .ppk.
                    // The whole step is skipped when the .ppk already exists, so a changed key is
                    // not converted again.
                    var command = CommandBuilder.of()
                            .addFile(FilePath.of(openPath).getBaseName() + ".com")
                            .add("/console")
                            .add("/keygen")
                            .addFile(identityFile)
                            .addQuotedKeyValue("/output", ppkFile.toString())
                            .addQuotedKeyValue(
                                    "/comment",
                                    identityFile.getFileName() + ", converted by MiraRia from OpenSSH format");
                    if (passphrase != null) {
                        command.addQuotedKeyValue("/passphrase", passphrase.getSecretValue());
                    }
                    // The command is marked sensitive because it can carry the key passphrase.
                    s.command(command)
                            .sensitive()
                            .execute();
                }

                // Build the WinSCP launch command
                var command = CommandBuilder.of()
                        .addFile(openPath)
                        .addLiteral(config.getEffectiveHostName() + ":" + config.getEffectivePort());
                if (ppkFile != null) {
                    command.addQuotedKeyValue("/privatekey", ppkFile.toString());
                    if (passphrase != null) {
                        command.addQuotedKeyValue("/passphrase", passphrase.getSecretValue());
                    }
                }
                // /username is added only when the store defines a user. The password prompt below
                // names that user, or "?" when there is none.
                String username = config.getUser().hasUser() ? config.getUser().retrieveUsername() : null;
                if (username != null) {
                    command.addQuotedKeyValue("/username", username);
                }
                // /password is added only when the password strategy expects a query and the query
                // returns a secret.
                if (config.getPassword().expectsQuery()) {
                    var password = config.getPassword().query().query("Password for " + (username != null ? username : "?"), false);
                    if (password.getSecret() != null) {
                        command.addQuotedKeyValue("/password", password.getSecret().getSecretValue());
                    }
                }

                // The launch command is also marked sensitive, since it may carry the passphrase
                // and password.
                s.command(command).sensitive().execute();
            }
        }
    }
}
