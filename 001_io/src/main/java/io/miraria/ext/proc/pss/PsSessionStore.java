/*
 * Describes a PowerShell remoting session opened on top of a gateway shell, addressed by computer
 * name or VM id, with credentials taken from an identity. Both enter commands first run an
 * Administrator check on the parent shell. They then call createLoginInformation to get statements
 * that define $cred, and append a New-PSSession call built from the connection method.
 * createEnterCommand writes these steps to a script file and enters the session, while
 * createTerminalEnterCommand joins them into one line and first runs a decoded init script inside
 * the session. shellFunction exposes the gateway store as the parent so the session's control
 * wraps the gateway's shell.
 */
package io.miraria.ext.proc.pss;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.ext.UserScopeStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ScriptHelper;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretPromptStrategy;
import io.miraria.app.secret.SecretQuery;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.Validators;
import io.miraria.core.FilePath;
import io.miraria.core.SecretValue;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.ext.proc.util.AskpassScripts;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@JsonTypeName("psSession")
@Getter
@EqualsAndHashCode
@ToString
public final class PsSessionStore implements SelfReferentialStore, ShellStore, StatefulDataStore<ShellStoreState>, UserScopeStore {

    /**
     * Shell store on which all PowerShell commands run; checkComplete requires it to be set and to
     * be a ShellStore.
     */
    private final DataStoreEntryRef<ShellStore> gateway;
    /**
     * Supplies the target arguments for New-PSSession, either -ComputerName or -VmID.
     */
    private final ConnectionMethod connectionMethod;
    /**
     * Source of the username and password strategy; when null, getCredentialUser returns a None
     * strategy and getCredentialPassword returns null.
     */
    private final IdentityValue identity;

    /**
     * Builds, without running, a command that asks Windows whether the current identity holds the
     * Administrator role and writes a message to the error stream if it does not; both enter
     * commands execute it before anything else.
     */
    private static CommandControl checkWindowsPowershellElevationCommand(ShellControl shellControl) {
        return shellControl.command(String.format(
                "$currentPrincipal = New-Object Security.Principal.WindowsPrincipal([Security.Principal.WindowsIdentity]::GetCurrent());try {if (-not $($currentPrincipal.IsInRole([Security.Principal.WindowsBuiltInRole]::Administrator))) {$host.ui.WriteErrorLine(\"%s\"); throw \"error\"}} catch {}",
                "MiraRia is currently not running as Administrator and can therefore not use PowerShell Remoting."));
    }

    @Override
    public boolean isPerUser() {
        // Counts as per-user only when an identity is set and that identity is itself per-user, so
        // a missing identity means shared.
        return identity != null && identity.isPerUser();
    }

    @Override
    public FileSystem createFileSystem() throws Exception {
        return new PowerShellFileSystem(standaloneControl());
    }

