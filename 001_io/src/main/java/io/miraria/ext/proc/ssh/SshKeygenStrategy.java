/*
 * Describes the key types ssh-keygen can create. Each type turns its settings into ssh-keygen
 * arguments, and the shared generateKey assembles and runs the full command around them. Jackson
 * tells the types apart by the "type" name property, and getStrategyClasses sets the order the
 * three appear in the generator dialog. Rsa and Ed25519Sk provide createOptions forms whose bind
 * step rebuilds an immutable instance from the edited fields.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellDialects;
import io.miraria.core.SecretValue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
public interface SshKeygenStrategy {

    /**
     * Returns only the algorithm-specific arguments; generateKey adds the comment, output path and
     * passphrase around them.
     */
    CommandBuilder createArguments();

    static List<Class<?>> getStrategyClasses() {
        var list = new ArrayList<Class<?>>();
        list.add(Rsa.class);
        list.add(Ed25519.class);
        list.add(Ed25519Sk.class);
        return list;
    }

    @Builder
    @Jacksonized
    @JsonTypeName("rsa")
    @Value
    class Rsa implements SshKeygenStrategy {

        /**
         * With this default, createArguments yields -t rsa -b 4096.
         */
        @Builder.Default
        int bits = 4096;

        static OptionsBuilder createOptions(Property<Rsa> property) {
            // Reads the current value, so the property must already hold an Rsa; each edit builds
            // a new Rsa through the bind supplier.
            var bitsProp = new SimpleObjectProperty<Integer>(property.getValue().getBits());
            return new OptionsBuilder()
                    .nameAndDescription("rsaBits")
                    .addInteger(bitsProp)
                    .nonNull()
                    .bind(
                            () -> {
                                return Rsa.builder()
                                        .bits(bitsProp.get() != null ? bitsProp.get() : 0)
                                        .build();
                            },
                            property);
        }

        @Override
        public CommandBuilder createArguments() {
            return CommandBuilder.of().add("-t", "rsa", "-b", "" + bits);
        }
    }

    @Builder
    @Jacksonized
    @JsonTypeName("ed25519")
    @Value
    class Ed25519 implements SshKeygenStrategy {

        @Override
        public CommandBuilder createArguments() {
            return CommandBuilder.of().add("-t", "ed25519");
        }
    }

    @Builder
    @Jacksonized
    @JsonTypeName("ed25519Sk")
    @Value
    class Ed25519Sk implements SshKeygenStrategy {

        @Builder.Default
        boolean resident = true;

        /**
         * Used only while resident is true; a null name leaves out the application option.
         */
        String residentKeyName;

        boolean pinRequired;

        @Builder.Default
        boolean userPresenceRequired = true;

        static OptionsBuilder createOptions(Property<Ed25519Sk> property) {
            // Each field is seeded from the current value, so the property must hold an instance;
            // the key-name field is hidden while resident is off.
            var resident = new SimpleBooleanProperty(property.getValue().isResident());
            var residentKeyName = new SimpleStringProperty(property.getValue().getResidentKeyName());
            var pinRequired = new SimpleBooleanProperty(property.getValue().isPinRequired());
            var userPresence = new SimpleBooleanProperty(property.getValue().isUserPresenceRequired());
            return new OptionsBuilder()
                    .nameAndDescription("ed25519SkResident")
                    .addToggle(resident)
                    .nameAndDescription("ed25519SkResidentKeyName")
                    .addString(residentKeyName)
                    .hide(resident.not())
                    .nameAndDescription("ed25519SkPinRequired")
                    .addToggle(pinRequired)
                    .nameAndDescription("ed25519SkUserPresenceRequired")
                    .addToggle(userPresence)
                    .bind(
                            () -> {
                                return Ed25519Sk.builder()
                                        .residentKeyName(residentKeyName.get())
                                        .resident(resident.get())
                                        .pinRequired(pinRequired.get())
                                        .userPresenceRequired(userPresence.get())
                                        .build();
                            },
                            property);
        }

        @Override
        public CommandBuilder createArguments() {
            // Example: resident on, name "work", no PIN and touch required give -t ed25519-sk -O
            // resident -O application="ssh:work"; requiring a PIN adds -O verify-required, and
            // dropping touch adds -O no-touch-required.
            var b = CommandBuilder.of().add("-t", "ed25519-sk");
            if (resident) {
                b.add("-O", "resident");

                if (residentKeyName != null) {
                    b.add("-O", "application=\"ssh:" + residentKeyName + "\"");
                }
            }
            if (pinRequired) {
                b.add("-O", "verify-required");
            }
            if (!userPresenceRequired) {
                b.add("-O", "no-touch-required");
            }

            return b;
        }

    }

    /**
     * Runs ssh-keygen quietly to write the private key to output and the public key to output plus
     * ".pub". For comment "me@host", Ed25519 and an empty password, the arguments are -q -C
     * "me@host" -t ed25519 -f <output> -N "". A null comment, or a null or empty password, becomes
     * an explicit empty argument with its own quoting for PowerShell.
     */
    default void generateKey(String comment, SecretValue password, Path output) throws Exception {
        var c = SshKeyGenerator.createKeygenCommand();
        c.add("-q");
        if (comment != null) {
            c.add("-C").addQuoted(comment);
        } else {
            c.add("-C").add(shell -> ShellDialects.isPowershell(shell) ? "'\"\"'" : "\"\"");
        }

        c.add(createArguments());

        c.add("-f").addQuoted(output.toString());

        var finalPassword = password != null && !password.getSecretValue().isEmpty() ? password.getSecretValue(): null;
        if (finalPassword != null) {
            c.add("-N").addQuoted(finalPassword);
        } else {
            c.add(shell -> ShellDialects.isPowershell(shell) ? "-N '\"\"'" : "-N \"\"");
        }

        try (var sc = ProcessControlProvider.get().createLocalProcessControl(true).start()) {
            // A "y" is piped into ssh-keygen to answer a yes/no question it may ask. For cmd and
            // PowerShell the echo and pipe are inserted ahead of the command's own tokens; other
            // shells get the command built to one full string first and appended after the pipe.
            boolean win = sc.getShellDialect() == ShellDialects.CMD || ShellDialects.isPowershell(sc);
            var cc = win ?
                    sc.command(c.add(0, "echo", "y", "|")) :
                    sc.command(CommandBuilder.of().add("echo", "y", "|", c.buildFull(sc)));
            // The command is flagged sensitive when the passphrase is part of its command line.
            if (finalPassword != null) {
                cc.sensitive();
            }
            cc.execute();
        }
    }
}
