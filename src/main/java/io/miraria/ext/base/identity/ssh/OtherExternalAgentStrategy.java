package io.miraria.ext.base.identity.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.core.KeyValue;

import java.util.List;

import javafx.beans.property.Property;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("otherExternalAgent")
@Builder
@Jacksonized
@Value
public class OtherExternalAgentStrategy implements SshIdentityStrategy {

    String publicKey;
    Boolean forwardAgent;

    static OptionsBuilder createOptions(Property<OtherExternalAgentStrategy> property, SshIdentityStrategyChoiceConfig config) {
        return SshIdentityStrategy.agentChoiceOptions(
                property,
                config,
                OtherExternalAgentStrategy::getPublicKey,
                OtherExternalAgentStrategy::getForwardAgent,
                (publicKey, forward) -> builder().publicKey(publicKey).forwardAgent(forward).build());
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
