package io.miraria.ext.base.identity.ssh;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ValidationException;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.secret.SecretPromptStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.core.FilePath;
import io.miraria.core.KeyValue;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;

import lombok.Value;

@JsonTypeName("customPkcs11Library")
@Value
public class CustomPkcs11LibraryStrategy implements SshIdentityStrategy {

    FilePath file;

    static OptionsBuilder createOptions(Property<CustomPkcs11LibraryStrategy> property) {
        var value = property.getValue();
        var fileProp = new SimpleStringProperty(value != null && value.getFile() != null ? value.getFile().toString() : null);
        return new OptionsBuilder()
                .nameAndDescription("pkcs11Library")
                .addString(fileProp)
                .nonNull()
                .bind(
                        () -> new CustomPkcs11LibraryStrategy(
                                fileProp.get() != null && !fileProp.get().isBlank() ? FilePath.of(fileProp.get().strip()) : null),
                        property);
    }

    @JsonCreator
    public CustomPkcs11LibraryStrategy(@JsonProperty("file") FilePath file) {
        this.file = file;
    }

    @Override
    public void checkComplete() throws ValidationException {
        if (file == null) {
            throw new ValidationException("PKCS#11 library file is not set");
        }
    }

    @Override
    public List<KeyValue> configOptions(ShellControl sc) {
        return List.of(new KeyValue("PKCS11Provider", file.toString()), new KeyValue("IdentitiesOnly", "yes"));
    }

    @Override
    public SecretRetrievalStrategy getAskpassStrategy() {
        return new SecretPromptStrategy();
    }
}
