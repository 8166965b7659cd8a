/*
 * Runs an ssh or sftp client through a PowerShell-based shell control and recovers from common ssh
 * failures. create sets up password elevation, the builders that produce the ssh command for plain
 * and terminal sessions, and an exception converter that cleans up ssh output and attaches help
 * links. runWithRecovery retries the inherited recovery. On a ProcessOutputException it tries each
 * handler in a fixed order; a handler that returns true has already killed this process and
 * prepared the parent shell, so the loop tries again. Handlers that add an algorithm save the
 * changed connection and record the new config in the static overrideStores map, which the open
 * functions check on every command build.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;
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
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretQuery;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.StorageElement;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.ssh.CustomAgentStrategy;
import io.miraria.ext.base.identity.ssh.GpgAgentStrategy;
import io.miraria.ext.base.identity.ssh.KeyFileStrategy;
import io.miraria.ext.base.identity.ssh.OpenSshAgentStrategy;
import io.miraria.ext.base.identity.ssh.OtherExternalAgentStrategy;
import io.miraria.ext.base.identity.ssh.PageantStrategy;
import io.miraria.ext.proc.PowerShellControl;
import io.miraria.ext.proc.cloud.CloudHostSshStore;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.SneakyThrows;

public final class SshRecoveringControl extends PowerShellControl {

    /**
     * Keyed by the original source store object, not by equals, and shared across all controls. It
     * holds the config that an algorithm handler rebuilt. The open functions look their store up
     * here first, so a control whose config still carries that original store builds its command
     * from the updated config.
     */
    private static final Map<DataStore, SshShellControlConfig> overrideStores = new IdentityHashMap<>();
    /**
     * The source store from construction; it stays fixed even after connection is replaced, so
     * overrideStores entries stay keyed by the original store.
     */
    private final DataStore storeKey;
    /**
     * Set once the user accepts one algorithm addition, so later kex, host key or MAC additions on
     * this control skip the prompt.
     */
    private boolean retryAccepted;
    /**
     * Not final: the algorithm handlers replace it with a rebuilt config that holds the updated
     * store and additional options.
     */
    private SshShellControlConfig connection;

    private SshRecoveringControl(ShellControl parent, SshShellControlConfig connection) {
        super(parent);
        this.connection = connection;
        this.storeKey = connection.getSourceStore();
    }

    public static SshRecoveringControl create(ShellControl parent, SshShellControlConfig config) {
        var control = new SshRecoveringControl(parent, config);
        control.setElevationHandler(new ElevationHandler() {
            @Override
            public SecretReference getSecretRef() {
                // A secret reference exists only when the password expects a query. Its sub id is
                // 1 if the identity's askpass strategy also expects a query, otherwise 0.
                if (config.getPassword().expectsQuery()) {
                    return new SecretReference(
                            config.getSecretId().get(),
                            config.getIdentity().getAskpassStrategy().expectsQuery() ? 1 : 0);
                }
                return null;
            }

            @Override
            public boolean handleRequest(UUID requestId, CountDown countDown, boolean confirmElevation, boolean cached) {
                var ref = getSecretRef();
                // Without a reference this handler reports that it did not take the request,
                // leaving it to the handler chained with orElse.
                if (ref == null) {
                    return false;
                }

                var progress = SecretManager.expectAskpass(
                        requestId,
                        ref.getSecretId(),
                        List.of(SecretQuery.confirmElevationIfNeeded(
                                config.getPassword().query(), confirmElevation)),
                        SecretQuery.prompt(false),
                        List.of(config.createPasswordPromptHandler()),
                        List.of(config.createSecretRetrievalHandler()),
                        countDown,
                        cached);
                progress.preAdvance(ref.getSubId());
                return true;
            }
        }.orElse(control.getElevationHandler()));

        // Both open functions prefer an overrideStores entry for the current store and otherwise
        // use this control's connection. The dumb variant passes false as the second buildCommand
        // argument, the terminal variant true.
        control.setDumbOpen(new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                // After an algorithm handler runs, connection's store is the new store, so this
                // lookup usually misses and the fallback, which is already the updated connection,
                // is used.
                var c = overrideStores.get(control.connection.getSourceStore());
                c = c != null ? c : control.connection;
                return c.buildCommand(null, false);
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                var c = overrideStores.get(control.connection.getSourceStore());
                c = c != null ? c : control.connection;
                return c.buildCommand(command, false);
            }
        });
        control.setTerminalOpen(new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                var c = overrideStores.get(control.connection.getSourceStore());
                c = c != null ? c : control.connection;
                return c.buildCommand(null, true);
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                var c = overrideStores.get(control.connection.getSourceStore());
                c = c != null ? c : control.connection;
                return c.buildCommand(command, true);
            }
        });
        control.withExceptionConverter(throwable -> control.convertException(throwable));
        control.withSourceStore(config.getSourceStore());

        // The isAssignableFrom check on the state class is what backs the unchecked casts to a
        // ShellStoreState store below.
        if (config.getSourceStore() instanceof StatefulDataStore<?> s
                && ShellStoreState.class.isAssignableFrom(s.getStateClass())) {
            control.withShellStateInit((StatefulDataStore<? extends ShellStoreState>) s);
            control.withShellStateFail((StatefulDataStore<? extends ShellStoreState>) s);
        }

        // A base executable of sftp takes precedence; the no-interaction dialect is set only for
        // other executables, and otherwise the dialect is left as inherited.
        if (config.getBaseExecutable().equals("sftp")) {
            control.setOriginalShellDialect(ShellDialects.SFTP);
        } else if (config.isNoInteraction()) {
            control.setOriginalShellDialect(ShellDialects.NO_INTERACTION);
        }

        return control;
    }

    @Override
    public String prepareIntermediateTerminalOpen(
            TerminalInitFunction initFunction,
            TerminalInitScriptConfig initConfig,
            WorkingDirectoryFunction workingDirectoryFunction) {
        // Removes the ssh entry from the priority order without re-adding it, so an intermediate
        // terminal open does not keep it in front.
        setFirstPriority(false);
        return super.prepareIntermediateTerminalOpen(initFunction, initConfig, workingDirectoryFunction);
    }

    @Override
    protected boolean start(
            TerminalInitFunction initFunction,
            TerminalInitScriptConfig initConfig,
            WorkingDirectoryFunction workingDirectoryFunction,
            ShellControl processControl) {
        var success = super.start(initFunction, initConfig, workingDirectoryFunction, processControl);
        // Only a failed start puts the ssh entry back at the front of the priority order; a
        // successful start leaves the order unchanged.
        if (!success) {
            setFirstPriority(true);
            return false;
        } else {
            return true;
        }
    }

    private void setFirstPriority(boolean first) {
        // Removing first avoids a duplicate when re-adding at the front, and with first false the
        // entry simply ends up absent.
        priorityOrder.remove(SshPriorityEntry.instance());
        if (first) {
            priorityOrder.addFirst(SshPriorityEntry.instance());
        }
    }

    /**
     * Changes the exception in place, not a copy: it decodes escapes and rewrites text in the
     * process output, then configures an error event with expected-failure phrases, a
     * documentation link and sometimes a description. It returns the same throwable, which
     * runWithRecovery relies on when it casts the result back.
     */
    private Throwable convertException(Throwable t) {
        if (t.getMessage() == null) {
            return t;
        }

        // Decode octal escape sequences such as \040 in the output
        if (t instanceof ProcessOutputException p) {
            var parsed = new ByteArrayOutputStream();
            var bytes = p.getOutput().getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < bytes.length; i++) {
                // A backslash with fewer than three bytes after it cannot start an escape and is
                // copied as it is, like every other byte.
                if (bytes[i] != '\\' || i + 3 >= bytes.length) {
                    parsed.write(bytes[i]);
                    continue;
                }

                var subBytes = new byte[] {0, bytes[i + 1], bytes[i + 2], bytes[i + 3]};
                var decoded = -1;
                // Each of the three bytes must be an ASCII digit 0 to 7. For example, \040 gives
                // the string "0040", which Integer.decode reads as octal because of the leading
                // zero, so 32 is written and i skips the three digits.
                if (subBytes[1] >= 48 && subBytes[1] <= 48 + 7) {
                    if (subBytes[2] >= 48 && subBytes[2] <= 48 + 7) {
                        if (subBytes[3] >= 48 && subBytes[3] <= 48 + 7) {
                            decoded = Integer.decode("0"
                                    + (subBytes[1] - 48)
                                    + (subBytes[2] - 48)
                                    + (subBytes[3] - 48));
                        }
                    }
                }

                // If any digit fails the check, only the backslash is copied here; the following
                // bytes are handled by the next iterations.
                if (decoded == -1) {
                    parsed.write(bytes[i]);
                } else {
                    parsed.write(decoded);
                    i += 3;
                }
            }
            p.replaceOutput(parsed.toString(StandardCharsets.UTF_8));
        }

        // Lowercased once so all the documentation-link checks below compare against lowercase
        // phrases.
        var msg = t.getMessage().toLowerCase();

        if (t instanceof ProcessOutputException p) {
            p.replaceOutput(p.getOutput()
                    .replace("UNKNOWN port 65535", "remote host")
                    .replace("@localhost", "@" + connection.getDisplayHostName()));
        }

        var builder = ErrorEventFactory.fromThrowable(t);
        // Known ssh failure phrases, matched with their original casing, handed to
        // expectedIfContains on the event builder.
        builder.expectedIfContains(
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
                "Connection aborted",
                "no matching MAC found",
                "no matching key exchange method found",
                "no matching host key type found",
                "error in libcrypto");

        // The chain is else-if, so the first match wins and the order matters. For example,
        // "client_loop: send disconnect: Connection reset" gets the broken pipe link here, not the
        // generic connection reset link on the next branch.
        if (msg.contains("client_loop: send disconnect: connection reset")
                || msg.contains("client_loop: send disconnect: broken pipe")) {
            builder.documentationLink(DocumentationLink.SSH_BROKEN_PIPE);
        } else if (msg.contains("connection reset")) {
            builder.documentationLink(DocumentationLink.SSH_CONNECTION_RESET);
        } else if (msg.contains("no matching mac found")) {
            builder.documentationLink(DocumentationLink.SSH_MACS);
        } else if (msg.contains("no matching key exchange method found")) {
            builder.documentationLink(DocumentationLink.SSH_KEX);
        } else if (msg.contains("no matching host key type found")) {
            builder.documentationLink(DocumentationLink.SSH_HOST_KEYS);
        } else if (msg.contains("bad file descriptor")) {
            builder.documentationLink(DocumentationLink.SSH_BAD_FILE_DESCRIPTOR);
        } else if (msg.contains("kex_exchange_identification: connection closed by remote host")) {
            builder.documentationLink(DocumentationLink.SSH_CONNECTION_CLOSED);
        } else if (msg.contains("no route to host")) {
            builder.documentationLink(DocumentationLink.SSH_NO_ROUTE);
        } else if (msg.contains("connection timed out")) {
            builder.documentationLink(DocumentationLink.SSH_CONNECTION_TIMEOUT);
        } else if (msg.contains("requested feature not supported")) {
            builder.documentationLink(DocumentationLink.SSH_FEATURE_NOT_SUPPORTED);
        } else if (msg.contains("connection to unknown port 65535 timed out")) {
            builder.documentationLink(DocumentationLink.SSH_JUMP_SERVERS);
        } else if (msg.contains("shell did not start up in time as we did not receive any response")
                || msg.contains("shell did not respond within timeout interval")) {
            builder.documentationLink(DocumentationLink.SSH_SHELL_TIMEOUT);
        } else if (connection.getDisplayHostName() != null
                && connection.getDisplayHostName().contains(":")) {
            if (msg.endsWith("permission denied")
                    || msg.contains("network is unreachable")
                    || msg.contains("unknown error")) {
                builder.documentationLink(DocumentationLink.SSH_IPV6);
            }
        }

        if (msg.contains("error in libcrypto")) {
            // True when the identity is one of the five agent strategies and has a public key set;
            // a key file identity never sets it.
            var hasAgentKey = (connection.getIdentity() instanceof OpenSshAgentStrategy o
                            && o.getPublicKey() != null)
                    || (connection.getIdentity() instanceof CustomAgentStrategy c && c.getPublicKey() != null)
                    || (connection.getIdentity() instanceof OtherExternalAgentStrategy c && c.getPublicKey() != null)
                    || (connection.getIdentity() instanceof PageantStrategy c && c.getPublicKey() != null)
                    || (connection.getIdentity() instanceof GpgAgentStrategy c && c.getPublicKey() != null);
            if (hasAgentKey) {
                builder.description(
                                "Unable to find key in agent. Does the agent contain the matching private key for the public key you specified?")
                        .expected();
            }
        }

        if (msg.contains("no command specified and pty not requested")) {
            builder.description(
                            "The Netbird SSH server is buggy and not recommended to be used. Use the normal OpenSSH server instead")
                    .expected();
        }

        // The builder is not handled here, only preconfigured; the throwable itself is what
        // callers receive.
        ErrorEventFactory.preconfigure(builder);
        return t;
    }

    @Override
    @SneakyThrows
    public void runWithRecovery() {
        // Each handler that returns true has already restarted what is needed, so continue reruns
        // the inherited recovery. The loop ends only on success or on a rethrow.
        while (true) {
            try {
                super.runWithRecovery();
                break;
            } catch (ProcessOutputException e) {
                // Without data storage none of the stored-entry handlers can work, so the failure
                // goes out unconverted.
                if (DataStorage.get() == null) {
                    throw e;
                }

                // convertException returns the same object, so ex and e are one exception and the
                // cast cannot fail.
                var ex = (ProcessOutputException) convertException(e);
                // Handlers are tried in this order and the first one that returns true wins. A
                // handler that returns false may already have killed the process, as the algorithm
                // handlers do after their prompt-free checks pass.
                if (handleUnsupportedOptions(ex)) {
                    continue;
                }

                if (handleYubikeyUnlocked(ex)) {
                    continue;
                }

                if (handleHostKeyChanged(ex)) {
                    continue;
                }

                if (handleKeyExchangeError(ex)) {
                    continue;
                }

                if (handleHostKeyError(ex)) {
                    continue;
                }

                if (handleMacError(ex)) {
                    continue;
                }

                if (handleKeyPermissionsError(ex)) {
                    continue;
                }

                if (handleOpksshInteractiveWindows(ex)) {
                    continue;
                }

                // Clear cached secrets of this connection before rethrowing
                UUID req = DataStorage.get()
                        .getStoreEntryIfPresent(connection.getSourceStore(), true)
                        .or(() -> DataStorage.get().getStoreEntryInProgressIfPresent(connection.getSourceStore()))
                        .map(StorageElement::getUuid)
                        .orElse(UUID.randomUUID());
                SecretManager.clearAll(req);

                throw e;
            }
        }
    }

    private boolean handleYubikeyUnlocked(ProcessOutputException ex) throws Exception {
        // On a match the process is killed and the parent started again, so the loop retries the
        // connection with no further change.
        if (!ex.getOutput().contains("System successfully unlocked")) {
            return false;
        }

        kill();
        parent.start();
        return true;
    }

    private boolean handleUnsupportedOptions(ProcessOutputException ex) throws Exception {
        // Once internal mode is on this handler always returns false, so the switch happens at
        // most once and the loop cannot keep retrying for these messages.
        if (SshShellControlConfig.isInternalMode()) {
            return false;
        }

        if (ex.getOutput().contains("Unsupported option \"pkcs11provider\"")
                || ex.getOutput().contains("Proxy connect is not supported in Windows yet")
                || ex.getOutput().contains("unsupported option \"accept-new\"")
                || ex.getOutput().contains("dlopen none failed")
                || (ex.getOutput().contains("Could not resolve hostname none:"))) {
            kill();
            // The mode is set through a static method on the config class, so it affects more than
            // this control.
            SshShellControlConfig.enableInternalMode();
            parent.start();
            return true;
        }

        return false;
    }

    private boolean handleHostKeyChanged(ProcessOutputException ex) throws Exception {
        // Needs an interactive session because the user has to confirm the host key removal;
        // forwarded-to-localhost connections are also skipped.
        if (connection.isForwardedToLocalhost2() || !isInteractive()) {
            return false;
        }

        if (ex.getOutput() == null
                || (!ex.getOutput().contains("REMOTE HOST IDENTIFICATION HAS CHANGED")
                        && !ex.getOutput().contains("you have requested strict checking"))) {
            return false;
        }

        var p = Pattern.compile("Add correct host key in (.+) to get rid of this message.");
        var m = p.matcher(ex.getOutput());
        if (!m.find()) {
            return false;
        }

        var removePath = m.group(1);
        // On Windows the reported path may have doubled backslashes; they are collapsed first.
        // Then everything up to \Users\...\ followed by a character and ssh is replaced with the
        // local user home in unix form plus /.ssh. quoteReplacement stops backslashes or dollar
        // signs in the home path from being read as group references.
        if (OsType.ofLocal() == OsType.WINDOWS) {
            var fixed = removePath.replaceAll("\\\\\\\\", "\\\\");
            removePath = fixed.replaceFirst(".+?\\\\Users\\\\.+?/.ssh", Matcher.quoteReplacement(FilePath.of(AppSystemInfo.ofWindows().getUserHome()).toUnix() + "/.ssh"));
        }
        // If the path from the message does not exist locally, nothing is changed and the failure
        // goes on to the other handlers.
        if (!Files.exists(Path.of(removePath))) {
            return false;
        }

        kill();
        AtomicBoolean remove = new AtomicBoolean();
        ErrorEventFactory.fromThrowable(ex)
                .customAction(new ErrorAction() {
                    @Override
                    public String getName() {
                        return AppI18n.get("acceptHostKey");
                    }

                    @Override
                    public String getDescription() {
                        return AppI18n.get("acceptHostKeyDescription");
                    }

                    @Override
                    public boolean handle(ErrorEvent event) {
                        remove.set(true);
                        return true;
                    }
                })
                .expected()
                .handle();

        // Without the user's acceptance the original exception is rethrown, which also leaves the
        // retry loop.
        if (!remove.get()) {
            throw ex;
        }

        // Prefers the exact host pattern from the offending known_hosts line. For example, ":7 "
        // selects lines().get(6), and its first whitespace-separated field becomes the -R
        // argument. Any failure is reported as omitted and leaves the display host name in place.
        var offsetPattern = Pattern.compile("Offending .+:(\\d+)\\s");
        var offsetMatcher = offsetPattern.matcher(ex.getOutput());
        var domain = connection.getDisplayHostName();
        if (offsetMatcher.find()) {
            try {
                var line = Integer.parseInt(offsetMatcher.group(1));
                var knownHosts = Files.readString(Path.of(removePath));
                domain = knownHosts.lines().toList().get(line - 1).split("\\s+")[0];
            } catch (Exception e) {
                ErrorEventFactory.fromThrowable(e).omit().handle();
            }
        }

        // The parent is restarted before ssh-keygen runs, because it runs through the parent
        // shell.
        parent.start();
        var rm = String.format("ssh-keygen -f \"%s\" -R \"%s\"", removePath, domain);
        parent.executeSimpleCommand(rm);
        return true;
    }

    private boolean handleKeyExchangeError(ProcessOutputException ex) throws Exception {
        // Needs both a source store and a stored or in-progress entry, because a successful run
        // writes the changed store back into that entry.
        if (getSourceStore().isEmpty()) {
            return false;
        }

        var entryOpt = DataStorage.get()
                .getStoreEntryIfPresent(getSourceStore().get(), true)
                .or(() -> DataStorage.get()
                        .getStoreEntryInProgressIfPresent(getSourceStore().get()));
        if (entryOpt.isEmpty()) {
            return false;
        }

        if (ex.getOutput() == null || !ex.getOutput().contains("no matching key exchange method found")) {
            return false;
        }

        if (!isInteractive()) {
            return false;
        }

        // Other store types cannot take added options, so they only get the key exchange
        // documentation link and the failure continues.
        if (!(getSourceStore().get() instanceof SshStore)
                && !(getSourceStore().get() instanceof CloudHostSshStore)) {
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex).documentationLink(DocumentationLink.SSH_KEX));
            return false;
        }

        var p = Pattern.compile("Their offer: (.+)");
        var m = p.matcher(ex.getOutput());
        if (!m.find()) {
            return false;
        }

        // Splitting the captured server list yields an empty array only when it is made of commas
        // alone, since split drops trailing empty strings.
        var serverOffer = m.group(1).split(",");
        if (serverOffer.length == 0) {
            return false;
        }

        // The process is killed and the parent restarted before the local query, so a later false
        // return still leaves this process killed.
        kill();
        parent.restart();
        var localOffer = queryAlgorithms(parent, "kex");
        // retainAll keeps the local order, so the chosen algorithm is the first locally supported
        // one that the server also offers. For example, local [a, b, c] and an offer of c,b choose
        // b.
        var intersection = new ArrayList<>(localOffer);
        intersection.retainAll(Arrays.asList(serverOffer));
        if (intersection.isEmpty()) {
            return false;
        }

        var algorithm = intersection.getFirst();
        if (!retryAccepted) {
            var r = new AtomicBoolean();
            ErrorEventFactory.fromThrowable(ex)
                    .customAction(new YClosure8(this, algorithm, r))
                    .expected()
                    .handle();
            // The user must accept the change through the custom action, whose result the check
            // below reads from r; refusing rethrows and ends the loop.
            if (!r.get()) {
                throw ex;
            }
            retryAccepted = true;
        }

        if (getSourceStore().get() instanceof SshStore s) {
            var oldAdditional = s.getAdditionalOptions();
            var opt = "KexAlgorithms +" + algorithm;
            // With existing options, only the first host entry's options text is kept and the new
            // line is appended below it. A leading plus in an OpenSSH option adds to the default
            // set instead of replacing it.
            var newAdditional = oldAdditional != null
                    ? oldAdditional.getHostEntries().getFirst().getOptionsText() + "\n" + opt
                    : opt;
            var newStore = s.toBuilder().additionalOptions(newAdditional).build();
            // The stored entry, this control's source store, the connection and the override map
            // are all updated, so the retry and later opens of the original store use the added
            // algorithm.
            DataStorage.get().updateEntryStore(entryOpt.get(), newStore);
            newStore.startGatewayTunnelIfNeeded();
            withSourceStore(newStore);
            this.connection =
                    connection.toBuilder().sourceStore(newStore).additionalOptions(newStore.getAdditionalOptions()).build();
            overrideStores.put(storeKey, connection);
            return true;
        }

        // Same steps as the SshStore branch, repeated for the cloud host store type.
        if (getSourceStore().get() instanceof CloudHostSshStore s) {
            var oldAdditional = s.getAdditionalOptions();
            var opt = "KexAlgorithms +" + algorithm;
            var newAdditional = oldAdditional != null
                    ? oldAdditional.getHostEntries().getFirst().getOptionsText() + "\n" + opt
                    : opt;
            var newStore = s.toBuilder().additionalOptions(newAdditional).build();
            DataStorage.get().updateEntryStore(entryOpt.get(), newStore);
            newStore.startGatewayTunnelIfNeeded();
            withSourceStore(newStore);
            this.connection =
                    connection.toBuilder().sourceStore(newStore).additionalOptions(newStore.getAdditionalOptions()).build();
            overrideStores.put(storeKey, connection);
            return true;
        }

        return false;
    }

    /**
     * Same flow as handleKeyExchangeError, but for the host key type mismatch; the added option is
     * HostKeyAlgorithms and the local list comes from ssh -Q key.
     */
    private boolean handleHostKeyError(ProcessOutputException ex) throws Exception {
        if (getSourceStore().isEmpty()) {
            return false;
        }

        var entryOpt = DataStorage.get()
                .getStoreEntryIfPresent(getSourceStore().get(), true)
                .or(() -> DataStorage.get()
                        .getStoreEntryInProgressIfPresent(getSourceStore().get()));
        if (entryOpt.isEmpty()) {
            return false;
        }

        if (ex.getOutput() == null || !ex.getOutput().contains("no matching host key type found")) {
            return false;
        }

        if (!isInteractive()) {
            return false;
        }

        if (!(getSourceStore().get() instanceof SshStore)
                && !(getSourceStore().get() instanceof CloudHostSshStore)) {
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex).documentationLink(DocumentationLink.SSH_HOST_KEYS));
            return false;
        }

        var p = Pattern.compile("Their offer: (.+)");
        var m = p.matcher(ex.getOutput());
        if (!m.find()) {
            return false;
        }

        var serverOffer = m.group(1).split(",");
        if (serverOffer.length == 0) {
            return false;
        }

        kill();
        parent.restart();
        var localOffer = queryAlgorithms(parent, "key");
        var intersection = new ArrayList<>(localOffer);
        intersection.retainAll(Arrays.asList(serverOffer));
        if (intersection.isEmpty()) {
            return false;
        }

        var algorithm = intersection.getFirst();
        // A single acceptance covers every algorithm handler on this control, so after the first
        // prompt the option is added without asking again.
        if (!retryAccepted) {
            var r = new AtomicBoolean();
            ErrorEventFactory.fromThrowable(ex)
                    .customAction(new YClosure7(this, algorithm, r))
                    .expected()
                    .handle();
            if (!r.get()) {
                throw ex;
            }
            retryAccepted = true;
        }

        if (getSourceStore().get() instanceof SshStore s) {
            var oldAdditional = s.getAdditionalOptions();
            var opt = "HostKeyAlgorithms +" + algorithm;
            var newAdditional = oldAdditional != null
                    ? oldAdditional.getHostEntries().getFirst().getOptionsText() + "\n" + opt
                    : opt;
            var newStore = s.toBuilder().additionalOptions(newAdditional).build();
            DataStorage.get().updateEntryStore(entryOpt.get(), newStore);
            newStore.startGatewayTunnelIfNeeded();
            withSourceStore(newStore);
            this.connection =
                    connection.toBuilder().sourceStore(newStore).additionalOptions(newStore.getAdditionalOptions()).build();
            overrideStores.put(storeKey, connection);
            return true;
        }

        if (getSourceStore().get() instanceof CloudHostSshStore s) {
            var oldAdditional = s.getAdditionalOptions();
            var opt = "HostKeyAlgorithms +" + algorithm;
            var newAdditional = oldAdditional != null
                    ? oldAdditional.getHostEntries().getFirst().getOptionsText() + "\n" + opt
                    : opt;
            var newStore = s.toBuilder().additionalOptions(newAdditional).build();
            DataStorage.get().updateEntryStore(entryOpt.get(), newStore);
            newStore.startGatewayTunnelIfNeeded();
            withSourceStore(newStore);
            this.connection =
                    connection.toBuilder().sourceStore(newStore).additionalOptions(newStore.getAdditionalOptions()).build();
            overrideStores.put(storeKey, connection);
            return true;
        }

        return false;
    }

    /**
     * Same flow as handleKeyExchangeError for MAC mismatches; the local list comes from ssh -Q mac
     * and the added option is MACs.
     */
    private boolean handleMacError(ProcessOutputException ex) throws Exception {
        if (getSourceStore().isEmpty()) {
            return false;
        }

        var entryOpt = DataStorage.get()
                .getStoreEntryIfPresent(getSourceStore().get(), true)
                .or(() -> DataStorage.get()
                        .getStoreEntryInProgressIfPresent(getSourceStore().get()));
        if (entryOpt.isEmpty()) {
            return false;
        }

        if (ex.getOutput() == null || !ex.getOutput().contains("no matching MAC found")) {
            return false;
        }

        if (!isInteractive()) {
            return false;
        }

        if (!(getSourceStore().get() instanceof SshStore)
                && !(getSourceStore().get() instanceof CloudHostSshStore)) {
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex).documentationLink(DocumentationLink.SSH_MACS));
            return false;
        }

        var p = Pattern.compile("Their offer: (.+)");
        var m = p.matcher(ex.getOutput());
        if (!m.find()) {
            return false;
        }

        var serverOffer = m.group(1).split(",");
        if (serverOffer.length == 0) {
            return false;
        }

        kill();
        parent.restart();
        var localOffer = queryAlgorithms(parent, "mac");
        var intersection = new ArrayList<>(localOffer);
        intersection.retainAll(Arrays.asList(serverOffer));
        if (intersection.isEmpty()) {
            return false;
        }

        var algorithm = intersection.getFirst();
        if (!retryAccepted) {
            var r = new AtomicBoolean();
            ErrorEventFactory.fromThrowable(ex)
                    .customAction(new YClosure6(this, algorithm, r))
                    .expected()
                    .handle();
            if (!r.get()) {
                throw ex;
            }
            retryAccepted = true;
        }

        if (getSourceStore().get() instanceof SshStore s) {
            var oldAdditional = s.getAdditionalOptions();
            var opt = "MACs +" + algorithm;
            var newAdditional = oldAdditional != null
                    ? oldAdditional.getHostEntries().getFirst().getOptionsText() + "\n" + opt
                    : opt;
            var newStore = s.toBuilder().additionalOptions(newAdditional).build();
            DataStorage.get().updateEntryStore(entryOpt.get(), newStore);
            newStore.startGatewayTunnelIfNeeded();
            withSourceStore(newStore);
            this.connection =
                    connection.toBuilder().sourceStore(newStore).additionalOptions(newStore.getAdditionalOptions()).build();
            overrideStores.put(storeKey, connection);
            return true;
        }

        if (getSourceStore().get() instanceof CloudHostSshStore s) {
            var oldAdditional = s.getAdditionalOptions();
            var opt = "MACs +" + algorithm;
            var newAdditional = oldAdditional != null
                    ? oldAdditional.getHostEntries().getFirst().getOptionsText() + "\n" + opt
                    : opt;
            var newStore = s.toBuilder().additionalOptions(newAdditional).build();
            DataStorage.get().updateEntryStore(entryOpt.get(), newStore);
            newStore.startGatewayTunnelIfNeeded();
            withSourceStore(newStore);
            this.connection =
                    connection.toBuilder().sourceStore(newStore).additionalOptions(newStore.getAdditionalOptions()).build();
            overrideStores.put(storeKey, connection);
            return true;
        }

        return false;
    }

    private boolean handleKeyPermissionsError(ProcessOutputException ex) throws Exception {
        // The path is resolved before any checks; the method continues only for a key file
        // identity with a file set.
        var path = connection.getIdentity() instanceof KeyFileStrategy k && k.getFile() != null
                ? k.getFile().toAbsoluteFilePath(parent)
                : null;
        if (!isInteractive()) {
            return false;
        }

        if (ex.getOutput() == null
                || !ex.getOutput()
                        .contains(
                                "It is required that your private key files are NOT accessible by others")) {
            return false;
        }

        if (path == null) {
            return false;
        }

        // Applies only when the parent shell runs on Windows, the case the permission message
        // below describes.
        if (parent.getOsType() != OsType.WINDOWS) {
            return false;
        }

        kill();
        AtomicBoolean success = new AtomicBoolean();
        ErrorEventFactory.fromThrowable(ProcessOutputException.withPrefix(
                        "Windows OpenSSH does not accept the file permissions of your private key file. To fix this, either move the file into any subdirectory in your user home directory or attempt to fix the permissions below.",
                        ex))
                .customAction(new YClosure9(this, success))
                .documentationLink(DocumentationLink.SSH_KEY_PERMISSIONS)
                .expected()
                .handle();
        if (!success.get()) {
            throw ex;
        }

        parent.start();
        // CMD is enforced so that %UserName% is expanded by cmd and the Icacls and TakeOwn
        // commands run in that syntax. The steps first turn inheritance into explicit entries,
        // then grant the current user full access in place of existing grants, take ownership, and
        // finally remove the grants for the two quoted group SIDs. Each command uses /t except
        // TakeOwn.
        parent.enforceDialect(ShellDialects.CMD, shellControl -> {
            CommandBuilder.of()
                    .add("Icacls")
                    .addFile(path)
                    .add("/t", "/Inheritance:d")
                    .build(shellControl)
                    .execute();
            CommandBuilder.of()
                    .add("Icacls")
                    .addFile(path)
                    .add("/t", "/Grant:r")
                    .addQuoted("%UserName%:F")
                    .build(shellControl)
                    .execute();
            CommandBuilder.of()
                    .add("TakeOwn", "/F")
                    .addFile(path)
                    .build(shellControl)
                    .execute();
            CommandBuilder.of()
                    .add("Icacls")
                    .addFile(path)
                    .add("/t", "/Remove:g")
                    .addQuoted("*S-1-5-32-545")
                    .addQuoted("*S-1-5-11")
                    .build(shellControl)
                    .execute();
            return null;
        });
        return true;
    }

    /**
     * Every listed condition must hold: a base ssh store with a key file identity, an interactive
     * session, a permission denied message, a local parent, a key path ending in id_ecdsa, opkssh
     * on the path, and a matching .pub file that contains openpubkey.
     */
    private boolean handleOpksshInteractiveWindows(ProcessOutputException ex) throws Exception {
        var storeOpt = getSourceStore();
        if (storeOpt.isEmpty()) {
            return false;
        }

        if (!(storeOpt.get() instanceof SshBaseStore s)) {
            return false;
        }

        var i = s.getIdentityStrategy();
        if (!(i instanceof KeyFileStrategy k) || k.getFile() == null) {
            return false;
        }

        if (!isInteractive()) {
            return false;
        }

        if (ex.getOutput() == null || !ex.getOutput().contains("Permission denied")) {
            return false;
        }

        var path = k.getFile().toAbsoluteFilePath(parent);
        if (!parent.isLocal() || !path.toString().endsWith("id_ecdsa")) {
            return false;
        }

        if (parent.view().findProgram("opkssh").isEmpty()) {
            return false;
        }

        var pub = FilePath.of(path + ".pub");
        if (!parent.view().fileExists(pub) || !parent.view().readTextFile(pub).contains("openpubkey")) {
            return false;
        }

        kill();
        var a = new AtomicBoolean();
        ErrorEventFactory.fromThrowable(ex)
                .customAction(new YClosure5(this, a))
                .expected()
                .handle();
        if (!a.get()) {
            throw ex;
        }

        // After the user accepts, opkssh login runs in the parent shell and the loop retries the
        // connection.
        parent.command(CommandBuilder.of().add("opkssh", "login")).execute();
        return true;
    }

    /**
     * Lists what the local ssh client supports for one category, one entry per stdout line. When
     * no stdout can be read the list is empty, which makes the caller's intersection empty so it
     * returns false.
     */
    private static List<String> queryAlgorithms(ShellControl shellControl, String category) throws Exception {
        var cmd = CommandBuilder.of().add("ssh", "-Q", category);
        var r = shellControl.command(cmd).readStdoutIfPossible();
        if (r.isEmpty()) {
            return List.of();
        }

        return r.get().lines().toList();
    }
}
