package io.miraria.ext.base.identity.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ValidationException;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.OptionsChoiceBuilder;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellTemp;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.core.FilePath;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.KeyValue;
import io.miraria.core.OsType;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("inPlaceKey")
@Builder
@Jacksonized
@Value
public class InPlaceKeyStrategy implements SshIdentityStrategy {

    private static final String FILE_PREFIX = "inplace-key-";

    InPlaceSecretValue key;
    SecretRetrievalStrategy password;
    String publicKey;

    static OptionsBuilder createOptions(Property<InPlaceKeyStrategy> property) {
        var value = property.getValue();
        var keyProp = new SimpleObjectProperty<>(value != null ? value.getKey() : null);
        var passwordProp = new SimpleObjectProperty<SecretRetrievalStrategy>(
                value != null && value.getPassword() != null ? value.getPassword() : new SecretNoneStrategy());
        var passwordChoice = OptionsChoiceBuilder.<SecretRetrievalStrategy>builder()
                .allowNull(false)
                .property(passwordProp)
                .available(SecretRetrievalStrategy.getSubclasses())
                .build()
                .build();
        return new OptionsBuilder()
                .nameAndDescription("inPlaceKeyText")
                .addSecret(keyProp, false)
                .nameAndDescription("keyPassword")
                .sub(passwordChoice, passwordProp)
                .bind(
                        () -> InPlaceKeyStrategy.builder()
                                .key(keyProp.get() != null
                                        ? InPlaceSecretValue.of(armorLines(keyProp.get().getSecretValue()))
                                        : null)
                                .password(passwordProp.get())
                                .publicKey(value != null && keyProp.get() == value.getKey() ? value.getPublicKey() : null)
                                .build(),
                        property);
    }

    /**
     * A key pasted into the single-line field loses its line breaks, which its armor lines need.
     */
    private static String armorLines(String key) {
        return key.replaceAll("(-----BEGIN [A-Z ]+-----)\\s*", "$1\n").replaceAll("\\s*(-----END [A-Z ]+-----)", "\n$1");
    }

    public static boolean isInPlaceKey(String fileName) {
        return fileName != null && fileName.startsWith(FILE_PREFIX);
    }

    @Override
    public void checkComplete() throws ValidationException {
        if (key == null) {
            throw new ValidationException("Key is not set");
        }
    }

    private FilePath getKeyFile(ShellControl sc) throws Exception {
        var name = FILE_PREFIX + Integer.toHexString(key.getSecretValue().hashCode());
        return ShellTemp.getUserSpecificTempDataDirectory(sc, "ssh").join(name);
    }

    @Override
    public void prepareParent(ShellControl parent) throws Exception {
        var file = getKeyFile(parent);
        if (parent.view().fileExists(file)) {
            return;
        }

        parent.view().mkdir(file.getParent());
        var content = key.getSecretValue();
        parent.view().writeTextFile(file, content.endsWith("\n") ? content : content + "\n");
        if (parent.getOsType() != OsType.WINDOWS) {
            parent.command(CommandBuilder.of().add("chmod", "600").addFile(file)).execute();
        }
    }

    @Override
    public List<KeyValue> configOptions(ShellControl sc) throws Exception {
        prepareParent(sc);
        return List.of(new KeyValue("IdentitiesOnly", "yes"), new KeyValue("IdentityFile", getKeyFile(sc).toString()));
    }

    @Override
    public SecretRetrievalStrategy getAskpassStrategy() {
        return password != null ? password : new SecretNoneStrategy();
    }

    @Override
    public PublicKeyStrategy getPublicKeyStrategy() {
        return publicKey != null && !publicKey.isBlank() ? () -> publicKey.strip() : null;
    }
}
