/*
 * Adds an open-in-WinSCP action for SSH stores whose connection uses the local client, and only a
 * Windows machine can locate WinSCP for it. locateWinScp searches the local path first and then
 * the DefaultIcon value of the WinSCP URL handler in the registry, and check returns that result.
 * The Action reads the provider's available field and does nothing when it is null. On launch the
 * Action resolves a key file from the store's identity and converts it once to a .ppk. It then
 * starts WinSCP with host, port, key, user name and password given as command arguments.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.action.impl.InitHubLeafProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.OsFileSystem;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.WindowsRegistry;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.core.SecretValue;
import io.miraria.ext.base.identity.ssh.InPlaceKeyStrategy;
import io.miraria.ext.base.identity.ssh.KeyFileStrategy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class SshWinScpOpenActionProvider extends InitHubLeafProvider<Path> {

    /**
     * Returns null on any non-Windows machine and whenever no existing WinSCP.exe is found.
     */
    protected Path locateWinScp() throws Exception {
        if (OsType.ofLocal() != OsType.WINDOWS) {
            return null;
        }

        try (var sc = LocalShell.getShell().start()) {
            var winScp = sc.view().findProgram("WinSCP.exe");
            if (winScp.isPresent()) {
                return winScp.get().asLocalPath();
            }

            // The per-user registration under HKEY_CURRENT_USER is tried first; the machine-wide
            // one is read only when the first value is absent.
            var key = WindowsRegistry.local()
                    .readStringValueIfPresent(
                            0x80000001, // HKEY_CURRENT_USER
                            "Software\\Classes\\WinSCP.Url\\DefaultIcon");
            if (key.isEmpty()) {
                key = WindowsRegistry.local()
                        .readStringValueIfPresent(
                                0x80000002, // HKEY_LOCAL_MACHINE
                                "Software\\Classes\\WinSCP.Url\\DefaultIcon");
            }

            // DefaultIcon holds a quoted executable path followed by a comma and an icon index,
            // e.g. "C:\Tools\WinSCP.exe",0, where group 1 yields C:\Tools\WinSCP.exe. A value of
            // any other shape, or a path that no longer exists, yields null.
            return key.flatMap(s -> {
                        Matcher m = Pattern.compile("\"(.+)\",\\d+").matcher(s);
                        if (!m.matches()) {
                            return Optional.empty();
                        } else {
                            return Optional.of(Path.of(m.group(1)));
                        }
                    })
                    .filter(path -> Files.exists(path))
                    .orElse(null);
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

    @Override
    public boolean isApplicable(DataStoreEntryRef<SshBaseStore<?>> ref) {
        // Offered only for stores that connect through the local SSH client.
        return ref.getStore().isLocalClient();
    }

    @Override
    protected Path check() throws Exception {
        return locateWinScp();
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<SshBaseStore<?>> {

        @Override
        public void executeImpl() throws Exception {
            // With no available path on the provider, the action returns without launching
            // anything.
            var available = ((SshWinScpOpenActionProvider) getProvider()).available;
            if (available == null) {
                return;
            }

            try (var sc = LocalShell.getShell().start()) {
                var sc2 = getRef().getStore();
                // Any gateway tunnel is started before the effective host name and port are read
                // for the WinSCP command below.
                sc2.startGatewayTunnelIfNeeded();

                FilePath id = null;
                SecretValue passphrase = null;
                // For a key file, the path is made absolute against the local shell. Its
                // passphrase is fetched only when the askpass strategy expects one and can answer
                // without user interaction; otherwise it stays null and is left out of both
                // commands.
                if (sc2.getIdentityStrategy() instanceof KeyFileStrategy ks) {
                    id = ks.getFile().toAbsoluteFilePath(sc);
                    if (ks.getAskpassStrategy().expectsQuery()) {
                        if (!ks.getAskpassStrategy().query().requiresUserInteraction()) {
                            passphrase = ks.getAskpassStrategy().query().query("Passphrase for key").getSecret();
                        }
                    }
                } else if (sc2.getIdentityStrategy() instanceof InPlaceKeyStrategy ks) {
                    // An in-place key is written to ~/.ssh under the entry's name made file-system
                    // compatible, but only if no file of that name exists. An existing file is
                    // therefore used as the key unchanged.
                    var keyFile = AppSystemInfo.ofCurrent()
                            .getUserHome()
                            .resolve(
                                    ".ssh",
                                    OsFileSystem.ofLocal()
                                            .makeFileSystemCompatible(getRef().get().getName()));
                    if (!Files.exists(keyFile)) {
                        Files.writeString(keyFile, ks.getKey().getSecretValue());
                    }
                    id = FilePath.of(keyFile);
                    if (ks.getAskpassStrategy().expectsQuery()) {
                        if (!ks.getAskpassStrategy().query().requiresUserInteraction()) {
                            passphrase = ks.getAskpassStrategy().query().query("Passphrase for key").getSecret();
                        }
                    }
                }

                // The .ppk path is the key's base name with .ppk appended. With no key identity it
                // stays null, and both key steps below are skipped.
                var ppkFile = id != null ? FilePath.of(id.getBaseName().toString() + ".ppk") : null;
                // Conversion runs only while no .ppk exists, so a later change to the OpenSSH key
                // is not picked up once a .ppk is there.
                if (ppkFile != null && !Files.exists(ppkFile.asLocalPath())) {
                    // The console tool is addressed by the located executable's base name plus
                    // .com, and /keygen writes the converted key to the .ppk path.
                    var convertCmd = CommandBuilder.of()
                            .addFile(FilePath.of(available).getBaseName() + ".com")
                            .add("/console")
                            .add("/keygen")
                            .addFile(id)
                            .addQuotedKeyValue("/output", ppkFile.toString())
                            .addQuotedKeyValue("/comment", id.getFileName() + ", converted by MiraRia from OpenSSH format");
                    if (passphrase != null) {
                        convertCmd.addQuotedKeyValue("/passphrase", passphrase.getSecretValue());
                    }
                    // Run as sensitive because the command line can carry the passphrase.
                    sc.command(convertCmd).sensitive().execute();
                }

                // Host and port go in as one literal argument, e.g. example.org:22 for the
                // effective name example.org and port 22.
                var apcCmd = CommandBuilder.of()
                        .addFile(available)
                        .addLiteral(sc2.getEffectiveHostName() + ":" + sc2.getEffectivePort());
                if (ppkFile != null) {
                    apcCmd.addQuotedKeyValue("/privatekey", ppkFile.toString());
                    if (passphrase != null) {
                        apcCmd.addQuotedKeyValue("/passphrase", passphrase.getSecretValue());
                    }
                }

                // The user name is included only when the store defines one, and it also labels
                // the password prompt.
                var username = sc2.getUser().hasUser()
                        ? sc2.getUser().retrieveUsername()
                        : null;
                if (username != null) {
                    apcCmd.addQuotedKeyValue("/username", username);
                }

                // The password is asked for only when the store expects a query, and the prompt
                // shows ? when no user name is known. A null answer leaves /password out.
                if (sc2.getPassword().expectsQuery()) {
                    var pw = sc2.getPassword()
                            .query()
                            .query("Password for " + (username != null ? username : "?"))
                            .getSecret();
                    if (pw != null) {
                        apcCmd.addQuotedKeyValue("/password", pw.getSecretValue());
                    }
                }

                sc.command(apcCmd).sensitive().execute();
            }
        }
    }
}
