/*
 * Describes a PowerShell remoting connection: an optional gateway shell, a connection method and a
 * credential identity. It turns them into the commands that open the session. Jackson picks the
 * concrete connection method from a "type" property. shellFunction supplies the parent shell (the
 * gateway's, or the local one when no gateway is set) to PowerShellShell. The enter commands first
 * require Administrator rights on Windows. They then run a script that builds $cred through
 * createLoginInformation, calls New-PSSession with the method's arguments, enters the session, and
 * launch that script with the target PowerShell executable.
 */
package io.miraria.ext.proc.powershell;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.fs.FileSystem;
import io.miraria.app.identity.UsernameStrategy;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ScriptHelper;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellControlFunction;
import io.miraria.app.process.ShellControlParentStoreFunction;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretPromptStrategy;
import io.miraria.app.secret.SecretQuery;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.AccessScopeDependencyStore;
import io.miraria.app.store.DataStore;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.store.EncryptionStore;
import io.miraria.app.store.SelfReferentialStore;
import io.miraria.app.store.ShellStore;
import io.miraria.app.store.StatefulDataStore;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.OsType;
import io.miraria.app.util.ValidationException;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.util.AskpassScripts;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@Value
@SuperBuilder(toBuilder = true)
@JsonTypeName("psSession")
public class PsSessionStore
        implements AccessScopeDependencyStore, EncryptionStore, SelfReferentialStore, ShellStore, StatefulDataStore<ShellStoreState> {

    DataStoreEntryRef<ShellStore> gateway;
    ConnectionMethod connectionMethod;
    IdentityValue identity;

    @Override
    public @NonNull DataStore withUpdatedPrincipals() {
        // Only the identity is refreshed and every other field is copied through toBuilder. A null
        // identity stays null.
        return this.toBuilder()
                .identity(identity != null ? identity.withUpdatedPrincipals() : null)
                .build();
    }

    @Override
    public final @NonNull List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(gateway);
    }

    private static void checkWindowsPowershellElevation(ShellControl other) throws Exception {
        // The Administrator check runs only when the shell is on Windows. Other systems pass
        // without any check.
        if (other.getOsType() != OsType.WINDOWS) {
            return;
        }

        var elevated = other.view().isAdministrator();
        if (!elevated) {
            throw ErrorEventFactory.expected(
                    new UnsupportedOperationException("MiraRia is currently not running as Administrator and can therefore not use PowerShell Remoting."));
        }
    }

    @Override
    public FileSystem createFileSystem() throws Exception {
        return new PowerShellFileSystem(standaloneControl());
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {
            // Captures the enclosing store so that both callbacks work from the same
            // configuration.
            private PsSessionStore session = PsSessionStore.this;

            @Override
            public ShellControl control(ShellControl parent) {
                return PowerShellShell.create(session, parent);
            }

            @Override
            public ShellStore getParentStore() {
                // The gateway's shell becomes the parent when one is set. Otherwise the parent is
                // the local machine's shell store.
                if (session.getGateway() != null) {
                    return (ShellStore) session.getGateway().getStore();
                }

                return DataStorage.get().local().getStore().asNeeded();
            }
        };
    }

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }

    @Override
    public void checkComplete() throws Throwable {
        // The connection method and the identity are both required. The identity must also yield a
        // user and a password strategy. The gateway is optional, but when it is set it must be a
        // ShellStore entry that is itself complete.
        Validators.nonNull(connectionMethod);
        connectionMethod.checkComplete();
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();
        if (gateway != null) {
            Validators.isType(gateway, ShellStore.class);
            gateway.checkComplete();
        }
    }

    public UsernameStrategy getCredentialUser() {
        if (identity != null) {
            return identity.unwrap().getUsername();
        }

        // A store without an identity reports a None username strategy, so callers always get a
        // strategy object.
        return new UsernameStrategy.None();
    }

    public SecretRetrievalStrategy getCredentialPassword() {
        if (identity != null) {
            return identity.unwrap().getPassword();
        }
        return null;
    }

    private String createLoginInformation(ShellControl sc) throws Exception {
        // With no stored password, or a prompt strategy, $cred becomes just the username string.
        // PowerShell then asks for the password itself when New-PSSession receives it as
        // -Credential.
        if (getCredentialPassword() instanceof SecretNoneStrategy
                || getCredentialPassword() instanceof SecretPromptStrategy) {
            return "$cred = \"%s\"".formatted(getCredentialUser().retrieveUsername());
        }

        // Writes a helper script in the PowerShell dialect whose output is the password. The login
        // script later runs it inside $(& "...").
        var scriptFile = sc.enforceDialect(getTargetDialect(sc), script -> {
            // In a local shell the password is not written out. An askpass request is registered
            // under a random id, and the helper script runs the askpass command with stdin cut off
            // so that it answers that request.
            if (script.isLocal()) {
                var sc2 = script;
                var id = UUID.randomUUID();
                SecretManager.expectAskpass(
                        id,
                        getSelfEntry().getUuid(),
                        List.of(getCredentialPassword().query()),
                        SecretQuery.prompt(true),
                        List.of(),
                        List.of(),
                        CountDown.of(),
                        sc2.isInteractive(),
                        true);

                var cmd = AskpassScripts.buildAskpassCommand(
                        sc2,
                        id,
                        getSelfEntry().getUuid(),
                        "Password for " + getCredentialUser().retrieveUsername());
                return ScriptHelper.createExecScript(sc2, sc2.getShellDialect().nullStdin(cmd));
            }

            var sc2 = script;
            var message = "Password for " + getCredentialUser().retrieveUsername();
            // In a non-local shell the secret is retrieved now and placed directly into the helper
            // script.
            var secret = SecretManager.retrieve(
                    getCredentialPassword(), message, getSelfEntry().getUuid(), 0, sc2.isInteractive());
            var value = secret;
            var askpass = AskpassScripts.createSecretScript(value, sc2, false);
            return askpass;
        });
        // Only Windows gets an execution-policy bypass for the process, which lets the helper
        // script run. Elsewhere this line is empty and is dropped below.
        var enablePwsh = sc.getOsType() == OsType.WINDOWS
                ? "Set-ExecutionPolicy -Force -ExecutionPolicy Bypass -Scope Process"
                : "";
        // Empty lines are removed and the rest are joined with ";" into one line. For example, on
        // Linux the result is $username = "u";$password = ...;$cred = ..., with no policy
        // statement.
        return String.format("""
                        $username = "%s"
                        %s
                        $password = convertto-securestring -String "$(& "%s")" -AsPlainText -Force
                        $cred = new-object -typename System.Management.Automation.PSCredential -argumentlist $username, $password
                        """, getCredentialUser().retrieveUsername(), enablePwsh, scriptFile).lines().filter(s -> {
                    return !s.isEmpty();
                })
                .collect(Collectors.joining(";"));
    }

    public ShellDialect getTargetDialect(ShellControl sc) {
        // A shell that is already PowerShell keeps its own dialect. Otherwise Windows gets Windows
        // PowerShell and every other system gets PowerShell Core.
        if (ShellDialects.isPowershell(sc)) {
            return sc.getShellDialect();
        }

        return sc.getOsType() != OsType.WINDOWS ? ShellDialects.POWERSHELL_CORE : ShellDialects.POWERSHELL;
    }

    CommandBuilder createEnterCommand() {
        // The command text is built lazily for the shell it runs in, so the elevation check, OS
        // checks and password handling all apply to that shell.
        return CommandBuilder.of().add(sc -> {
            checkWindowsPowershellElevation(sc);
            var loginInfo = createLoginInformation(sc);

            // If New-PSSession returns nothing or throws, the error is written to stderr and the
            // process exits with code 1. Otherwise the session is entered interactively.
            var script = String.format(
                    """
                            try {
                            %s
                            $session = New-PSSession %s -Credential $cred

                            if ($session) {
                                Enter-PSSession -Session $session
                            } else {
                                [Environment]::Exit(1)
                            }
                            } catch {
                                $host.ui.WriteErrorLine($_)
                                [Environment]::Exit(1)
                            }
                            """,
                    loginInfo,
                    connectionMethod.toArguments());
            var cmd = ScriptHelper.createExecScript(getTargetDialect(sc), sc, script);
            // -NoExit keeps the PowerShell process open after the script, so the entered session
            // remains usable.
            return String.format(
                    getTargetDialect(sc).getExecutableName()
                            + " -NoProfile -NoLogo -ExecutionPolicy RemoteSigned -NoExit -File \"%s\"",
                    cmd);
        });
    }

    CommandBuilder createTerminalEnterCommand(String encodedCommand) {
        return CommandBuilder.of().add(sc -> {
            checkWindowsPowershellElevation(sc);

            var command = "";
            if (encodedCommand != null) {
                // The last argument is the base64 encoded UTF-16LE command
                var elements = encodedCommand.strip().split("\\s+");
                var b64 = elements[elements.length - 1];
                // A null encodedCommand leaves the command empty, so an empty script block is
                // invoked before the session is entered.
                command = new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_16LE);
            }

            var loginInfo = createLoginInformation(sc);
            // The decoded command runs once inside the remote session through Invoke-Command, and
            // only then is the session entered. Unlike createEnterCommand, this script has no
            // try/catch and no exit code on failure.
            var script = String.format(
                    """
                            %s
                            $session = New-PSSession %s -Credential $cred
                            Invoke-Command -Session $session -ScriptBlock { %s }
                            Enter-PSSession -Session $session
                            """,
                    loginInfo,
                    connectionMethod.toArguments(),
                    command);
            var cmd = ScriptHelper.createExecScript(getTargetDialect(sc), sc, script);
            return String.format(
                    getTargetDialect(sc).getExecutableName()
                            + " -NoProfile -NoLogo -ExecutionPolicy RemoteSigned -NoExit -File \"%s\"",
                    cmd);
        });
    }

    /**
     * Jackson stores the concrete method under the "type" property, as "computerName" or "vmId".
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({
        @JsonSubTypes.Type(name = "computerName", value = ComputerName.class),
        @JsonSubTypes.Type(name = "vmId", value = VmId.class)
    })
    public interface ConnectionMethod {

        String toArguments();

        String toSummary();

        void checkComplete() throws ValidationException;
    }

    @Value
    @Jacksonized
    @Builder
    @JsonTypeName("computerName")
    public static class ComputerName implements ConnectionMethod {

        String computerName;

        @Override
        public void checkComplete() throws ValidationException {
            Validators.nonNull(computerName);
        }

        @Override
        public String toArguments() {
            // The name is wrapped in double quotes, so a name with spaces stays a single
            // PowerShell argument.
            return "-ComputerName \"" + computerName + "\"";
        }

        @Override
        public String toSummary() {
            // Integer.MAX_VALUE as the length limit means the host name is never shortened for
            // display.
            return DataStoreFormatter.formatHostName(computerName, Integer.MAX_VALUE);
        }
    }

    @Value
    @Jacksonized
    @Builder
    @JsonTypeName("vmId")
    public static class VmId implements ConnectionMethod {

        String vmId;

        @Override
        public void checkComplete() throws ValidationException {
            Validators.nonNull(vmId);
        }

        @Override
        public String toArguments() {
            return "-VmID \"" + vmId + "\"";
        }

        @Override
        public String toSummary() {
            // A VM id is shown exactly as stored, with no formatting.
            return vmId;
        }
    }
}
