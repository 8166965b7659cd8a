/*
 * Wraps an ssh or sftp client process as a shell control and keeps retrying its start until it
 * succeeds or an error it cannot recover from is rethrown. create wires in elevation, dumb-open
 * and terminal-open command builders and store-state hooks. Both open builders first consult the
 * static resolvedStores map, so a config rewritten during one start is reused by later controls
 * built from the same store object. startSubShell runs the parent start in a loop; on a
 * ProcessOutputException it rewrites the output, classifies the error, then tries recoveries that
 * each kill the process and loop again. acceptChangedHostKey and queryAlgorithms serve those
 * recoveries, while config and retryAttempted carry state between iterations.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.ext.base.identity.ssh.KeyFileStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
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
import io.miraria.app.storage.DataStorageElement;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FailableRunnable;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.proc.PowerShellControl;
import io.miraria.ext.proc.cloud.CloudHostSshStore;
import io.miraria.ext.base.identity.ssh.GpgAgentStrategy;
import io.miraria.ext.base.identity.ssh.CustomAgentStrategy;
import io.miraria.ext.base.identity.ssh.OpenSshAgentStrategy;
import io.miraria.ext.base.identity.ssh.OtherExternalAgentStrategy;
import io.miraria.ext.base.identity.ssh.YubikeyPivStrategy;
import io.miraria.ext.base.identity.ssh.PageantStrategy;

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

/**
 * Final SSH-specific control that is built only through create. create must run before the control
 * starts, so that its open functions, elevation handler and dialect are already in place when the
 * parent start launches the process.
 */
public final class SshProcessControl extends PowerShellControl {

    /**
     * Maps the store a control was created with to the config an algorithm recovery produced for
     * it. Keys are compared by identity, not equals. startSubShell writes entries and both open
     * functions read them; nothing here ever removes an entry.
     */
    private static final Map<DataStore, SshShellControlConfig> resolvedStores = new IdentityHashMap<>();

    /**
     * Not final because the algorithm recoveries in startSubShell replace it with a copy carrying
     * the new store and additional options before retrying.
     */
    private SshShellControlConfig config;
    /**
     * Run once after a successful start; when it is null nothing runs.
     */
    private final FailableRunnable<Exception> onSuccess;
    /**
     * The store from the initial config. It stays the resolvedStores key even after config and the
     * source store are replaced, so repeated rewrites on one control keep updating a single entry.
     */
    private final DataStore originalStore;

    /**
     * Set once the user accepts the first algorithm offer. Later algorithm recoveries on the same
     * control then rewrite the store without asking again.
     */
    private boolean retryAttempted;

    /**
     * Private so that construction always goes through create, which installs the handlers the
     * control relies on.
     */
    private SshProcessControl(ShellControl processControl, SshShellControlConfig config, FailableRunnable<Exception> onSuccess) {
        super(processControl);
        this.config = config;
        this.originalStore = config.getSourceStore();
        this.onSuccess = onSuccess;
    }

