/*
 * Wraps ssh-keygen for two jobs: deriving a public key from a private key, and a modal dialog that
 * generates a new key pair. Both start from createKeygenCommand, so ssh-keygen prompts go through
 * the application's askpass executable, and both pass key material through temporary files that
 * are deleted afterwards. The dialog collects an algorithm, a comment and a passphrase strategy,
 * generates off the UI thread, and stores the result in the target property as an in-place key
 * strategy.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppInstallation;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.OptionsChoiceBuilder;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretQueryState;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.secret.SecretStrategyChoiceConfig;
import io.miraria.app.util.BooleanScope;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.GlobalTimer;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.SecretValue;
import io.miraria.ext.base.identity.ssh.InPlaceKeyStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.proc.util.AskpassScripts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Random;

import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class SshKeygen {

    /**
     * SSH_ASKPASS points at the application's CLI executable, and SSH_ASKPASS_REQUIRE=force makes
     * ssh-keygen use it even when a terminal is present. AskpassScripts adds the rest of the
     * askpass environment under the "[ssh-keygen]" prefix, and callers append their own arguments.
     */
    public static CommandBuilder createKeygenCommand() {
        var b = CommandBuilder.of()
                .add("ssh-keygen");
        b.fixedEnvironment("SSH_ASKPASS", AppInstallation.ofCurrent().getCliExecutablePath().toString());
        b.fixedEnvironment("SSH_ASKPASS_REQUIRE", "force");
        AskpassScripts.configureEnvironment(b, "[ssh-keygen]", null, null);
        return b;
    }

    /**
     * Runs ssh-keygen -y on a copy of the private key and returns its stdout, or null once a
     * failure has been reported as an error event. A passphrase is queried only when the strategy
     * expects a query; a cancelled query or an empty secret leads to an explicit empty passphrase.
     */
    public static String extractPublicKey(SecretValue key, SecretRetrievalStrategy passwordStrategy) {
        var c = SshKeygen.createKeygenCommand();
        c.add("-y");

        var password = passwordStrategy != null && passwordStrategy.expectsQuery()
                ? passwordStrategy.query().query("Passphrase for key")
                : null;
        var finalPass = password != null && password.getState() == SecretQueryState.NORMAL &&
                !password.getSecret().getSecretValue().isEmpty() ? password.getSecret().getSecretValue(): null;
        if (finalPass != null) {
            c.add("-P").addQuoted(finalPass);
        } else {
            // PowerShell gets its own quoting of the empty-string argument.
            c.add(shell -> ShellDialects.isPowershell(shell) ? "-N '\"\"'" : "-N \"\"");
        }

        try {
            // ssh-keygen reads the key from the path given with -f; the inner finally removes the
            // file whether the command succeeds or throws.
            var temp = Files.createTempFile("key", null);
            try {
                Files.write(temp, key.getSecretRaw());
                c.add("-f").addQuoted(temp.toString());
                try (var sc = ProcessControlProvider.get()
                        .createLocalProcessControl(true)
                        .start()) {
                    var cc = sc.command(c);
                    // The command is flagged sensitive only when the passphrase is on its command
                    // line.
                    if (finalPass != null) {
                        cc.sensitive();
                    }
                    return cc.readStdoutOrThrow();
                }
            } finally {
                Files.deleteIfExists(temp);
            }
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex).handle();
            return null;
        }
    }

    /**
     * On success, target receives an InPlaceKeyStrategy holding the new private key, the public
     * key and the chosen passphrase strategy; the passphrase choice starts at none.
     */
    public static void showKeyGenerator(String initialComment, Property<SshIdentityStrategy> target) {
        var comment = new SimpleStringProperty(initialComment);
        var passwordProperty = new SimpleObjectProperty<SecretRetrievalStrategy>(new SecretNoneStrategy());
        var algorithmProperty = new SimpleObjectProperty<SshKeygenStrategy>();

        var modal = ModalOverlay.of("sshKeygenTitle", new OptionsBuilder()
                .nameAndDescription("sshKeygenAlgorithm")
                .documentationLink(DocumentationLink.SSH_KEYGEN)
                .sub(OptionsChoiceBuilder.builder()
                        .property(algorithmProperty)
                        .available(SshKeygenStrategy.getStrategyClasses())
                        .build()
                        .build(), algorithmProperty)
                .nonNull()
                .nameAndDescription("sshKeygenComment")
                .addString(comment)
                .nameAndDescription("sshKeygenPassphrase")
                .sub(OptionsChoiceBuilder.builder()
                        .property(passwordProperty)
                        .customConfiguration(SecretStrategyChoiceConfig.builder()
                                .passwordKey("passphrase")
                                .build())
                        .available(SecretRetrievalStrategy.getClasses())
                        .build()
                        .build(), passwordProperty)
                .nonNull()
                .buildComp()
                .prefWidth(600));
        modal.addButton(ModalButton.cancel());

        // The background task closes the dialog by setting this flag, and its subscriber hides the
        // modal.
        var terminateModal = new SimpleBooleanProperty();
        terminateModal.subscribe(val -> {
            if (val) {
                modal.hide();
            }
        });

        // True while a generation runs; the OK button's disabled state follows it through
        // PlatformThread.sync, so it cannot be pressed again meanwhile.
        var busy = new SimpleBooleanProperty();
        modal.addButton(new ModalButton("ok", () -> {
            var keygen = algorithmProperty.get();
            if (keygen == null) {
                return;
            }

            var passphrase = passwordProperty.get();
            if (passphrase == null) {
                return;
            }

            // Clears busy five seconds after the click whether or not the task has finished, so
            // the button is enabled again by then.
            GlobalTimer.delay(() -> busy.set(false), Duration.ofSeconds(5));
            ThreadHelper.runFailableAsync(() -> {
                BooleanScope.executeExclusive(busy, () -> {
                    // The passphrase is asked for here, off the UI thread; a cancelled or
                    // otherwise non-normal answer ends the task without generating anything.
                    var pr = (passphrase.expectsQuery() ? passphrase.query().query("Passphrase for key") : null);
                    if (pr != null && pr.getState() != SecretQueryState.NORMAL) {
                        return;
                    }

                    // ssh-keygen writes the private key to this random path in the app's temp
                    // directory and the public key to the same path plus ".pub"; any file already
                    // there is deleted first.
                    var tempFile = AppSystemInfo.ofCurrent().getTemp().resolve("key-" + Math.abs(new Random().nextInt()) + ".key");
                    Files.deleteIfExists(tempFile);

                    byte[] key;
                    String publicKey;
                    try {
                        keygen.generateKey(comment.get(), pr != null ? pr.getSecret() : null, tempFile);
                        key = Files.readAllBytes(tempFile);
                        publicKey = Files.readString(Path.of(tempFile + ".pub"));
                    } finally {
                        Files.deleteIfExists(tempFile);
                        Files.deleteIfExists(Path.of(tempFile + ".pub"));
                    }

                    // The key keeps the passphrase strategy itself, not the value just typed.
                    var strat = InPlaceKeyStrategy.builder()
                            .key(InPlaceSecretValue.of(key))
                            .password(passphrase)
                            .publicKey(publicKey)
                            .build();

                    Platform.runLater(() -> {
                        target.setValue(strat);
                    });

                    terminateModal.set(true);
                });
            });
        }, false, true)).augment(modalButton -> modalButton.disableProperty().bind(PlatformThread.sync(busy)));
        modal.show();
    }
}
