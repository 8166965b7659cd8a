package io.miraria.ext.base.identity.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ValidationException;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.core.KeyValue;
import io.miraria.core.OsType;

import java.util.List;

import javafx.beans.property.Property;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("openSshAgent")
@Builder
@Jacksonized
@Value
public class OpenSshAgentStrategy implements SshIdentityStrategy {

    String publicKey;
    Boolean forwardAgent;

    static OptionsBuilder createOptions(Property<OpenSshAgentStrategy> property, SshIdentityStrategyChoiceConfig config) {
        return SshIdentityStrategy.agentChoiceOptions(
                property,
                config,
                OpenSshAgentStrategy::getPublicKey,
                OpenSshAgentStrategy::getForwardAgent,
                (publicKey, forward) -> builder().publicKey(publicKey).forwardAgent(forward).build());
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
