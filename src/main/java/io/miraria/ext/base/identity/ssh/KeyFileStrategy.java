package io.miraria.ext.base.identity.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ValidationException;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.OptionsChoiceBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.core.KeyValue;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("keyFile")
@Builder
@Jacksonized
@Value
@AllArgsConstructor
public class KeyFileStrategy implements SshIdentityStrategy {

    ContextualFileReference file;
    SecretRetrievalStrategy password;
    Boolean forwardAgent;

    static OptionsBuilder createOptions(Property<KeyFileStrategy> property, SshIdentityStrategyChoiceConfig config) {
        var value = property.getValue();
        var fileProp = new SimpleStringProperty(
                value != null && value.getFile() != null ? value.getFile().toString() : null);
        var passwordProp = new SimpleObjectProperty<SecretRetrievalStrategy>(
                value != null && value.getPassword() != null ? value.getPassword() : new SecretNoneStrategy());
        var forwardProp = new SimpleBooleanProperty(value != null && Boolean.TRUE.equals(value.getForwardAgent()));
        var passwordChoice = OptionsChoiceBuilder.<SecretRetrievalStrategy>builder()
                .allowNull(false)
                .property(passwordProp)
                .available(SecretRetrievalStrategy.getSubclasses())
                .build()
                .build();
        return new OptionsBuilder()
                .nameAndDescription("keyFile")
                .addString(fileProp)
                .nonNull()
                .nameAndDescription("keyPassword")
                .sub(passwordChoice, passwordProp)
                .nameAndDescription("forwardAgent")
                .addToggle(forwardProp)
                .hide(!config.isAllowAgentForward())
                .bind(
                        () -> new KeyFileStrategy(
                                fileProp.get() != null && !fileProp.get().isBlank()
                                        ? ContextualFileReference.of(fileProp.get().strip())
                                        : null,
                                passwordProp.get(),
                                config.isAllowAgentForward() && forwardProp.get()),
                        property);
    }

    @Override
    public void checkComplete() throws ValidationException {
        if (file == null) {
            throw new ValidationException("Key file is not set");
        }
    }

    @Override
    public List<KeyValue> configOptions(ShellControl sc) throws Exception {
        return List.of(
                new KeyValue("IdentitiesOnly", "yes"),
                new KeyValue("IdentityFile", file.toAbsoluteFilePath(sc).toString()),
                new KeyValue("ForwardAgent", Boolean.TRUE.equals(forwardAgent) ? "yes" : "no"));
    }

    @Override
    public PublicKeyStrategy getPublicKeyStrategy() {
        if (file == null) {
            return null;
        }

        return SshIdentityStrategy.publicKeyStrategy(
                SshIdentityStrategy.getPublicKeyPath(file.toAbsoluteFilePath(null)).toString());
    }

    @Override
    public SecretRetrievalStrategy getAskpassStrategy() {
        return password != null ? password : new SecretNoneStrategy();
    }
}
