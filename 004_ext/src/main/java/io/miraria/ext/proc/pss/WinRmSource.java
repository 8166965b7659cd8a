/*
 * Configures a PowerShell remoting session to a Windows host or VM, reached through a gateway
 * shell and authenticated with an identity. It can open as a sub-shell stacked on the gateway's
 * shell via shellFunction, or standalone as the control behind a PowerShellSession file system.
 * Both enter commands follow the same order: they run an Administrator check on the gateway shell,
 * build a login snippet that defines $cred, and then call New-PSSession with the connection
 * method's arguments. Connection methods are JSON subtypes told apart by a "type" property.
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
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.ext.proc.util.AskpassHelper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@JsonTypeName("psSession")
@Jacksonized
@Getter
@EqualsAndHashCode
public final class WinRmSource implements SelfReferentialStore, ShellStore, StatefulDataStore<ShellStoreState>, UserScopeStore {

    /**
     * The shell on which the PowerShell commands run; checkComplete requires it to reference a
     * ShellStore.
     */
    private final DataStoreEntryRef<ShellStore> gateway;
    private final WinRmConnectionMethod connectionMethod;
    private final IdentityValue identity;

    /**
     * When the current Windows principal is not in the Administrator role, the script writes the
     * message to the host's error line; both enter commands execute it before building any
     * credentials.
     */
    private static CommandControl checkWindowsPowershellElevationCommand(ShellControl pc) {
        return pc.command(String.format(
                """
                        $currentPrincipal = New-Object Security.Principal.WindowsPrincipal([Security.Principal.WindowsIdentity]::GetCurrent());try {if (-not $($currentPrincipal.IsInRole([Security.Principal.WindowsBuiltInRole]::Administrator))) {$host.ui.WriteErrorLine("%s"); throw "error"}} catch {}""",
                "MiraRia is currently not running as Administrator and can therefore not use PowerShell Remoting."));
    }

    @Override
    public boolean isPerUser() {
        // A missing identity counts as not per-user.
        return identity != null && identity.isPerUser();
    }

    @Override
    public FileSystem createFileSystem() throws Exception {
        return new PowerShellSession(standaloneControl());
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {
            // Captures the enclosing store so the sub-shell and the reported parent both refer to
            // this session's configuration.
            private WinRmSource parentStore = WinRmSource.this;

            @Override
            public ShellControl control(ShellControl parent) {
                // parent is the gateway's shell, and the remote session is layered on top of it.
                var subShell = PowerShellSubShell.create(parentStore, parent);
                return subShell;
            }

            @Override
            public ShellStore getParentStore() {
                // The parent is the gateway's store, so the chain runs gateway first, then this
                // session.
                return parentStore.getGateway().getStore();
            }
        };
    }

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }

    @Override
    public void checkComplete() throws Throwable {
        // Checks run in order: connection method, then identity (itself, user, password), then
        // gateway presence and type.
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
        if (identity != null) {
            return identity.unwrap().getUsername();
        }

        return new UsernameStrategy.None();
    }

    public SecretRetrievalStrategy getCredentialPassword() {
        if (identity != null) {
            return identity.unwrap().getPassword();
        }

        return null;
    }

    private String createLoginInformation(ShellControl pc) throws Exception {
        // With no stored secret, or a prompt strategy, $cred is just the username string, e.g.
        // $cred = "admin", and PowerShell asks for the password when -Credential receives a plain
        // name.
        if (getCredentialPassword() instanceof SecretNoneStrategy
                || getCredentialPassword() instanceof SecretPromptStrategy) {
            return """
                    $cred = "%s\"""".formatted(getCredentialUser().retrieveUsername());
        }

        FilePath askpass;
        // On a local shell the secret is not read here; an askpass request is registered under a
        // random UUID for this entry, and a script is created that answers it when PowerShell runs
        // it.
        if (pc.isLocal()) {
            var request = UUID.randomUUID();
            SecretManager.expectAskpass(
                    request,
                    getSelfEntry().getUuid(),
                    List.of(getCredentialPassword().query()),
                    SecretQuery.prompt(true),
                    List.of(),
                    List.of(),
                    CountDown.of(),
                pc.isInteractive());
            askpass = AskpassHelper.createAskpassScript(
                    pc,
                    request,
                    getSelfEntry().getUuid(),
                    "Password for " + getCredentialUser().retrieveUsername());
        } else {
            // On a remote shell the secret is retrieved now and written into a prepared askpass
            // script on that shell.
            var desc = "Password for " + getCredentialUser().retrieveUsername();
            var secret = SecretManager.retrieve(
                            getCredentialPassword(),
                            desc,
                            getSelfEntry().getUuid(),
                            0,
                        pc.isInteractive());
            askpass = ScriptHelper.createTerminalPreparedAskpassScript(
                    secret, pc, false);
        }

        // The lines are joined with ";" into one statement; the script runs the askpass file with
        // & and turns its output into a SecureString. The process-scope Bypass policy lets that
        // file run. For user "admin" the result starts $username = "admin";Set-ExecutionPolicy ...
        return String.format(
                        """
                        $username = "%s"
                        Set-ExecutionPolicy -Force -ExecutionPolicy Bypass -Scope Process
                        $password = convertto-securestring -String "$(& "%s")" -AsPlainText -Force
                        $cred = new-object -typename System.Management.Automation.PSCredential -argumentlist $username, $password
                        """,
                        getCredentialUser().retrieveUsername(), askpass)
                .lines()
                .collect(Collectors.joining(";"));
    }

    /**
     * Builds the shell entry command: the login snippet and session script are written to a file
     * via createExecScript, and the file is run by powershell. If New-PSSession yields nothing,
     * the process exits with code 1.
     */
    final CommandBuilder createEnterCommand() {
        var cmd = CommandBuilder.of().add(command -> {
            checkWindowsPowershellElevationCommand(command).execute();

            var login = createLoginInformation(command);
            var script = ScriptHelper.createExecScript(
                    command,
                    String.format(
                            """
                                            %s
                                            $session = New-PSSession %s -Credential $cred

                                            if ($session) {
                                                Enter-PSSession -Session $session
                                            } else {
                                                [Environment]::Exit(1)
                                            }
                                            """,
                            login, connectionMethod.toArguments()));
            // -NoExit keeps the PowerShell process open so the interactive remote session stays
            // attached.
            return String.format(
                    "powershell -NoProfile -NoLogo -ExecutionPolicy RemoteSigned -NoExit -File '%s'", script);
        });
        return cmd;
    }

    /**
     * Terminal variant that returns the script inline as one ";"-joined line instead of a file,
     * and can run a command inside the session before entering it.
     */
    final CommandBuilder createTerminalEnterCommand(String editCommand) {
        var cmd = CommandBuilder.of().add(command -> {
            checkWindowsPowershellElevationCommand(command).execute();

            var base64 = "";
            if (editCommand != null) {
                // The last token is a base64 encoded UTF-16LE PowerShell command
                var split = editCommand.strip().split("\\s+");
                base64 = new String(Base64.getDecoder().decode(split[split.length - 1]), StandardCharsets.UTF_16LE);
            }
            var login = createLoginInformation(command);
            // base64 holds the decoded command text, not Base64; when editCommand is null it stays
            // empty and the script block is empty.
            return String.format(
                            """
                                    %s
                                    $session = New-PSSession %s -Credential $cred
                                    Invoke-Command -Session $session -ScriptBlock { %s }
                                    Enter-PSSession -Session $session
                                    """,
                            login, connectionMethod.toArguments(), base64)
                    .lines()
                    .collect(Collectors.joining(";"));
        });
        return cmd;
    }

    @Override
    public String toString() {
        // The object is labelled PsSessionStore rather than by its class name.
        return "PsSessionStore(gateway=" + getGateway() + ", connectionMethod=" + getConnectionMethod()
                + ", identity=" + getIdentity() + ")";
    }

    /**
     * Lombok's SuperBuilder generates the builder body and fields; only toString is supplied here,
     * with the same labelling as the store.
     */
    public abstract static class WinRmSourceBuilder<C extends WinRmSource, B extends WinRmSourceBuilder<C, B>> {
        @Override
        public String toString() {
            return "PsSessionStore.PsSessionStoreBuilder(gateway=" + gateway + ", connectionMethod=" + connectionMethod
                    + ", identity=" + identity + ")";
        }
    }

    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            property = "type")
    @JsonSubTypes({@JsonSubTypes.Type(value = WinRmHostConnection.class), @JsonSubTypes.Type(value = VmId.class)})
    public static interface WinRmConnectionMethod {
        public void checkComplete() throws ValidationException;

        // Returns the target switch that is placed right after New-PSSession in both enter
        // scripts.
        public String toArguments();

        // Short text used for search terms and the "user@target" summary.
        String toSummary();
    }

    @Jacksonized
    @Builder
    @EqualsAndHashCode
    @Getter
    @JsonTypeName("computerName")
    public static final class WinRmHostConnection implements WinRmConnectionMethod {
        private final String computerName;

        @Override
        public void checkComplete() throws ValidationException {
            Validators.nonNull(computerName);
        }

        @Override
        public String toArguments() {
            // Wraps the name in double quotes, so srv01 becomes -ComputerName "srv01".
            return "-ComputerName \"" + computerName + "\"";
        }

        @Override
        public String toSummary() {
            return DataStoreFormatter.formatHostName(computerName, Integer.MAX_VALUE);
        }

        @Override
        public String toString() {
            return "PsSessionStore.ComputerName(computerName=" + getComputerName() + ")";
        }

        public static class WinRmHostConnectionBuilder {
            @Override
            public String toString() {
                return "PsSessionStore.ComputerName.ComputerNameBuilder(computerName=" + computerName + ")";
            }
        }
    }

    @Jacksonized
    @Builder
    @EqualsAndHashCode
    @Getter
    @JsonTypeName("vmId")
    public static final class VmId implements WinRmConnectionMethod {
        private final String vmId;

        @Override
        public void checkComplete() throws ValidationException {
            Validators.nonNull(vmId);
        }

        @Override
        public String toArguments() {
            // Targets a virtual machine by id, e.g. -VmID "1234" for id 1234.
            return "-VmID \"" + vmId + "\"";
        }

        @Override
        public String toSummary() {
            // The raw id is shown unformatted, unlike host names.
            return vmId;
        }

        @Override
        public String toString() {
            return "PsSessionStore.VmId(vmId=" + getVmId() + ")";
        }

        public static class VmIdBuilder {
            @Override
            public String toString() {
                return "PsSessionStore.VmId.VmIdBuilder(vmId=" + vmId + ")";
            }
        }
    }
}
