/*
 * Builds an SSH shell control on top of a parent shell and recovers from common ssh start-up
 * failures. create wires four things: an elevation handler that feeds the configured password to
 * askpass, open functions that turn the config into ssh commands, an exception converter that
 * marks known ssh errors as expected and attaches help links, and shell state hooks. When the sub
 * shell fails to start with process output, startSubShellSession runs a fixed chain of recovery
 * helpers. Each helper asks the user, repairs the parent side or the stored connection, and
 * triggers a retry. The mutable config field is shared by all of these and is replaced when a kex
 * or host key algorithm is added, so later attempts build commands with the new options.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ElevationHandler;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.SecretReference;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.process.TerminalInitFunction;
import io.miraria.app.process.TerminalInitScriptConfig;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageElement;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretQuery;
import io.miraria.app.secret.SecretQueryProgress;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.ssh.CustomAgentStrategy;
import io.miraria.ext.base.identity.ssh.GpgAgentStrategy;
import io.miraria.ext.base.identity.ssh.KeyFileStrategy;
import io.miraria.ext.base.identity.ssh.OpenSshAgentStrategy;
import io.miraria.ext.base.identity.ssh.OtherExternalAgentStrategy;
import io.miraria.ext.base.identity.ssh.PageantStrategy;
import io.miraria.ext.proc.ProcessShellControl;
import io.miraria.ext.proc.cloud.CloudHostSshStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.SneakyThrows;

public final class SshShellControlFactory extends ProcessShellControl {

    /**
     * Not final because addKexMethod and addHostKeyMethod swap in a rebuilt copy. The open
     * functions and the exception converter read it through sc.config, so they see the latest
     * value.
     */
    private SshShellControlConfig config;

    public SshShellControlFactory(ShellControl parentControl, SshShellControlConfig config) {
        super(parentControl);
        this.config = config;
    }

    public static SshShellControlFactory create(ShellControl parentControl, SshShellControlConfig config) {
        var sc = new SshShellControlFactory(parentControl, config);
        // The anonymous handler reads the config argument passed to create, not the field. It is
        // combined through orElse with whatever elevation handler the control already had.
        sc.setElevationHandler(new ElevationHandler() {
            @Override
            public boolean handleRequest(UUID sessionId, CountDown countDown, boolean b2, boolean interactive) {
                // No reference means the password is not queried, so the request is reported as
                // unhandled with false.
                var ref = getSecretRef();
                if (ref == null) {
                    return false;
                }

                var uuid = ref.getSecretId();
                SecretQueryProgress prog;
                // The password query is wrapped so that elevation confirmation is added depending
                // on b2. Host key confirmation prompts are filtered, and the config's own query
                // handler is registered alongside.
                var confirm = SecretQuery.confirmElevationIfNeeded(config.getPassword2().query(), b2);
                prog = SecretManager.expectAskpass(
                        sessionId,
                        uuid,
                        List.of(confirm),
                        SecretQuery.prompt(false),
                        List.of(new HostKeyConfirmFilter()),
                        List.of(config.createQueryHandler()),
                        countDown,
                        interactive);
                // Advances past the first query when the identity's askpass also expects a query,
                // so the password answers the second prompt instead of the key prompt.
                prog.preAdvance(ref.getSubId());
                return true;
            }

            @Override
            public SecretReference getSecretRef() {
                // The sub id is 1 when the identity strategy asks first (for example a key
                // passphrase) and 0 otherwise. This is the value that handleRequest passes to
                // preAdvance.
                if (config.getPassword2().expectsQuery()) {
                    return new SecretReference(
                            config.getSecretId().get(),
                            config.getIdentity().getAskpassStrategy().expectsQuery() ? 1 : 0);
                }
                return null;
            }
        }.orElse(sc.getElevationHandler()));

        // Dumb opens pass false as the second createCommand argument and terminal opens pass true.
        // A null command means no init command is appended.
        sc.setDumbOpen(new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                return sc.config.createCommand(null, false);
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                return sc.config.createCommand(command, false);
            }
        });
        sc.setTerminalOpen(new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                return sc.config.createCommand(null, true);
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                return sc.config.createCommand(command, true);
            }
        });

        // The converter never replaces the exception. It preconfigures an error event for it and
        // returns the original. Messages with no text are returned untouched, because the checks
        // below need getMessage.
        sc.withExceptionConverter(original -> {
            if (original.getMessage() == null) {
                return original;
            }

            var ex = ErrorEventFactory.fromThrowable(original);
            ex.expectedIfContains(
                    "Broken pipe",
                    "No route to host",
                    "No such host is known",
                    "Connection closed by remote host",
                    "Operation timed out",
                    "Connection timed out",
                    "Could not resolve hostname",
                    "Permission denied",
                    "Connection timed out during banner exchange",
                    "Connection refused",
                    "Host key verification failed",
                    "message authentication code incorrect",
                    "Network is unreachable",
                    "remote: Shell access is not supported.",
                    "Unknown error",
                    "agent refused operation",
                    "Connection reset",
                    "no matching MAC found",
                    "no matching key exchange method found",
                    "no matching host key type found",
                    "error in libcrypto"
            );

            // Matching is done on the lowercased message and only the first matching branch sets a
            // link. For example, "client_loop: send disconnect: Broken pipe" becomes "...broken
            // pipe" and gets SSH_BROKEN_PIPE, even if it also mentions a timeout.
            var msg = original.getMessage().toLowerCase();
            if (msg.contains("client_loop: send disconnect: connection reset")
                    || msg.contains("client_loop: send disconnect: broken pipe")) {
                ex.documentationLink(DocumentationLink.SSH_BROKEN_PIPE);
            } else if (msg.contains("no matching mac found")) {
                ex.documentationLink(DocumentationLink.SSH_MACS);
            } else if (msg.contains("no matching key exchange method found")) {
                ex.documentationLink(DocumentationLink.SSH_KEX);
            } else if (msg.contains("no matching host key type found")) {
                ex.documentationLink(DocumentationLink.SSH_HOST_KEYS);
            } else if (msg.contains("kex_exchange_identification: connection closed by remote host")) {
                ex.documentationLink(DocumentationLink.SSH_CONNECTION_CLOSED);
            } else if (msg.contains("no route to host")) {
                ex.documentationLink(DocumentationLink.SSH_NO_ROUTE);
            } else if (msg.contains("connection timed out")) {
                ex.documentationLink(DocumentationLink.SSH_CONNECTION_TIMEOUT);
            } else if (msg.contains("shell did not start up in time as we did not receive any response")
                    || msg.contains("shell did not respond within timeout interval")) {
                ex.documentationLink(DocumentationLink.SSH_SHELL_TIMEOUT);
            } else if (sc.config.getDisplayHostName().contains(":")
                    && (
                            msg.endsWith("permission denied") ||
                            msg.contains("network is unreachable") ||
                            msg.contains("unknown error")
                    )) {
                ex.documentationLink(DocumentationLink.SSH_IPV6);
            }

            // This check is independent of the link chain, so an SFTP-only message can get both a
            // link and this description.
            if (msg.contains("this service allows sftp connections only")) {
                ex.description("MiraRia does not support explicit SFTP connections right now")
                        .expected();
            }

            // A libcrypto error counts as an agent key mismatch only when the identity is one of
            // the five agent strategies and a public key was explicitly set on it. A file key or
            // an agent without a public key falls through unchanged.
            var keyConflictErrors = msg.contains("error in libcrypto")
                    && ((sc.config.getIdentity() instanceof OpenSshAgentStrategy a && a.getPublicKey() != null)
                            || (sc.config.getIdentity() instanceof CustomAgentStrategy b
                                    && b.getPublicKey() != null)

                            || (sc.config.getIdentity() instanceof OtherExternalAgentStrategy c
                                    && c.getPublicKey() != null)

                            || (sc.config.getIdentity() instanceof PageantStrategy d && d.getPublicKey() != null)
                            || (sc.config.getIdentity() instanceof GpgAgentStrategy e && e.getPublicKey() != null));
            if (keyConflictErrors) {
                ex.description(
                                "Unable to find key in agent. Does the agent contain the matching private key for the public key you specified?")
                        .expected();
            }

            ErrorEventFactory.preconfigure(ex);
            return original;
        });
        sc.withSourceStore(config.getSourceStore());
        // State hooks are registered only when the source store keeps state of a ShellStoreState
        // type. Other stores get no init or fail tracking.
        if (config.getSourceStore() instanceof StatefulDataStore<?> s
                && ShellStoreState.class.isAssignableFrom(s.getStateClass())) {
            sc.withShellStateInit(s);
            sc.withShellStateFail(s);
        }

        if (config.isNoInteraction()) {
            sc.setOriginalShellDialect(ShellDialects.NO_INTERACTION);
        }

        return sc;
    }

    @Override
    public String prepareIntermediateTerminalOpen(TerminalInitFunction initCommands, TerminalInitScriptConfig scriptConfig, WorkingDirectoryFunction directory) throws IOException {
        // Terminal opens through an intermediate step drop the MOTD init command entirely before
        // delegating.
        updateAskpassOrder(false);
        return super.prepareIntermediateTerminalOpen(initCommands, scriptConfig, directory);
    }

    @Override
    protected boolean canSkipTerminalInit(TerminalInitFunction initCommands, TerminalInitScriptConfig config, WorkingDirectoryFunction workingDirectory, ShellControl cc) {
        // Reordering happens only when terminal init cannot be skipped. A skipped init leaves the
        // command list as it was.
        var skip = super.canSkipTerminalInit(initCommands, config, workingDirectory, cc);
        if (!skip) {
            updateAskpassOrder(true);
            return false;
        }
        return true;
    }

    private void updateAskpassOrder(boolean sub) {
        // The MOTD command is moved to the front for sub shells and dropped otherwise
        terminalInitCommands.remove(MotdTerminalInitCommand.getInstance());
        if (sub) {
            terminalInitCommands.addFirst(MotdTerminalInitCommand.getInstance());
        }
    }

    @SneakyThrows
    @Override
    public void startSubShellSession() {
        // Each pass makes one start attempt. The helpers below either decline with null or false,
        // signal a retry with a non-null result or true, or rethrow e when the user refuses. Their
        // order decides which fix is offered when output matches several cases.
        while (true) {
            try {
                super.startSubShellSession();
                break;
            }

            // Identify appropriate solutions and attempt to fix them
            catch (ProcessOutputException e) {
                // All recovery relies on the data storage, so without it the failure is rethrown
                // unchanged.
                if (DataStorage.get() == null) {
                    throw e;
                }

                // The system was unlocked, so restart and try again
                if (e.getOutput() != null && e.getOutput().contains("System successfully unlocked")) {
                    // This shell is killed and the parent started again, because a fresh
                    // connection is needed after the unlock message.
                    kill();
                    parentControl.start();
                    continue;
                }

                var removedHost = removeChangedHostKey(e);
                if (removedHost) {
                    continue;
                }

                var updatedKex = Optional.ofNullable(addKexMethod(e));
                if (updatedKex.isPresent()) {
                    continue;
                }

                var updatedHostKey = Optional.ofNullable(addHostKeyMethod(e));
                if (updatedHostKey.isPresent()) {
                    continue;
                }

                var updatedFilePermissions = Optional.ofNullable(correctFilePermissions(e));
                if (updatedFilePermissions.isPresent()) {
                    continue;
                }

                var opkssh = Optional.ofNullable(refreshOpenpubkey(e));
                if (opkssh.isPresent()) {
                    continue;
                }

                // Cancel askpass requests
                var cancel = DataStorage.get()
                        .getStoreEntryIfPresent(config.getSourceStore(), true)
                        .or(() -> DataStorage.get().getStoreEntryInProgressIfPresent(config.getSourceStore()))
                        .map(DataStorageElement::getUuid)
                        .orElse(UUID.randomUUID());
                SecretManager.clearAll(cancel);

                throw e;
            }
        }
    }

    /**
     * Returns true only after the user accepted the removal and ssh-keygen ran. It returns false
     * when the case does not apply, and throws e when the user declines.
     */
    private boolean removeChangedHostKey(ProcessOutputException e) throws Exception {
        // Removes a changed host key from the known hosts file after the user confirms
        if (config.isForwardedToLocalhost2() || !isInteractive()
                || e.getOutput() == null
                || !(e.getOutput().contains("REMOTE HOST IDENTIFICATION HAS CHANGED")
                        || e.getOutput().contains("you have requested strict checking"))) {
            return false;
        }

        // Add correct host key in <known hosts file> to get rid of this message.
        var matcher = Pattern.compile("Add correct host key in (.+) to get rid of this message.")
                .matcher(e.getOutput());
        if (!matcher.find()) {
            return false;
        }

        var host = matcher.group(1);
        // On a local Windows system, doubled backslashes are collapsed and the user profile part
        // is rewritten. For example, "C:\\Users\\<name>/.ssh/known_hosts" becomes
        // "C:\Users\<name>/.ssh/known_hosts" and then "C:/Users/<user.name>/.ssh/known_hosts".
        if (OsType.getLocal() == OsType.WINDOWS) {
            host = host.replaceAll("\\\\\\\\", "\\\\");
            host = host.replaceFirst("\\\\Users\\\\.+?/.ssh", "/Users/" + System.getProperty("user.name") + "/.ssh");
        }

        // The failed shell is killed before showing the dialog. The AtomicBoolean is set by the
        // custom action only when the user accepts.
        kill();

        var ab = new AtomicBoolean();
        ErrorEventFactory.fromThrowable(e)
                .customAction(new AcceptHostKeyAction(ab))
                .expected()
                .handle();
        if (!ab.get()) {
            throw e;
        }

        // Offending RSA key in <known hosts file>:15
        var offendingMatcher = Pattern.compile("Offending .+:(\\d+)\\s").matcher(e.getOutput());
        var offendingFoundHost = config.getDisplayHostName();
        if (offendingMatcher.find()) {
            try {
                var line = Integer.parseInt(offendingMatcher.group(1));
                offendingFoundHost = Files.readString(Path.of(host)).lines().toList()
                        .get(line - 1)
                        .split("\\s+")[0];
            } catch (Exception ex) {
                ErrorEventFactory.fromThrowable(ex).omit().handle();
            }
        }

        // The parent is started again before running ssh-keygen on it, because this shell was
        // killed above.
        parentControl.start();
        parentControl.executeSimpleCommand("ssh-keygen -f \"%s\" -R \"%s\"".formatted(host, offendingFoundHost));
        return true;
    }

    /**
     * Offers an opkssh login when every one of these holds: the store uses a key file, the output
     * says "Permission denied", the parent is local, the key path ends with id_ecdsa, opkssh is on
     * the path, and the matching .pub file mentions openpubkey. It returns null otherwise.
     */
    private String refreshOpenpubkey(ProcessOutputException e) throws Exception {
        if (getSourceStore().isEmpty()) {
            return null;
        }

        if (!(getSourceStore().get() instanceof SshBaseStore b)) {
            return null;
        }

        if (!(b.getIdentityStrategy() instanceof KeyFileStrategy s)) {
            return null;
        }

        if (!isInteractive() || e.getOutput() == null || !e.getOutput().contains("Permission denied")) {
            return null;
        }

        // The key path is resolved against the parent shell. The public key is expected next to it
        // with a ".pub" suffix.
        var pub = s.getFile().toAbsoluteFilePath(this.parentControl);
        if (!parentControl.isLocal()
                || !pub.toString().endsWith("id_ecdsa")
                || parentControl.view().findProgram("opkssh").isEmpty()) {
            return null;
        }

        var pubfile = FilePath.of(pub + ".pub");
        if (!parentControl.view().fileExists(pubfile) ||
                !parentControl.view().readTextFile(pubfile)
                .contains("openpubkey")) {
            return null;
        }

        kill();

        var ab = new AtomicBoolean();
        ErrorEventFactory.fromThrowable(e)
                .customAction(new RefreshOpenpubkeyAction(ab))
                .expected()
                .handle();
        if (!ab.get()) {
            throw e;
        }

        // The login runs on the parent shell. Returning non-null makes startSubShellSession retry
        // the connection.
        parentControl.command(CommandBuilder.of().add("opkssh", "login")).execute();
        return "";
    }

    private String correctFilePermissions(ProcessOutputException e) throws Exception {
        // The key file is resolved against the parent only for key file identities with a file
        // set. It stays null otherwise, which makes the check below decline.
        var keyFile = config.getIdentity() instanceof KeyFileStrategy k && k.getFile() != null
                ? k.getFile().toAbsoluteFilePath(this.parentControl)
                : null;
        if (!isInteractive()
                || e.getOutput() == null
                || !e.getOutput().contains("It is required that your private key files are NOT accessible by others")
                || keyFile == null
                || parentControl.getOsType() != OsType.WINDOWS) {
            return null;
        }

        kill();
        var ab = new AtomicBoolean();
        // The user sees the original error with an added paragraph explaining the two options. The
        // permissions are changed only if the custom action sets ab.
        ErrorEventFactory.fromThrowable(ProcessOutputException.withParagraph("Windows OpenSSH does not accept the file permissions of your private key file. To fix this, either move the file into any subdirectory in your user home directory or attempt to fix the permissions below.", e))
                .customAction(new ModifyHostKeyPermissionsAction(ab))
                .documentationLink(DocumentationLink.SSH_KEY_PERMISSIONS)
                .expected()
                .handle();
        if (!ab.get()) {
            throw e;
        }

        parentControl.start();
        // The CMD dialect is forced so that %UserName% in the grant expands to the current user's
        // name.
        parentControl.enforceDialect(ShellDialects.CMD, sub -> {
            // Inheritance is disabled first, with inherited entries copied as explicit ones, so
            // that the later group removal can delete them. Applying the removal to entries that
            // are still inherited would not take them off the file.
            CommandBuilder.of()
                    .add("Icacls")
                    .addFile(keyFile)
                    .add("/t", "/Inheritance:d")
                    .build(sub)
                    .execute();
            // /grant:r replaces any existing grant for the current user with full control. After
            // that, TakeOwn makes the current user the owner.
            CommandBuilder.of()
                    .add("Icacls")
                    .addFile(keyFile)
                    .add("/t", "/Grant:r")
                    .addQuoted("%UserName%:F")
                    .build(sub)
                    .execute();
            CommandBuilder.of()
                    .add("TakeOwn", "/F")
                    .addFile(keyFile)
                    .build(sub)
                    .execute();
            // Grants for the two listed group SIDs are removed last, so other users lose access to
            // the key. The order after the ownership change keeps the current user's access
            // intact.
            CommandBuilder.of()
                    .add("Icacls")
                    .addFile(keyFile)
                    .add("/t", "/Remove:g")
                    .addQuoted("*S-1-5-32-545")
                    .addQuoted("*S-1-5-11")
                    .build(sub)
                    .execute();
            return null;
        });

        return "";
    }

    /**
     * Entry lookup falls back to an in-progress entry so that a connection still being created can
     * also be updated. Without any entry there is nothing to persist, so it declines.
     */
    private String addHostKeyMethod(ProcessOutputException e) throws Exception {
        if (getSourceStore().isEmpty()) {
            return null;
        }

        var entry = DataStorage.get()
                .getStoreEntryIfPresent(getSourceStore().get(), true)
                .or(() -> DataStorage.get()
                        .getStoreEntryInProgressIfPresent(getSourceStore().get()));
        if (entry.isEmpty()) {
            return null;
        }

        if (!isInteractive()
                || e.getOutput() == null
                || !e.getOutput().contains("no matching host key type found")) {
            return null;
        }

        // For other store types, only a help link is preconfigured and the helper declines.
        // startSubShellSession then moves on to later helpers and finally rethrows.
        if (!(getSourceStore().get() instanceof SshStore) && !(getSourceStore().get() instanceof CloudHostSshStore)) {
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(e)
                    .documentationLink(DocumentationLink.SSH_HOST_KEYS));
            return null;
        }

        // Their offer: ssh-ed25519,ssh-ed25519-cert-v01@openssh.com,sk-ssh-ed25519@openssh.com,sk-ssh-ed25519-cert-v01@openssh.com
        var matcher = Pattern.compile("Their offer: (.+)").matcher(e.getOutput());
        if (!matcher.find()) {
            return null;
        }

        // The last offered algorithm is the one added. For example, the offer "ssh-rsa,ssh-dss"
        // yields "HostKeyAlgorithms +ssh-dss".
        var split = matcher.group(1).split(",");
        if (split.length == 0) {
            return null;
        }

        var newMethod = split[split.length - 1];
        // The failed shell is killed and the parent restarted before asking, so the retry starts
        // from a fresh parent.
        kill();
        parentControl.restart();
        var ab = new AtomicBoolean();
        ErrorEventFactory.fromThrowable(e)
                .customAction(new AddUnsupportedHostKeyTypeAction(ab))
                .expected()
                .handle();
        if (!ab.get()) {
            throw e;
        }

        if (getSourceStore().get() instanceof SshStore s) {
            var existingOptions = s.getAdditionalOptions();
            var finalString = "HostKeyAlgorithms +" + newMethod;
            // Only the value of the first existing additional options entry is kept, with the new
            // line appended after a newline. Without existing options, the new line becomes the
            // whole value.
            var finalSsh = s.toBuilder()
                    .additionalOptions(
                            existingOptions != null
                                    ? existingOptions.getEntries().getFirst().getValue()
                                            + "\n"
                                            + finalString
                                    : finalString)
                    .build();
            // The rebuilt store is saved to the entry, set as this control's source store, and
            // copied into config. This way the next start attempt and the converter's host name
            // checks use it.
            entry.get().setStoreInternal(finalSsh, false);
            withSourceStore(finalSsh);
            config = config.toBuilder()
                    .sourceStore(finalSsh)
                    .additionalOptions(finalSsh.getAdditionalOptions())
                    .build();
        } else if (getSourceStore().get() instanceof CloudHostSshStore s) {
            var existingOptions = s.getAdditionalOptions();
            var finalString = "HostKeyAlgorithms +" + newMethod;
            var finalSsh = s.toBuilder()
                    .additionalOptions(
                            existingOptions != null
                                    ? existingOptions.getEntries().getFirst().getValue()
                                            + "\n"
                                            + finalString
                                    : finalString)
                    .build();
            entry.get().setStoreInternal(finalSsh, false);
            withSourceStore(finalSsh);
            config = config.toBuilder()
                    .sourceStore(finalSsh)
                    .additionalOptions(finalSsh.getAdditionalOptions())
                    .build();
        }

        return "";
    }

    /**
     * Mirrors addHostKeyMethod but reacts to "no matching key exchange method found" and adds a
     * KexAlgorithms line instead.
     */
    private String addKexMethod(ProcessOutputException e) throws Exception {
        if (getSourceStore().isEmpty()) {
            return null;
        }

        var entry = DataStorage.get()
                .getStoreEntryIfPresent(getSourceStore().get(), true)
                .or(() -> DataStorage.get()
                        .getStoreEntryInProgressIfPresent(getSourceStore().get()));
        if (entry.isEmpty()) {
            return null;
        }

        if (!isInteractive()
                || e.getOutput() == null
                || !e.getOutput().contains("no matching key exchange method found")) {
            return null;
        }

        if (!(getSourceStore().get() instanceof SshStore) && !(getSourceStore().get() instanceof CloudHostSshStore)) {
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(e)
                    .documentationLink(DocumentationLink.SSH_KEX));
            return null;
        }

        // Their offer: curve25519-sha256,curve25519-sha256@libssh.org,ecdh-sha2-nistp256,ecdh-sha2-nistp384,ecdh-sha2-nistp521,diffie-hellman-group18-sha512,diffie-hellman-group16-sha512,diffie-hellman-group14-sha256,ext-info-c,kex-strict-c-v01@openssh.com
        var matcher = Pattern.compile("Their offer: (.+)").matcher(e.getOutput());
        if (!matcher.find()) {
            return null;
        }

        var split = matcher.group(1).split(",");
        if (split.length == 0) {
            return null;
        }

        var newMethod = split[split.length - 1];
        kill();
        parentControl.restart();
        var ab = new AtomicBoolean();
        ErrorEventFactory.fromThrowable(e)
                .customAction(new AddUnsupportedKexMethodAction(ab))
                .expected()
                .handle();
        if (!ab.get()) {
            throw e;
        }

        if (getSourceStore().get() instanceof SshStore s) {
            var existingOptions = s.getAdditionalOptions();
            var finalString = "KexAlgorithms +" + newMethod;
            var finalSsh = s.toBuilder()
                    .additionalOptions(
                            existingOptions != null
                                    ? existingOptions.getEntries().getFirst().getValue()
                                            + "\n"
                                            + finalString
                                    : finalString)
                    .build();
            // Saving the store, updating the source store and rebuilding config must all happen.
            // Otherwise the retry in startSubShellSession would build the same ssh command and
            // fail again.
            entry.get().setStoreInternal(finalSsh, false);
            withSourceStore(finalSsh);
            config = config.toBuilder()
                    .sourceStore(finalSsh)
                    .additionalOptions(finalSsh.getAdditionalOptions())
                    .build();
        } else if (getSourceStore().get() instanceof CloudHostSshStore s) {
            var existingOptions = s.getAdditionalOptions();
            var finalString = "KexAlgorithms +" + newMethod;
            var finalSsh = s.toBuilder()
                    .additionalOptions(
                            existingOptions != null
                                    ? existingOptions.getEntries().getFirst().getValue()
                                            + "\n"
                                            + finalString
                                    : finalString)
                    .build();
            entry.get().setStoreInternal(finalSsh, false);
            withSourceStore(finalSsh);
            config = config.toBuilder()
                    .sourceStore(finalSsh)
                    .additionalOptions(finalSsh.getAdditionalOptions())
                    .build();
        }

        return "";
    }
}
