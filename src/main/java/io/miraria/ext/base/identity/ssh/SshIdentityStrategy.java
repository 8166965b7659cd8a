package io.miraria.ext.base.identity.ssh;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.miraria.app.ext.ValidationException;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellTemp;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.core.FilePath;
import io.miraria.core.KeyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Pattern;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(NoIdentityStrategy.class),
    @JsonSubTypes.Type(KeyFileStrategy.class),
    @JsonSubTypes.Type(InPlaceKeyStrategy.class),
    @JsonSubTypes.Type(OpenSshAgentStrategy.class),
    @JsonSubTypes.Type(PageantStrategy.class),
    @JsonSubTypes.Type(GpgAgentStrategy.class),
    @JsonSubTypes.Type(CustomAgentStrategy.class),
    @JsonSubTypes.Type(OtherExternalAgentStrategy.class),
    @JsonSubTypes.Type(YubikeyPivStrategy.class),
    @JsonSubTypes.Type(CustomPkcs11LibraryStrategy.class)
})
public interface SshIdentityStrategy {

    Pattern PUBLIC_KEY_CONTENT = Pattern.compile("^(ssh|ecdsa|sk)-\\S+\\s+\\S+");

    static List<Class<?>> getSubclasses() {
        return List.of(
                NoIdentityStrategy.class,
                KeyFileStrategy.class,
                InPlaceKeyStrategy.class,
                OpenSshAgentStrategy.class,
                PageantStrategy.class,
                GpgAgentStrategy.class,
                CustomAgentStrategy.class,
                OtherExternalAgentStrategy.class,
                YubikeyPivStrategy.class,
                CustomPkcs11LibraryStrategy.class);
    }

    static FilePath getPublicKeyPath(FilePath privateKey) {
        return FilePath.of(privateKey.toString() + ".pub");
    }

    /**
     * The choice options of an agent strategy: the public key that selects the agent's key and, where allowed,
     * agent forwarding.
     */
    static <T> OptionsBuilder agentChoiceOptions(
            Property<T> property,
            SshIdentityStrategyChoiceConfig config,
            Function<T, String> publicKey,
            Function<T, Boolean> forwardAgent,
            BiFunction<String, Boolean, T> create) {
        var value = property.getValue();
        var publicKeyProp = new SimpleStringProperty(value != null ? publicKey.apply(value) : null);
        var forwardProp = new SimpleBooleanProperty(value != null && Boolean.TRUE.equals(forwardAgent.apply(value)));
        return new OptionsBuilder()
                .nameAndDescription("agentPublicKey")
                .addString(publicKeyProp)
                .nameAndDescription("forwardAgent")
                .addToggle(forwardProp)
                .hide(!config.isAllowAgentForward())
                .bind(
                        () -> create.apply(
                                publicKeyProp.get() != null && !publicKeyProp.get().isBlank()
                                        ? publicKeyProp.get().strip()
                                        : null,
                                config.isAllowAgentForward() && forwardProp.get()),
                        property);
    }

    static List<KeyValue> agentOptions(ShellControl sc, String publicKey, Boolean forwardAgent) throws Exception {
        var options = new ArrayList<KeyValue>();
        if (publicKey != null && !publicKey.isBlank()) {
            options.add(new KeyValue("IdentitiesOnly", "yes"));
            var file = isPublicKeyContent(publicKey) ? writePublicKeyFile(sc, publicKey).toString() : publicKey.strip();
            options.add(new KeyValue("IdentityFile", file));
        }
        options.add(new KeyValue("ForwardAgent", Boolean.TRUE.equals(forwardAgent) ? "yes" : "no"));
        return options;
    }

    static boolean isPublicKeyContent(String publicKey) {
        return PUBLIC_KEY_CONTENT.matcher(publicKey.strip()).find();
    }

    static PublicKeyStrategy publicKeyStrategy(String publicKey) {
        if (publicKey == null || publicKey.isBlank()) {
            return null;
        }

        if (isPublicKeyContent(publicKey)) {
            return () -> publicKey.strip();
        }

        return () -> {
            var sc = LocalShell.getShell();
            var file = FilePath.of(publicKey.strip()).resolveTildeHome(sc.view().userHome());
            return sc.view().fileExists(file) ? sc.view().readTextFile(file).strip() : null;
        };
    }

    static FilePath writePublicKeyFile(ShellControl sc, String publicKey) throws Exception {
        var content = publicKey.strip();
        var name = "key-" + Integer.toHexString(content.hashCode()) + ".pub";
        var file = ShellTemp.getUserSpecificTempDataDirectory(sc, "ssh").join(name);
        if (!sc.view().fileExists(file) || !sc.view().readTextFile(file).strip().equals(content)) {
            sc.view().mkdir(file.getParent());
            sc.view().writeTextFile(file, content + "\n");
        }
        return file;
    }

    default void checkComplete() throws ValidationException {}

    default void prepareParent(ShellControl parent) throws Exception {}

    default void buildCommand(CommandBuilder builder) {}

    default List<KeyValue> configOptions(ShellControl sc) throws Exception {
        return List.of();
    }

    default List<KeyValue> configOptions() {
        try {
            return configOptions(LocalShell.getShell());
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    default SecretRetrievalStrategy getAskpassStrategy() {
        return new SecretNoneStrategy();
    }

    default PublicKeyStrategy getPublicKeyStrategy() {
        return null;
    }

    @FunctionalInterface
    interface PublicKeyStrategy {

        String retrievePublicKey() throws Exception;
    }
}