    @Override
    public ShellControlFunction shellFunction() {
        // The control wraps whatever parent shell it is given, and getParentStore resolves that
        // parent to the gateway, so a session is always layered on the gateway's shell.
        return new ShellControlParentStoreFunction() {

            // Captures the outer store explicitly so both methods below refer to the same
            // instance.
            private final PsSessionStore store = PsSessionStore.this;

            @Override
            public ShellControl control(ShellControl parent) {
                return PsSessionShellControl.create(store, parent);
            }

            @Override
            public ShellStore getParentStore() {
                return store.getGateway().getStore();
            }
        };
    }

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }

    @Override
    public void checkComplete() throws ValidationException {
        // Each value is null-checked before a method is called on it; the identity must carry both
        // a user and a password to pass.
        Validators.nonNull(connectionMethod);
        connectionMethod.checkComplete();

        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();

        Validators.nonNull(gateway);
        Validators.isType(gateway, ShellStore.class);
    }

    public UsernameStrategy getCredentialUser() {
        return identity != null ? identity.unwrap().getUsername() : new UsernameStrategy.None();
    }

    public SecretRetrievalStrategy getCredentialPassword() {
        return identity != null ? identity.unwrap().getPassword() : null;
    }

    /**
     * Returns PowerShell statements that define $cred for the -Credential argument. For a none or
     * prompt strategy, $cred is only the username string, so PowerShell asks for the password
     * itself when the session is created.
     */
    private String createLoginInformation(ShellControl sc) throws Exception {
        if (getCredentialPassword() instanceof SecretNoneStrategy || getCredentialPassword() instanceof SecretPromptStrategy) {
            return  "$cred = \"%s\""
                    .formatted(getCredentialUser().retrieveUsername());
        } else {
            FilePath askpass;
            // On a local shell the password is served on demand through an askpass request; on any
            // other shell it is fetched now and written into a script on that shell.
            if (sc.isLocal()) {
                // A fresh id ties the SecretManager expectation to the askpass script created just
                // below, which reports the same id.
                var request = UUID.randomUUID();
                SecretManager.expectAskpass(
                        request,
                        getSelfEntry().getUuid(),
                List.of(getCredentialPassword().query()),
                        SecretQuery.prompt(true),
                        List.of(),
                        List.of(),
                        CountDown.of(),
                        sc.isInteractive());

                askpass = AskpassScripts.createAskpassScript(
                        sc,
                        request,
                        getSelfEntry().getUuid(),
                        "Password for " + getCredentialUser().retrieveUsername());
            } else {
                SecretValue secret =
                        SecretManager.retrieve(
                                getCredentialPassword(),
                                "Password for " + getCredentialUser().retrieveUsername(),
                                getSelfEntry().getUuid(),
                                0,
                                sc.isInteractive());

                askpass = AskpassScripts.createSecretScript(secret, sc, false);
            }

            // The script runs the askpass or secret script with & and turns its output into a
            // SecureString. Bypass is set for the process scope only, so that the script is
            // allowed to run.
            var queryCred =
            String
                    .format(
                            """
                            $username = "%s"
                            Set-ExecutionPolicy -Force -ExecutionPolicy Bypass -Scope Process
                            $password = convertto-securestring -String "$(& "%s")" -AsPlainText -Force
                            $cred = new-object -typename System.Management.Automation.PSCredential -argumentlist $username, $password
                            """,
                            getCredentialUser().retrieveUsername(), askpass);
            // The four-line text block becomes one line, for example "$username =
            // ...;Set-ExecutionPolicy ...;$password = ...;$cred = ...", so it can be placed inline
            // ahead of the session commands.
            return queryCred.lines().collect(Collectors.joining(";"));
        }
    }

    final CommandBuilder createEnterCommand() {
        return CommandBuilder.of().add(sc -> {
            // The check runs on the parent control before the credential script is prepared.
            checkWindowsPowershellElevationCommand(sc).execute();

            var resolveCommand = createLoginInformation(sc);
            // The first %s receives the $cred statements and the second the connection arguments;
            // if no session is created, the process exits with code 1 instead of entering.
            var rtt = """
                        %s
                        $session = New-PSSession %s -Credential $cred

                        if ($session) {
                            Enter-PSSession -Session $session
                        } else {
                            [Environment]::Exit(1)
                        }
                        """;
            // The script is written to a file on the parent shell. -NoExit keeps PowerShell
            // running after the script, so the entered session stays open.
            var script = ScriptHelper.createExecScript(sc, rtt.formatted(
                    resolveCommand,
                    connectionMethod.toArguments()));
           return "powershell -NoProfile -NoLogo -ExecutionPolicy RemoteSigned -NoExit -File '%s'"
                            .formatted(script);
        });
    }

    final CommandBuilder createTerminalEnterCommand(String initCommand) {
        return CommandBuilder.of().add(sc -> {
            checkWindowsPowershellElevationCommand(sc).execute();

            // Stays empty when there is no init command, which yields an empty script block for
            // Invoke-Command.
            var extracted = "";
            if (initCommand != null ) {
                // The last token of the init command is a Base64 encoded UTF-16LE script
                final var split = initCommand.strip().split("\\s+");
                // For a command such as "powershell -EncodedCommand X", splitting on whitespace
                // makes X the last token, and X is decoded as UTF-16LE text.
                extracted = new String(Base64.getDecoder().decode(split[split.length - 1]), StandardCharsets.UTF_16LE);
            }

            var resolveCommand = createLoginInformation(sc);
            var extractedCommand =
                        """
                        %s
                        $session = New-PSSession %s -Credential $cred
                        Invoke-Command -Session $session -ScriptBlock { %s }
                        Enter-PSSession -Session $session
                        """
                        .formatted(
                                resolveCommand,
                                connectionMethod.toArguments(),
                                extracted);
            // Joined into a single semicolon-separated line because this variant returns the
            // script itself as the command rather than a file path.
            return extractedCommand.lines().collect(Collectors.joining(";"));
        });
    }

    /**
     * The JSON "type" property picks the subtype through its JsonTypeName, either "computerName"
     * or "vmId".
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({
                        @JsonSubTypes.Type(value = ComputerName.class),
                        @JsonSubTypes.Type(value = VmId.class),
                })
    public interface ConnectionMethod {

        void checkComplete() throws ValidationException;

        // Text appended after New-PSSession to name the target.
        String toArguments();

        // Short label used in summaries and search terms.
        String toSummary();
    }

    @Builder
    @Jacksonized
    @JsonTypeName("computerName")
    @Getter
    @EqualsAndHashCode
    @ToString
    public static final class ComputerName implements ConnectionMethod {

        private final String computerName;

        @Override
        public void checkComplete() throws ValidationException {
            Validators.nonNull(computerName);
        }

        @Override
        public String toArguments() {
            // The name is wrapped in double quotes, so srv01 becomes -ComputerName "srv01".
            return "-ComputerName \"" + computerName + "\"";
        }

        @Override
        public String toSummary() {
            // Integer.MAX_VALUE is passed as the length limit for the formatted host name.
            return DataStoreFormatter.formatHostName(computerName, Integer.MAX_VALUE);
        }
    }

    @Builder
    @Jacksonized
    @JsonTypeName("vmId")
    @Getter
    @EqualsAndHashCode
    @ToString
    public static final class VmId implements ConnectionMethod {

        private final String vmId;

        @Override
        public void checkComplete() throws ValidationException {
            Validators.nonNull(vmId);
        }

        @Override
        public String toArguments() {
            // Wrapped in quotes like ComputerName, so an id v gives -VmID "v".
            return "-VmID \"" + vmId + "\"";
        }

        @Override
        public String toSummary() {
            return vmId;
        }
    }
}
