package io.miraria.ext.base.identity.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ValidationException;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.core.KeyValue;
import io.miraria.core.OsType;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("customAgent")
@Builder
@Jacksonized
@Value
public class CustomAgentStrategy implements SshIdentityStrategy {

    String publicKey;
    Boolean forwardAgent;

    static OptionsBuilder createOptions(Property<CustomAgentStrategy> property, SshIdentityStrategyChoiceConfig config) {
        var value = property.getValue();
        var publicKeyProp = new SimpleStringProperty(value != null ? value.getPublicKey() : null);
        var forwardProp = new SimpleBooleanProperty(value != null && Boolean.TRUE.equals(value.getForwardAgent()));
        return new OptionsBuilder()
                .nameAndDescription("agentPublicKey")
                .addString(publicKeyProp)
                .nameAndDescription("forwardAgent")
                .addToggle(forwardProp)
                .hide(!config.isAllowAgentForward())
                .bind(
                        () -> CustomAgentStrategy.builder()
                                .publicKey(publicKeyProp.get() != null && !publicKeyProp.get().isBlank()
                                        ? publicKeyProp.get().strip()
                                        : null)
                                .forwardAgent(config.isAllowAgentForward() && forwardProp.get())
                                .build(),
                        property);
    }

    @Override
    public void prepareParent(ShellControl parent) throws Exception {
        if (parent.getOsType() == OsType.WINDOWS) {
            return;
        }

        if (parent.view().getEnvironmentVariable("SSH_AUTH_SOCK").isEmpty()) {
            throw new ValidationException("No SSH agent is available: SSH_AUTH_SOCK is not set");
        }
    }

    @Override
    public List<KeyValue> configOptions(ShellControl sc) throws Exception {
        return SshIdentityStrategy.agentOptions(sc, publicKey, forwardAgent);
    }

    @Override
    public PublicKeyStrategy getPublicKeyStrategy() {
        return SshIdentityStrategy.publicKeyStrategy(publicKey);
    }
}