    /**
     * Builds and configures the control and returns it; nothing is started here.
     */
    public static SshProcessControl create(ShellControl parent, SshShellControlConfig config, FailableRunnable<Exception> onSuccess) {
        var control = new SshProcessControl(parent, config, onSuccess);
        // Carries the config's choice about the init timeout over to the control.
        control.setDisableInitTimeout(config.isDisableInitTimeout());
        // Password elevation through askpass is put in front of the handler the control already
        // had. orElse keeps that handler as the fallback when this one declines a request.
        control.setElevationHandler(new ElevationHandler() {
                    @Override
                    public boolean handleRequest(
                            UUID requestId, CountDown countDown, boolean usedAsDefault, boolean permanent) {
                        // A null reference means the config's password does not expect a query.
                        // The request is then declined and left to the fallback handler.
                        var ref = getSecretRef();
                        if (ref == null) {
                            return false;
                        }

                        // Registers the askpass exchange for this request. The elevation query is
                        // confirmed if needed, and the config's password and passphrase prompt
                        // providers are attached. The countdown and permanent flag are passed
                        // through unchanged.
                        var progress = SecretManager.expectAskpass(
                                requestId,
                                ref.getSecretId(),
                                List.of(SecretQuery.confirmElevationIfNeeded(
                                        config.getPassword().query(), usedAsDefault)),
                                SecretQuery.prompt(false),
                                List.of(config.createPasswordPromptProvider()),
                                List.of(config.createPassphrasePromptProvider()),
                                countDown,
                                permanent,
                                true);
                        // Advances the progress to the reference's sub id. getSecretRef sets that
                        // id to 1 when the identity's own askpass also expects a query and to 0
                        // otherwise, so the password lines up with the right prompt.
                        progress.preAdvance(ref.getSubId());
                        return true;
                    }

                    @Override
                    public SecretReference getSecretRef() {
                        // Only a password that expects a query gets a reference; any other
                        // password yields null, which makes handleRequest decline.
                        if (config.getPassword().expectsQuery()) {
                            var requiresConfirmation = config.getIdentity().getAskpassStrategy().expectsQuery();
                            // A key whose askpass strategy expects a query gives sub id 1, and a
                            // plain password login gives 0. The secret id is read with get, so a
                            // config whose password expects a query must carry one.
                            return new SecretReference(config.getSecretId().get(), requiresConfirmation ? 1 : 0);
                        }

                        return null;
                    }
                }.orElse(control.getElevationHandler()));
        // Non-terminal opens build the command with false and skip the security key wait that
        // terminal opens perform.
        control.setDumbOpen(new ShellOpenFunction() {

            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                // Looked up on every open, so a config rewritten for the same source store object
                // by an earlier algorithm recovery is used instead of the one this control was
                // built with.
                var storeConfig = resolvedStores.get(control.config.getSourceStore());
                var resolvedConfig = storeConfig != null ? storeConfig : control.config;
                return resolvedConfig.buildCommand(null, false);
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                var storeConfig = resolvedStores.get(control.config.getSourceStore());
                var resolvedConfig = storeConfig != null ? storeConfig : control.config;
                return resolvedConfig.buildCommand(command, false);
            }
        });
        // Terminal opens build the command with true and first wait for a security key helper,
        // then prefer the rewritten config the same way the dumb open does.
        control.setTerminalOpen(new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() throws Exception {
                // Runs before the command is built, because launching can follow immediately
                // after.
                control.checkSecurityKey();
                var storeConfig = resolvedStores.get(control.config.getSourceStore());
                var resolvedConfig = storeConfig != null ? storeConfig : control.config;
                return resolvedConfig.buildCommand(null, true);
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) throws Exception {
                control.checkSecurityKey();
                var storeConfig = resolvedStores.get(control.config.getSourceStore());
                var resolvedConfig = storeConfig != null ? storeConfig : control.config;
                return resolvedConfig.buildCommand(command, true);
            }
        });
        // Registers the source store so that the recoveries in startSubShell can look up its
        // storage entry and replace it.
        control.withSourceStore(config.getSourceStore());
        // State hooks are attached only when the store is stateful with a ShellStoreState state
        // class; other stores get neither init nor fail updates.
        if (config.getSourceStore() instanceof StatefulDataStore<?> d
                && ShellStoreState.class.isAssignableFrom(d.getStateClass())) {
            control.withShellStateInit(d);
            control.withShellStateFail(d);
        }

        // An sftp executable gets the SFTP dialect, and that check wins when both apply. Otherwise
        // a no-interaction config gets the disabled-interaction dialect, and any other config
        // keeps the inherited dialect.
        if (config.getBaseExecutable().equals("sftp")) {
            control.setOriginalShellDialect(ShellDialects.SFTP);
        } else if (config.isNoInteraction()) {
            control.setOriginalShellDialect(ShellDialects.DISABLED_INTERACTION);
        }
        return control;
    }

    /**
     * Waits for the helper only when the identity's public key contains the substring sk-. With no
     * public key strategy, or a strategy that returns null, nothing happens.
     */
    private void checkSecurityKey() throws Exception {
        var publicKey = config.getIdentity().getPublicKeyStrategy() != null
                ? config.getIdentity().getPublicKeyStrategy().retrievePublicKey()
                : null;
        if (publicKey != null && publicKey.contains("sk-")) {
            // Blocks until the helper process has exited, so that a new ssh start does not overlap
            // with it.
            SkHelperProcessWaiter.waitForSkHelperExit();
        }
    }

    /**
     * Intermediate terminal opens never want the fallback init command, so it is removed before
     * the parent prepares the open.
     */
    @Override
    public String prepareIntermediateTerminalOpen(
            TerminalInitFunction initFunction, TerminalInitScriptConfig config, WorkingDirectoryFunction dir) {
        updateFallbackDialect(false);
        return super.prepareIntermediateTerminalOpen(initFunction, config, dir);
    }

    /**
     * When the parent cannot skip init, the fallback init command is put at the head of the init
     * list before returning false, so the init that follows runs it first.
     */
    @Override
    protected boolean canSkipInit(
            TerminalInitFunction init,
            TerminalInitScriptConfig scriptConfig,
            WorkingDirectoryFunction dir,
            ShellControl parent) {
        var success = super.canSkipInit(init, scriptConfig, dir, parent);
        if (!success) {
            updateFallbackDialect(true);
            return false;
        }

        return true;
    }

    /**
     * Keeps at most one instance of the fallback command in the list. It is always removed first
     * and then re-added at the head only when fallback is true, so repeated calls cannot stack
     * copies.
     */
    private void updateFallbackDialect(boolean fallback) {
        // initCommands is inherited and shared with the parent, so the remove and the re-add
        // happen under its lock as one step.
        synchronized (initCommands) {
            initCommands.remove(MotdTerminalInitCommand.getInstance());
            if (fallback) {
                initCommands.addFirst(MotdTerminalInitCommand.getInstance());
            }
        }
    }

    @Override
    @SneakyThrows
    public void startSubShell() {
        while (true) {
            // Read again on every attempt, since a recovery may have replaced config.
            var publicKey = config.getIdentity().getPublicKeyStrategy() != null
                    ? config.getIdentity().getPublicKeyStrategy().retrievePublicKey()
                    : null;
            // This check sits outside the try, so a failure here bypasses the recoveries below and
            // leaves the method directly.
            if (publicKey != null) {
                SshCommands.checkSecurityKeySupport(publicKey);
            }

            try {
                // Waits for the security key helper before the parent start launches ssh.
                checkSecurityKey();
                super.startSubShell();

                // Runs only after the parent start returned normally. An exception from onSuccess
                // is not a ProcessOutputException, so it is not caught and not retried.
                if (onSuccess != null) {
                    onSuccess.run();
                }
                return;
            } catch (ProcessOutputException e) {
                // Without a data storage no recovery can look up or update store entries, so the
                // error is rethrown untouched.
                if (DataStorage.get() == null) {
                    throw e;
                }

                // Output rewriting and error classification run only when the exception has a
                // message; the recoveries below run either way.
                if (e.getMessage() != null) {
                    // Decode octal escape sequences such as \342 in the output
                    var bytes = e.getOutput().getBytes(StandardCharsets.UTF_8);
                    // Works on the UTF-8 bytes of the output. A backslash followed by three octal
                    // digits becomes the single byte they encode; anything else is copied as it
                    // is. For example, \342 gives Integer.decode("0342"), so byte 226 is written
                    // and the index skips the three digits.
                    var decoded = new ByteArrayOutputStream(bytes.length);
                    for (int i = 0; i < bytes.length; i++) {
                        if (bytes[i] == '\\' && i + 3 < bytes.length) {
                            var digit1 = bytes[i + 1];
                            var digit2 = bytes[i + 2];
                            var digit3 = bytes[i + 3];
                            // The leading 0 makes Integer.decode read the three digits in base 8.
                            // Any digit outside 0 to 7 yields -1, which keeps the backslash as a
                            // literal byte.
                            int value = digit1 >= '0' && digit1 <= '7'
                                            && digit2 >= '0' && digit2 <= '7'
                                            && digit3 >= '0' && digit3 <= '7'
                                    ? Integer.decode("0" + (digit1 - '0') + (digit2 - '0') + (digit3 - '0'))
                                    : -1;
                            if (value == -1) {
                                decoded.write(bytes[i]);
                            } else {
                                decoded.write(value);
                                // Skips the three digits just consumed; the loop's own increment
                                // then moves on.
                                i += 3;
                            }
                        } else {
                            decoded.write(bytes[i]);
                        }
                    }
                    // Decoding the rebuilt bytes as UTF-8 joins sequences such as the byte 226 and
                    // its following bytes back into one character. Both the shown error and every
                    // output check below then see real text instead of escapes.
                    e.replaceOutput(decoded.toString(StandardCharsets.UTF_8));

                    // Lower-cased once, so every contains and endsWith check below must compare
                    // against lower-case phrases.
                    var message = e.getMessage().toLowerCase();
                    // Replaces the port phrase with a neutral one and swaps a localhost suffix for
                    // the display host name, so the shown output names the host the user
                    // configured.
                    e.replaceOutput(e.getOutput()
                            .replace("UNKNOWN port 65535", "remote host")
                            .replace("@localhost", "@" + config.getDisplayHostName()));

                    // Collects the classification below; it only takes effect through the
                    // preconfigure call at the end of this block.
                    var builder = ErrorEventFactory.fromThrowable(e);
                    // Any of these substrings in the error marks the event as expected rather than
                    // as a fault of the program.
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
                                    "no matching cipher found",
                                    "no matching host key type found",
                                    "error in libcrypto");

                    // Exactly one documentation link is chosen, by the first condition that
                    // matches, so order matters. For example, a connection reset reported by
                    // client_loop gets the broken pipe link here rather than the generic
                    // connection reset link further down.
                    if (message.contains("client_loop: send disconnect: connection reset")
                            || message.contains("client_loop: send disconnect: broken pipe")) {
                        builder.documentationLink(DocumentationLink.SSH_BROKEN_PIPE);
                    } else if (config.resolveJumpServers().size() > 0
                            && (message.contains("channel 0: open failed: administratively prohibited: open failed")
                                    || message.contains("stdio forwarding failed"))) {
                        // Counts as expected and points at the tunnelling link only when jump
                        // servers are configured; without them the same text falls through to the
                        // later checks.
                        builder.expected();
                        builder.documentationLink(DocumentationLink.SSH_GATEWAY_TUNNELING_DISABLED);
                    } else if (config.isForwardedToLocalhost()
                            && (message.contains("connection reset by 127.0.0.1 port")
                                    || message.contains("connection closed by 127.0.0.1 port"))) {
                        builder.expected();
                        builder.documentationLink(DocumentationLink.SSH_GATEWAY_TUNNELING_DISABLED);
                    } else if (message.contains("connection reset")) {
                        // Each remaining branch maps one lower-case phrase from the client output
                        // to its own documentation page.
                        builder.documentationLink(DocumentationLink.SSH_CONNECTION_RESET);
                    } else if (message.contains("no matching mac found")) {
                        builder.documentationLink(DocumentationLink.SSH_MACS);
                    } else if (message.contains("no matching key exchange method found")) {
                        builder.documentationLink(DocumentationLink.SSH_KEX);
                    } else if (message.contains("no matching host key type found")) {
                        builder.documentationLink(DocumentationLink.SSH_HOST_KEYS);
                    } else if (message.contains("no matching cipher found")) {
                        builder.documentationLink(DocumentationLink.SSH_CIPHERS);
                    } else if (message.contains("too many authentication failures")) {
                        builder.documentationLink(DocumentationLink.SSH_TOO_MANY_FAILURES);
                    } else if (message.contains("bad file descriptor")) {
                        builder.documentationLink(DocumentationLink.SSH_BAD_FILE_DESCRIPTOR);
                    } else if (message.contains("kex_exchange_identification: connection closed by remote host")) {
                        builder.documentationLink(DocumentationLink.SSH_CONNECTION_CLOSED);
                    } else if (message.contains("no route to host")) {
                        builder.documentationLink(DocumentationLink.SSH_NO_ROUTE);
                    } else if (message.contains("requested feature not supported")) {
                        builder.documentationLink(DocumentationLink.SSH_FEATURE_NOT_SUPPORTED);
                    } else if (message.contains("connection to unknown port 65535 timed out")) {
                        builder.documentationLink(DocumentationLink.SSH_JUMP_SERVERS);
                    } else if (message.contains("connection timed out")
                            || message.contains("shell did not start up in time as we did not receive any response")
                            || message.contains("shell did not respond within timeout interval")) {
                        // Covers both a client timeout and the two shell start-up timeout
                        // messages.
                        builder.documentationLink(DocumentationLink.SSH_CONNECTION_TIMEOUT);
                    } else if (config.getDisplayHostName() != null
                            && config.getDisplayHostName().contains(":")
                            && (message.endsWith("permission denied")
                                    || message.contains("network is unreachable")
                                    || message.contains("unknown error"))) {
                        // A display host name containing a colon, as an IPv6 literal does, turns
                        // these generic failures into the IPv6 link. endsWith only accepts
                        // messages that finish with the permission phrase.
                        builder.documentationLink(DocumentationLink.SSH_IPV6);
                    } else if (message.contains("signing failed: agent refused operation")
                            || message.contains("error connecting to agent: connecting refused")) {
                        builder.documentationLink(DocumentationLink.SSH_AGENT_REFUSAL);
                    }

                    // Independent of the link chain above, so it can add a description on top of a
                    // link that was already chosen.
                    if (message.contains("error in libcrypto")) {
                        // True only when the identity is one of the five agent strategies and has
                        // a public key strategy set; a key file identity never matches.
                        var match =
                                (config.getIdentity() instanceof OpenSshAgentStrategy k
                                                        && k.getPublicKeyStrategy() != null)
                                        || (config.getIdentity() instanceof CustomAgentStrategy k2
                                                        && k2.getPublicKeyStrategy() != null)
                                        || (config.getIdentity() instanceof OtherExternalAgentStrategy k3
                                                        && k3.getPublicKeyStrategy() != null)
                                        || (config.getIdentity() instanceof PageantStrategy k4
                                                        && k4.getPublicKeyStrategy() != null)
                                        || (config.getIdentity() instanceof GpgAgentStrategy k5
                                                        && k5.getPublicKeyStrategy() != null);
                        // A matching agent identity gets a description about the missing private
                        // key and is marked expected.
                        if (match) {
                            builder.description(
                                            "Unable to find key in agent. Does the agent contain the matching private key for the public key you specified?")
                                    .expected();
                        }
                    }

                    if (message.contains("no command specified and pty not requested")) {
                        builder.description(
                                        "The Netbird SSH server is buggy and not recommended to be used. Use the normal OpenSSH server instead")
                                .expected();
                    }

                    // The hardware key hint is given only when the identity is a
                    // YubikeyPivStrategy and the output reports an invalid format.
                    if (message.contains("invalid format")
                            && config.getIdentity() instanceof YubikeyPivStrategy) {
                        builder.description("Is your hardware security key working correctly?")
                                .expected();
                    }

                    // Hands the builder to the factory, so that a later report of this exception
                    // carries the links, descriptions and expected flag set here.
                    ErrorEventFactory.preconfigure(builder);
                }

                // When config support is still off and the client rejects one of these options or
                // settings, support is turned on and the start is retried. enableConfig makes the
                // first condition false afterwards, so this recovery runs at most once while
                // support stays enabled.
                if (!SshCommands.isConfigEnabled()
                        && (e.getOutput().contains("Unsupported option \"pkcs11provider\"")
                                || e.getOutput().contains("Proxy connect is not supported in Windows yet")
                                || e.getOutput().contains("unsupported option \"accept-new\"")
                                || e.getOutput().contains("dlopen none failed")
                                || e.getOutput().contains("Could not resolve hostname none:"))) {
                    // The failed process is killed before control is started again, so the retry
                    // does not reuse it.
                    kill();
                    SshCommands.enableConfig();
                    control.start();
                    continue;
                }
                // This unlock message leads to a plain restart and retry with nothing changed.
                if (e.getOutput().contains("System successfully unlocked")) {
                    kill();
                    control.start();
                    continue;
                }

                // Try to check for changed host key
                if (acceptChangedHostKey(e)) {
                    // acceptChangedHostKey returns true only after the stale key was removed or
                    // the known hosts file deleted, and it throws when the user declines.
                    continue;
                }

                // Offer to enable an algorithm that both sides support
                if (getSourceStore().isPresent()
                        && DataStorage.get().getStoreEntryIfPresent(getSourceStore().get(), true).or(() -> DataStorage.get().getStoreEntryInProgressIfPresent(getSourceStore().get())).isPresent()
                        && isInteractive()
                        && e.getOutput() != null
                        && e.getOutput().contains("no matching key exchange method found")) {
                    // The option can be added automatically only for these two store types, which
                    // offer the builders used below. Any other store only gets the key exchange
                    // link.
                    if (getSourceStore().get() instanceof SshStore || getSourceStore().get() instanceof CloudHostSshStore) {
                        // Takes the rest of the first "Their offer:" line as the server's
                        // comma-separated algorithm list.
                        var theirString = Pattern.compile("Their offer: (.+)")
                                .matcher(e.getOutput());
                        if (theirString.find()) {
                            String their = theirString.group(1);
                            var supported = their.split(",");
                            if (supported.length != 0) {
                                // The failed process is killed and control restarted, so that the
                                // local client can be asked for its own list.
                                kill();
                                control.restart();
                                // Suppose the server offers x1,x2 and the local client lists x2
                                // and x3. retainAll then leaves only x2. Because the local order
                                // is kept, the first local algorithm the server also accepts is
                                // the one chosen.
                                var offeredString = queryAlgorithms(control, "kex");
                                var offered = new ArrayList<>(offeredString);
                                offered.retainAll(Arrays.asList(supported));
                                // With no overlap nothing is proposed, and the code falls through
                                // to the later checks.
                                if (!offered.isEmpty()) {
                                    var newAlgo = offered.getFirst();
                                    // The user is asked only on the first offer for this control;
                                    // declining rethrows the original error.
                                    if (!retryAttempted) {
                                        var accepted = new AtomicBoolean();
                                        ErrorEventFactory.fromThrowable(e)
                                                .customAction(new AddUnsupportedKexMethodAction(newAlgo, accepted))
                                                .expected()
                                                .handle();
                                        // accepted is set only by the custom action. Dismissing
                                        // the event without choosing it leaves the flag false, and
                                        // the original error is rethrown.
                                        if (!accepted.get()) {
                                            throw e;
                                        }
                                        retryAttempted = true;
                                    }

                                    if (getSourceStore().get() instanceof SshStore s) {
                                        // Only the raw content of the first config entry is read
                                        // as the current options text.
                                        var currentOptionsString = s.getAdditionalOptions() != null
                                                ? s.getAdditionalOptions().getConfigEntries().getFirst().rawContentString()
                                                : null;
                                        // A KexAlgorithms line that is already present is left
                                        // alone. In that case the loop does not continue, and the
                                        // error falls through to the later handling and the final
                                        // rethrow.
                                        if (currentOptionsString == null
                                                || !currentOptionsString.contains("KexAlgorithms")) {
                                            // Options "Port 2222" with algorithm x2 become "Port
                                            // 2222\nKexAlgorithms +x2"; with no options the new
                                            // line stands alone. The plus prefix asks ssh to add
                                            // the algorithm to its defaults.
                                            var newAlgoString = "KexAlgorithms +" + newAlgo;
                                            var newStore = s.toBuilder()
                                                    .additionalOptions(
                                                            currentOptionsString != null
                                                                    ? currentOptionsString + "\n" + newAlgoString
                                                                    : newAlgoString)
                                                    .build();
                                            // The stored entry is found the same way as in the
                                            // guard above: first among finished entries, then
                                            // among entries still in progress. Its store is then
                                            // replaced with the new one.
                                            DataStorage.get()
                                                    .updateEntryStore(
                                                            DataStorage.get()
                                                                    .getStoreEntryIfPresent(
                                                                            getSourceStore().get(), true)
                                                                    .or(() ->
                                                                            DataStorage.get()
                                                                                    .getStoreEntryInProgressIfPresent(
                                                                                            getSourceStore()
                                                                                                    .get()))
                                                                    .orElseThrow(),
                                                            newStore);

                                            // The tunnel, the control's source store and config
                                            // are all switched to the new store, so the next
                                            // attempt builds its command with the added option.
                                            newStore.startGatewayTunnelIfNeeded();
                                            withSourceStore(newStore);
                                            config = config.toBuilder()
                                                    .sourceStore(newStore)
                                                    .additionalOptions(newStore.getAdditionalOptions())
                                                    .build();

                                            // Remember the updated config for later opens of the original store
                                            resolvedStores.put(originalStore, config);

                                            // Retries the start with the rewritten config.
                                            continue;
                                        }
                                    }

                                    // Reached for a CloudHostSshStore, or when the SshStore branch
                                    // above made no change; it applies the same rewrite through
                                    // the cloud store's builder.
                                    if (getSourceStore().get() instanceof CloudHostSshStore s) {
                                        var currentOptionsString = s.getAdditionalOptions() != null
                                                ? s.getAdditionalOptions().getConfigEntries().getFirst().rawContentString()
                                                : null;
                                        if (currentOptionsString == null
                                                || !currentOptionsString.contains("KexAlgorithms")) {
                                            var newAlgoString = "KexAlgorithms +" + newAlgo;
                                            var newStore = s.toBuilder()
                                                    .additionalOptions(
                                                            currentOptionsString != null
                                                                    ? currentOptionsString + "\n" + newAlgoString
                                                                    : newAlgoString)
                                                    .build();
                                            DataStorage.get()
                                                    .updateEntryStore(DataStorage.get()
                                                            .getStoreEntryIfPresent(getSourceStore().get(), true)
                                                            .or(() -> DataStorage.get().getStoreEntryInProgressIfPresent(getSourceStore().get()))
                                                            .orElseThrow(), newStore);

                                            newStore.startGatewayTunnelIfNeeded();
                                            withSourceStore(newStore);
                                            config = config.toBuilder()
                                                    .sourceStore(newStore)
                                                    .additionalOptions(newStore.getAdditionalOptions())
                                                    .build();

                                            // Remember the updated config for later opens of the original store
                                            resolvedStores.put(originalStore, config);

                                            continue;
                                        }
                                    }
                                }
                            }
                        }

                    } else {
                        // Any other store type cannot be changed here, so only the key exchange
                        // link is attached to the error.
                        ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(e)
                                .documentationLink(DocumentationLink.SSH_KEX));
                    }
                }
                // Host key type recovery: the same steps as the key exchange one, with the client
                // queried for key types and a HostKeyAlgorithms line added.
                if (getSourceStore().isPresent()
                        && DataStorage.get().getStoreEntryIfPresent(getSourceStore().get(), true).or(() -> DataStorage.get().getStoreEntryInProgressIfPresent(getSourceStore().get())).isPresent()
                        && isInteractive()
                        && e.getOutput() != null
                        && e.getOutput().contains("no matching host key type found")) {
                    if (getSourceStore().get() instanceof SshStore || getSourceStore().get() instanceof CloudHostSshStore) {
                        var theirString = Pattern.compile("Their offer: (.+)")
                                .matcher(e.getOutput());
                        if (theirString.find()) {
                            String their = theirString.group(1);
                            var supported = their.split(",");
                            if (supported.length != 0) {
                                kill();
                                control.restart();
                                // Queries the local client's host key types, which are intersected
                                // with the server offer the same way as above.
                                var offeredString = queryAlgorithms(control, "key");
                                var offered = new ArrayList<>(offeredString);
                                offered.retainAll(Arrays.asList(supported));
                                if (!offered.isEmpty()) {
                                    var newAlgo = offered.getFirst();
                                    if (!retryAttempted) {
                                        var accepted = new AtomicBoolean();
                                        ErrorEventFactory.fromThrowable(e)
                                                .customAction(new AddUnsupportedHostKeyTypeAction(newAlgo, accepted))
                                                .expected()
                                                .handle();
                                        if (!accepted.get()) {
                                            throw e;
                                        }
                                        // retryAttempted is shared by all four algorithm
                                        // recoveries. Once any offer has been accepted, later
                                        // additions of any kind go ahead without asking.
                                        retryAttempted = true;
                                    }

                                    if (getSourceStore().get() instanceof SshStore s) {
                                        var currentOptionsString = s.getAdditionalOptions() != null
                                                ? s.getAdditionalOptions().getConfigEntries().getFirst().rawContentString()
                                                : null;
                                        // An existing HostKeyAlgorithms line blocks the rewrite,
                                        // and the error continues down to the final rethrow.
                                        if (currentOptionsString == null
                                                || !currentOptionsString.contains("HostKeyAlgorithms")) {
                                            var newAlgoString = "HostKeyAlgorithms +" + newAlgo;
                                            var newStore = s.toBuilder()
                                                    .additionalOptions(
                                                            currentOptionsString != null
                                                                    ? currentOptionsString + "\n" + newAlgoString
                                                                    : newAlgoString)
                                                    .build();
                                            DataStorage.get()
                                                    .updateEntryStore(
                                                            DataStorage.get()
                                                                    .getStoreEntryIfPresent(
                                                                            getSourceStore().get(), true)
                                                                    .or(() ->
                                                                            DataStorage.get()
                                                                                    .getStoreEntryInProgressIfPresent(
                                                                                            getSourceStore()
                                                                                                    .get()))
                                                                    .orElseThrow(),
                                                            newStore);

                                            newStore.startGatewayTunnelIfNeeded();
                                            withSourceStore(newStore);
                                            config = config.toBuilder()
                                                    .sourceStore(newStore)
                                                    .additionalOptions(newStore.getAdditionalOptions())
                                                    .build();

                                            // Remember the updated config for later opens of the original store
                                            resolvedStores.put(originalStore, config);

                                            continue;
                                        }
                                    }

                                    if (getSourceStore().get() instanceof CloudHostSshStore s) {
                                        var currentOptionsString = s.getAdditionalOptions() != null
                                                ? s.getAdditionalOptions().getConfigEntries().getFirst().rawContentString()
                                                : null;
                                        if (currentOptionsString == null
                                                || !currentOptionsString.contains("HostKeyAlgorithms")) {
                                            var newAlgoString = "HostKeyAlgorithms +" + newAlgo;
                                            var newStore = s.toBuilder()
                                                    .additionalOptions(
                                                            currentOptionsString != null
                                                                    ? currentOptionsString + "\n" + newAlgoString
                                                                    : newAlgoString)
                                                    .build();
                                            DataStorage.get()
                                                    .updateEntryStore(DataStorage.get()
                                                            .getStoreEntryIfPresent(getSourceStore().get(), true)
                                                            .or(() -> DataStorage.get().getStoreEntryInProgressIfPresent(getSourceStore().get()))
                                                            .orElseThrow(), newStore);

                                            newStore.startGatewayTunnelIfNeeded();
                                            withSourceStore(newStore);
                                            config = config.toBuilder()
                                                    .sourceStore(newStore)
                                                    .additionalOptions(newStore.getAdditionalOptions())
                                                    .build();

                                            // Remember the updated config for later opens of the original store
                                            resolvedStores.put(originalStore, config);

                                            continue;
                                        }
                                    }
                                }
                            }
                        }

                    } else {
                        // Other store types only get the host key link.
                        ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(e)
                                .documentationLink(DocumentationLink.SSH_HOST_KEYS));
                    }
                }
                // MAC recovery: the same steps again, adding a MACs line.
                if (getSourceStore().isPresent()
                        && DataStorage.get().getStoreEntryIfPresent(getSourceStore().get(), true).or(() -> DataStorage.get().getStoreEntryInProgressIfPresent(getSourceStore().get())).isPresent()
                        && isInteractive()
                        && e.getOutput() != null
                        && e.getOutput().contains("no matching MAC found")) {
                    if (getSourceStore().get() instanceof SshStore || getSourceStore().get() instanceof CloudHostSshStore) {
                        var theirString = Pattern.compile("Their offer: (.+)")
                                .matcher(e.getOutput());
                        if (theirString.find()) {
                            String their = theirString.group(1);
                            var supported = their.split(",");
                            if (supported.length != 0) {
                                kill();
                                control.restart();
                                // Queries the local client's MACs.
                                var offeredString = queryAlgorithms(control, "mac");
                                var offered = new ArrayList<>(offeredString);
                                offered.retainAll(Arrays.asList(supported));
                                if (!offered.isEmpty()) {
                                    var newAlgo = offered.getFirst();
                                    if (!retryAttempted) {
                                        var accepted = new AtomicBoolean();
                                        ErrorEventFactory.fromThrowable(e)
                                                .customAction(new AddUnsupportedMacTypeAction(newAlgo, accepted))
                                                .expected()
                                                .handle();
                                        if (!accepted.get()) {
                                            throw e;
                                        }
                                        retryAttempted = true;
                                    }

                                    if (getSourceStore().get() instanceof SshStore s) {
                                        var currentOptionsString = s.getAdditionalOptions() != null
                                                ? s.getAdditionalOptions().getConfigEntries().getFirst().rawContentString()
                                                : null;
                                        // The check is case-sensitive and looks for the substring
                                        // MACs anywhere in the first entry's text.
                                        if (currentOptionsString == null
                                                || !currentOptionsString.contains("MACs")) {
                                            var newAlgoString = "MACs +" + newAlgo;
                                            var newStore = s.toBuilder()
                                                    .additionalOptions(
                                                            currentOptionsString != null
                                                                    ? currentOptionsString + "\n" + newAlgoString
                                                                    : newAlgoString)
                                                    .build();
                                            DataStorage.get()
                                                    .updateEntryStore(
                                                            DataStorage.get()
                                                                    .getStoreEntryIfPresent(
                                                                            getSourceStore().get(), true)
                                                                    .or(() ->
                                                                            DataStorage.get()
                                                                                    .getStoreEntryInProgressIfPresent(
                                                                                            getSourceStore()
                                                                                                    .get()))
                                                                    .orElseThrow(),
                                                            newStore);

                                            newStore.startGatewayTunnelIfNeeded();
                                            withSourceStore(newStore);
                                            config = config.toBuilder()
                                                    .sourceStore(newStore)
                                                    .additionalOptions(newStore.getAdditionalOptions())
                                                    .build();

                                            // Remember the updated config for later opens of the original store
                                            resolvedStores.put(originalStore, config);

                                            continue;
                                        }
                                    }

                                    if (getSourceStore().get() instanceof CloudHostSshStore s) {
                                        var currentOptionsString = s.getAdditionalOptions() != null
                                                ? s.getAdditionalOptions().getConfigEntries().getFirst().rawContentString()
                                                : null;
                                        if (currentOptionsString == null
                                                || !currentOptionsString.contains("MACs")) {
                                            var newAlgoString = "MACs +" + newAlgo;
                                            var newStore = s.toBuilder()
                                                    .additionalOptions(
                                                            currentOptionsString != null
                                                                    ? currentOptionsString + "\n" + newAlgoString
                                                                    : newAlgoString)
                                                    .build();
                                            DataStorage.get()
                                                    .updateEntryStore(DataStorage.get()
                                                            .getStoreEntryIfPresent(getSourceStore().get(), true)
                                                            .or(() -> DataStorage.get().getStoreEntryInProgressIfPresent(getSourceStore().get()))
                                                            .orElseThrow(), newStore);

                                            newStore.startGatewayTunnelIfNeeded();
                                            withSourceStore(newStore);
                                            config = config.toBuilder()
                                                    .sourceStore(newStore)
                                                    .additionalOptions(newStore.getAdditionalOptions())
                                                    .build();

                                            // Remember the updated config for later opens of the original store
                                            resolvedStores.put(originalStore, config);

                                            continue;
                                        }
                                    }
                                }
                            }
                        }

                    } else {
                        // Other store types only get the MAC link.
                        ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(e)
                                .documentationLink(DocumentationLink.SSH_MACS));
                    }
                }
                // Cipher recovery: the same steps again, adding a Ciphers line.
                if (getSourceStore().isPresent()
                        && DataStorage.get().getStoreEntryIfPresent(getSourceStore().get(), true).or(() -> DataStorage.get().getStoreEntryInProgressIfPresent(getSourceStore().get())).isPresent()
                        && isInteractive()
                        && e.getOutput() != null
                        && e.getOutput().contains("no matching cipher found")) {
                    if (getSourceStore().get() instanceof SshStore || getSourceStore().get() instanceof CloudHostSshStore) {
                        var theirString = Pattern.compile("Their offer: (.+)")
                                .matcher(e.getOutput());
                        if (theirString.find()) {
                            String their = theirString.group(1);
                            var supported = their.split(",");
                            if (supported.length != 0) {
                                kill();
                                control.restart();
                                // Queries the local client's ciphers.
                                var offeredString = queryAlgorithms(control, "cipher");
                                var offered = new ArrayList<>(offeredString);
                                offered.retainAll(Arrays.asList(supported));
                                if (!offered.isEmpty()) {
                                    var newAlgo = offered.getFirst();
                                    if (!retryAttempted) {
                                        var accepted = new AtomicBoolean();
                                        ErrorEventFactory.fromThrowable(e)
                                                .customAction(new AddUnsupportedCipherAction(newAlgo, accepted))
                                                .expected()
                                                .handle();
                                        if (!accepted.get()) {
                                            throw e;
                                        }
                                        retryAttempted = true;
                                    }

                                    if (getSourceStore().get() instanceof SshStore s) {
                                        var currentOptionsString = s.getAdditionalOptions() != null
                                                ? s.getAdditionalOptions().getConfigEntries().getFirst().rawContentString()
                                                : null;
                                        // An existing Ciphers line blocks the rewrite, as with the
                                        // other option types.
                                        if (currentOptionsString == null
                                                || !currentOptionsString.contains("Ciphers")) {
                                            var newAlgoString = "Ciphers +" + newAlgo;
                                            var newStore = s.toBuilder()
                                                    .additionalOptions(
                                                            currentOptionsString != null
                                                                    ? currentOptionsString + "\n" + newAlgoString
                                                                    : newAlgoString)
                                                    .build();
                                            DataStorage.get()
                                                    .updateEntryStore(
                                                            DataStorage.get()
                                                                    .getStoreEntryIfPresent(
                                                                            getSourceStore().get(), true)
                                                                    .or(() ->
                                                                            DataStorage.get()
                                                                                    .getStoreEntryInProgressIfPresent(
                                                                                            getSourceStore()
                                                                                                    .get()))
                                                                    .orElseThrow(),
                                                            newStore);

                                            newStore.startGatewayTunnelIfNeeded();
                                            withSourceStore(newStore);
                                            config = config.toBuilder()
                                                    .sourceStore(newStore)
                                                    .additionalOptions(newStore.getAdditionalOptions())
                                                    .build();

                                            // Remember the updated config for later opens of the original store
                                            resolvedStores.put(originalStore, config);

                                            continue;
                                        }
                                    }

                                    if (getSourceStore().get() instanceof CloudHostSshStore s) {
                                        var currentOptionsString = s.getAdditionalOptions() != null
                                                ? s.getAdditionalOptions().getConfigEntries().getFirst().rawContentString()
                                                : null;
                                        if (currentOptionsString == null
                                                || !currentOptionsString.contains("Ciphers")) {
                                            var newAlgoString = "Ciphers +" + newAlgo;
                                            var newStore = s.toBuilder()
                                                    .additionalOptions(
                                                            currentOptionsString != null
                                                                    ? currentOptionsString + "\n" + newAlgoString
                                                                    : newAlgoString)
                                                    .build();
                                            DataStorage.get()
                                                    .updateEntryStore(DataStorage.get()
                                                            .getStoreEntryIfPresent(getSourceStore().get(), true)
                                                            .or(() -> DataStorage.get().getStoreEntryInProgressIfPresent(getSourceStore().get()))
                                                            .orElseThrow(), newStore);

                                            newStore.startGatewayTunnelIfNeeded();
                                            withSourceStore(newStore);
                                            config = config.toBuilder()
                                                    .sourceStore(newStore)
                                                    .additionalOptions(newStore.getAdditionalOptions())
                                                    .build();

                                            // Remember the updated config for later opens of the original store
                                            resolvedStores.put(originalStore, config);

                                            continue;
                                        }
                                    }
                                }
                            }
                        }

                    } else {
                        // Other store types only get the cipher link.
                        ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(e)
                                .documentationLink(DocumentationLink.SSH_CIPHERS));
                    }
                }

                // Null unless the identity is a KeyFileStrategy with a file; the path is resolved
                // against control.
                var path = config.getIdentity() instanceof KeyFileStrategy s && s.getFile() != null ? s.getFile().toAbsoluteFilePath(control) : null;
                // Applies only on a Windows control, in interactive mode, with a key file path and
                // the client's complaint about key file access.
                if (isInteractive()
                        && e.getOutput() != null
                        && e.getOutput()
                                .contains(
                                        "It is required that your private key files are NOT accessible by others")
                        && path != null
                        && control.getOsType() == OsType.WINDOWS) {
                    kill();
                    // Set only if the user picks the permission action in the error event shown
                    // next.
                    var accepted = new AtomicBoolean();
                    ErrorEventFactory.fromThrowable(
                                    ProcessOutputException.withPrefix(
                                            "Windows OpenSSH does not accept the file permissions of your private key file. To fix this, either move the file into any subdirectory in your user home directory or attempt to fix the permissions below.",
                                            e))
                            .customAction(new ModifyHostKeyPermissionsAction(accepted))
                            .documentationLink(DocumentationLink.SSH_KEY_PERMISSIONS)
                            .expected()
                            .handle();
                    // Declining rethrows the original exception, not the prefixed one built for
                    // display.
                    if (!accepted.get()) {
                        throw e;
                    }

                    // After acceptance the control is started and the commands run under cmd. cmd
                    // expands the quoted %UserName% to the current user.
                    control.start();
                    control.enforceDialect(
                            ShellDialects.CMD,
                            p -> {
                                // Disables inheritance on the key path; /t applies the change
                                // below the path as well.
                                CommandBuilder.of()
                                        .add("Icacls")
                                        .addFile(path)
                                        .add("/t", "/Inheritance:d")
                                        .build(p)
                                        .execute();
                                // /Grant:r replaces the user's existing grants with full control
                                // for the current user.
                                CommandBuilder.of()
                                        .add("Icacls")
                                        .addFile(path)
                                        .add("/t", "/Grant:r")
                                        .addQuoted("%UserName%:F")
                                        .build(p)
                                        .execute();
                                // Makes the current user the owner of the key file.
                                CommandBuilder.of()
                                        .add("TakeOwn", "/F")
                                        .addFile(path)
                                        .build(p)
                                        .execute();
                                // Removes all grants for the two quoted group SIDs.
                                CommandBuilder.of()
                                        .add("Icacls")
                                        .addFile(path)
                                        .add("/t", "/Remove:g")
                                        .addQuoted("*S-1-5-32-545")
                                        .addQuoted("*S-1-5-11")
                                        .build(p)
                                        .execute();
                                return null;
                            });
                    // Retries the start with the changed permissions.
                    continue;
                }

                // Login refresh: only for an SshBaseStore whose identity is a key file strategy
                // with a file, in interactive mode, when the output reports permission denied.
                if (getSourceStore().isPresent() &&
                        getSourceStore().get() instanceof SshBaseStore t && t.getIdentityStrategy() instanceof KeyFileStrategy s
                        && s.getFile() != null
                        && isInteractive()
                        && e.getOutput() != null
                        && e.getOutput().contains("Permission denied")) {
                    var privateKey = s.getFile().toAbsoluteFilePath(control);
                    // Applies only to a local control whose key path ends with id_ecdsa and on
                    // which the refresh program is found.
                    if (control.isLocal()
                            && privateKey.toString().endsWith("id_ecdsa")
                            && control.view().findProgram("opkssh").isPresent()) {
                        // The public key path is derived from the private key path.
                        var publicKeyPath = SshIdentityStrategy.getPublicKeyPath(privateKey);
                        // That file must exist and contain the marker text; otherwise the code
                        // falls through to the final rethrow.
                        if (control.view().fileExists(publicKeyPath) && control.view().readTextFile(publicKeyPath).contains("openpubkey")) {
                            // Killed before asking, so the failed session is gone whether the user
                            // accepts or not.
                            kill();

                            var accepted = new AtomicBoolean();
                            ErrorEventFactory.fromThrowable(e)
                                    .customAction(new RefreshOpenpubkeyAction(accepted))
                                    .expected()
                                    .handle();
                            if (!accepted.get()) {
                                throw e;
                            }

                            // Runs the login command on control, then retries the start; the
                            // login's output is not checked here.
                            control.command(CommandBuilder.of().add("opkssh", "login")).execute();
                            continue;
                        }
                    }

                }

                // Secrets for the failing store's entry are cleared so that the next attempt
                // prompts again. Without an entry, a fresh random id is used, which matches no
                // store's entry id.
                var id = DataStorage.get()
                        .getStoreEntryIfPresent(config.getSourceStore(), true)
                        .or(() -> DataStorage.get()
                                .getStoreEntryInProgressIfPresent(config.getSourceStore()))
                        .map(DataStorageElement::getUuid)
                        .orElse(UUID.randomUUID());
                SecretManager.clearAll(id);
                // Every failure not recovered above reaches this rethrow.
                throw e;
            }
        }
    }

    /**
     * Returns true only when the stale key was removed or the file deleted, telling the caller to
     * retry. It returns false for any case it does not handle, and throws the original or the
     * ssh-keygen error when the user declines.
     */
    @SneakyThrows
    private boolean acceptChangedHostKey(ProcessOutputException e) {
        // Connections forwarded to localhost are not handled here.
        if (config.isForwardedToLocalhost()) {
            return false;
        }

        // Without interaction the user cannot be asked, so no key is removed.
        if (!isInteractive()) {
            return false;
        }

        if (e.getOutput() == null) {
            return false;
        }

        // Requires one of the two ssh messages about a changed host key or strict checking.
        if (!e.getOutput().contains("REMOTE HOST IDENTIFICATION HAS CHANGED")
                && !e.getOutput().contains("you have requested strict checking")) {
            return false;
        }

        // The file path is taken from the ssh hint line; without that line there is nothing to
        // edit.
        var pattern = Pattern.compile("Add correct host key in (.+) to get rid of this message.");
        var matcher = pattern.matcher(e.getOutput());
        if (!matcher.find()) {
            return false;
        }

        var hostKeyFile = matcher.group(1);
        // On Windows the reported path is normalised before it is checked on the local file
        // system.
        if (OsType.ofLocal() == OsType.WINDOWS) {
            // The regex matches a pair of backslashes and the replacement writes one, undoing
            // doubled separators in the output.
            hostKeyFile = hostKeyFile.replaceAll("\\\\\\\\", "\\\\");
            // Replaces everything up to the user directory and .ssh with the local user home in
            // Unix form. For example, a path ending in \Users\name/.ssh/known_hosts becomes the
            // home path followed by /.ssh/known_hosts. Only the first match is replaced.
            hostKeyFile = hostKeyFile.replaceFirst(
                    ".+?\\\\Users\\\\.+?/.ssh",
                    Matcher.quoteReplacement(
                            FilePath.of(AppSystemInfo.ofWindows().getUserHome()).toUnix() + "/.ssh"));
        }

        // If the host key file does not exist, there is nothing to update
        if (!Files.exists(Path.of(hostKeyFile))) {
            return false;
        }

        // Killed before prompting, so the failed session is closed whatever the user decides.
        kill();

        var accepted = new AtomicBoolean();
        // The action only records acceptance, and its handle returns true.
        ErrorEventFactory.fromThrowable(e)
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
                        accepted.set(true);
                        return true;
                    }
                })
                .expected()
                .handle();
        // Declining rethrows the original exception to startSubShell, where no later recovery
        // runs.
        if (!accepted.get()) {
            throw e;
        }

        // Captures the line number after the colon in the Offending line; for example,
        // known_hosts:7 followed by whitespace gives 7.
        var offendingPattern = Pattern.compile("Offending .+:(\\d+)\\s");
        var offendingMatcher = offendingPattern.matcher(e.getOutput());
        // Defaults to the display host name when no offending line is reported or it cannot be
        // read.
        var identifier = config.getDisplayHostName();
        if (offendingMatcher.find()) {
            // Use the host identifier of the offending known_hosts line unless it is hashed
            try {
                var line = Integer.parseInt(offendingMatcher.group(1));
                var content = Files.readString(Path.of(hostKeyFile));
                var hostIdentifier = content.lines().toList().get(line - 1).split("\\s+")[0]
                        .strip();
                // Hashed entries begin with a pipe character; those keep the display host name as
                // the identifier.
                if (!hostIdentifier.startsWith("|")) {
                    identifier = hostIdentifier;
                }
            } catch (Exception ex) {
                // A parse or read failure is reported with omit and the default identifier is
                // kept.
                ErrorEventFactory.fromThrowable(ex).omit().handle();
            }
        }

        // The control is started again because it was killed above. ssh-keygen then runs there,
        // with -f naming the known hosts file and -R removing the keys stored for the identifier.
        control.start();
        try {
            control.command(CommandBuilder.of()
                            .add("ssh-keygen", "-f")
                            .addFile(FilePath.of(hostKeyFile))
                            .add("-R")
                            .addFile(FilePath.of(identifier)))
                    .execute();
        } catch (ProcessOutputException ex) {
            // Offer to delete the known_hosts file if ssh-keygen refuses to rewrite it
            if (isInteractive()
                    && ex.getOutput() != null
                    && ex.getOutput().contains("Not replacing existing known_hosts file because of errors")) {
                // Deleting the whole file is offered only if it still exists; declining rethrows
                // the ssh-keygen error.
                var file = Path.of(hostKeyFile);
                if (Files.exists(file)) {
                    var deleteAccepted = new AtomicBoolean();
                    ErrorEventFactory.fromThrowable(ex)
                            .customAction(new DeleteKnownHostsAction(deleteAccepted))
                            .expected()
                            .handle();
                    if (!deleteAccepted.get()) {
                        throw ex;
                    } else {
                        // After deletion control falls through to return true, so the caller
                        // retries with no known hosts file.
                        Files.delete(file);
                    }
                } else {
                    // The file is already gone, so there is nothing to recover; startSubShell
                    // moves on to its remaining checks.
                    return false;
                }
            } else {
                // Any other ssh-keygen failure also reports no recovery.
                return false;
            }
        }

        // Reached after a successful ssh-keygen run or a deleted file.
        return true;
    }

    /**
     * Asks the ssh client on pc which algorithms of the given type it supports, using -Q. The
     * callers above pass kex, key, mac or cipher and rely on the returned order.
     */
    private static List<String> queryAlgorithms(ShellControl pc, String queryType) throws Exception {
        var pipeOut = SshCommands.createSshCommand(
                        "ssh", false)
                .add("-Q", queryType);
        // readStdoutIfPossible yields an Optional, which is empty when no output could be read.
        var offeredString = pc.command(pipeOut).readStdoutIfPossible();
        // No output yields an empty list, so the overlap with the server offer is empty and
        // nothing is proposed.
        if (offeredString.isEmpty()) {
            return List.of();
        }

        // Each stdout line becomes one entry, in the order the client printed them.
        return offeredString.get().lines().toList();
    }
}
