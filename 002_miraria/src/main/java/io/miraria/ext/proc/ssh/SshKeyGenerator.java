/*
 * Runs ssh-keygen locally to derive public keys and backs a modal dialog that generates new key
 * pairs. Each keygen command gets askpass environment variables pointing at the application's CLI,
 * so passphrase prompts come back to the application instead of a terminal. generatePublicKey
 * writes the private key to an owner-only temp file, passes it to ssh-keygen -y and deletes it
 * afterwards. showKeyGenerator collects algorithm, comment and passphrase strategy, then generates
 * into a temp path on a background thread. It stores the result as an in-place key in the given
 * property.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppInstallation;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.OptionsChoiceBuilder;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellDialects;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretQueryState;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.secret.SecretStrategyChoiceConfig;
import io.miraria.app.util.BooleanScope;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FilePath;
import io.miraria.app.util.GlobalTimer;
import io.miraria.core.OsType;
import io.miraria.core.SecretValue;
import io.miraria.app.util.ThreadHelper;
import io.miraria.ext.base.identity.ssh.InPlaceKeyStrategy;
import io.miraria.ext.proc.util.AskpassScripts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.Optional;
import java.util.Random;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class SshKeyGenerator {

    public static CommandBuilder createKeygenCommand() {
        var c = CommandBuilder.of().add("ssh-keygen");
        // Setting SSH_ASKPASS_REQUIRE to force makes ssh-keygen call the askpass program even when
        // a terminal is available.
        c.fixedEnvironment("SSH_ASKPASS", AppInstallation.ofCurrent().getCliExecutablePath().toString());
        c.fixedEnvironment("SSH_ASKPASS_REQUIRE", "force");
        AskpassScripts.addAskpassEnvironment(c, "[ssh-keygen]", null, null);
        return c;
    }

    public static String generatePublicKey(SecretValue key, SecretRetrievalStrategy passphrasePromptStrategy) {
        var c = createKeygenCommand();
        c.add("-y");
        // Only strategies that expect a query are asked. A cancelled or empty answer leaves
        // passphrase null, so the command gets the empty -N form below.
        var passphrasePrompt = passphrasePromptStrategy != null && passphrasePromptStrategy.expectsQuery() ? passphrasePromptStrategy.query().query("Passphrase for key", false) : null;
        var passphrase = passphrasePrompt != null && passphrasePrompt.getState() == SecretQueryState.NORMAL && !passphrasePrompt.getSecret().getSecretValue().isEmpty()
                ? passphrasePrompt.getSecret().getSecretValue() : null;
        if (passphrase != null) {
            c.add("-P").addQuoted(passphrase);
        } else {
            // The empty argument is quoted per shell dialect so that PowerShell and other shells
            // both pass an empty string.
            c.add(shellControl -> {
                return ShellDialects.isPowershell(shellControl) ? "-N '\"\"'" : "-N \"\"";
            });
        }
        try {
            var temp = Files.createTempFile("key", null);
            try {
                // Permissions are narrowed before the key text is written, and ssh-keygen itself
                // rejects private key files that others can read.
                if (OsType.ofLocal() != OsType.WINDOWS) {
                    Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------"));
                }
                // Key text is rejoined with \n line endings and a final newline, so the file has
                // uniform line breaks whatever form the stored secret has.
                Files.writeString(temp, key.getSecretValue().lines().collect(Collectors.joining("\n")) + "\n");
                c.add("-f").addQuoted(temp.toString());
                try (var sc = ProcessControlProvider.get().createLocalProcessControl(true).start()) {
                    var control = sc.command(c);
                    if (passphrase != null) {
                        // Marked sensitive only when the passphrase appears in the command's
                        // arguments.
                        control.sensitive();
                    }
                    return control.readStdoutOrThrow();
                }
            } finally {
                Files.deleteIfExists(temp);
            }
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).handle();
            return null;
        }
    }

    /**
     * Supplies an empty passphrase with -P and quiet mode with -q. Unlike generatePublicKey,
     * exceptions reach the caller, and output is read with readStdoutIfPossible.
     */
    public static Optional<String> getPublicKeyFromFile(FilePath path) throws Exception {
        var c = createKeygenCommand();
        c.add("-y");
        c.add(shellControl -> {
            return ShellDialects.isPowershell(shellControl) ? "-P '\"\"'" : "-P \"\"";
        });
        c.add("-q");
        c.add("-f").addQuoted(path.toString());
        try (var sc = ProcessControlProvider.get().createLocalProcessControl(true).start()) {
            return sc.command(c).readStdoutIfPossible();
        }
    }

    /**
     * The sshKey argument only seeds the comment field. Input is checked by the two nonNull
     * options and by the null guards in the OK handler.
     */
    public static void showKeyGenerator(String sshKey, Property<SshIdentityStrategy> cfg) {
        var comment = new SimpleStringProperty(sshKey);
        var passphrase = new SimpleObjectProperty<SecretRetrievalStrategy>(new SecretNoneStrategy());
        var keyGen = new SimpleObjectProperty<SshKeygenStrategy>();
        var overlay = ModalOverlay.of("sshKeygenTitle", new OptionsBuilder()
                .nameAndDescription("sshKeygenAlgorithm")
                .documentationLink(DocumentationLink.SSH_KEYGEN)
                .sub(OptionsChoiceBuilder.builder()
                        .property(keyGen)
                        .available(SshKeygenStrategy.getStrategyClasses())
                        .build()
                        .build(), keyGen)
                .nonNull()
                .nameAndDescription("sshKeygenComment")
                .addString(comment)
                .nameAndDescription("sshKeygenPassphrase")
                .sub(
                        OptionsChoiceBuilder.builder()
                                .property(passphrase)
                                .customConfiguration(SecretStrategyChoiceConfig.builder()
                                        .passwordKey("passphrase")
                                        .build())
                                .available(SecretRetrievalStrategy.getClasses())
                                .build()
                                .build(),
                        passphrase)
                .nonNull()
                .buildComp()
                .prefWidth(600));
        overlay.addButton(ModalButton.cancel());
        // Set by the background work once the key is stored, and the subscriber then hides the
        // overlay.
        var complete = new SimpleBooleanProperty();
        complete.subscribe((aBoolean) -> {
            if (aBoolean) {
                overlay.hide();
            }
        });
        // Busy flag shared by the OK handler, the loading indicator and BooleanScope. A click
        // while it is set does nothing.
        var proc = new SimpleBooleanProperty();
        overlay.addButton(new ModalButton("ok", () -> {
            if (proc.get()) {
                return;
            }

            var kg = keyGen.get();
            if (kg == null) {
                return;
            }

            var p = passphrase.get();
            if (p == null) {
                return;
            }

            // Scheduled before the work starts. It clears the busy flag after five seconds
            // whatever state the work is in.
            GlobalTimer.delay(() -> {
                proc.set(false);
            }, Duration.ofSeconds(5));

            ThreadHelper.runFailableAsync(() -> {
                BooleanScope.executeExclusive(proc, () -> {
                    // A cancelled query ends the run without closing the dialog. A strategy that
                    // expects no query passes a null passphrase to the generator.
                    var secretQuery =
                            p.expectsQuery() ? p.query().query("Passphrase for key", false) : null;
                    if (secretQuery != null && secretQuery.getState() != SecretQueryState.NORMAL) {
                        return;
                    }

                    // A random file name in the app temp directory. Any leftover file with that
                    // name is deleted before generating.
                    var temp = AppSystemInfo.ofCurrent()
                            .getTemp()
                            .resolve("key-" + Math.abs(new Random().nextInt()) + ".key");
                    Files.deleteIfExists(temp);
                    byte[] key;
                    String publicKey;
                    try {
                        kg.generateKey(comment.get(), secretQuery != null ? secretQuery.getSecret() : null, temp);
                        key = Files.readAllBytes(temp);
                        // The public key is read from the private key path with ".pub" appended.
                        publicKey = Files.readString(Path.of(temp + ".pub"));
                    } finally {
                        Files.deleteIfExists(temp);
                        Files.deleteIfExists(Path.of(temp + ".pub"));
                    }

                    // Stores the private key bytes in place together with the chosen passphrase
                    // strategy, not the entered passphrase value.
                    var cached = InPlaceKeyStrategy.builder()
                            .key(InPlaceSecretValue.of(key))
                            .password(p)
                            .publicKey(publicKey)
                            .build();

                    // The property change is posted to the JavaFX application thread, and complete
                    // is set right after without waiting for it.
                    Platform.runLater(() -> {
                        cfg.setValue(cached);
                    });
                    complete.set(true);
                });
            });
        }, false, true)).loadingIndicator(proc);
        overlay.show();
    }
}
