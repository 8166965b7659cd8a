package io.miraria.ext.base.identity.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ValidationException;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.core.KeyValue;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.Property;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("gpgAgent")
@Builder
@Jacksonized
@Value
public class GpgAgentStrategy implements SshIdentityStrategy {

    String publicKey;
    Boolean forwardAgent;

    static OptionsBuilder createOptions(Property<GpgAgentStrategy> property, SshIdentityStrategyChoiceConfig config) {
        return SshIdentityStrategy.agentChoiceOptions(
                property,
                config,
                GpgAgentStrategy::getPublicKey,
                GpgAgentStrategy::getForwardAgent,
                (publicKey, forward) -> builder().publicKey(publicKey).forwardAgent(forward).build());
    }

    private static String getAgentSocket(ShellControl sc) throws Exception {
        return sc.command(CommandBuilder.of().add("gpgconf", "--list-dirs", "agent-ssh-socket"))
                .readStdoutOrThrow()
                .strip();
    }

    @Override
    public void prepareParent(ShellControl parent) throws Exception {
        if (parent.view().findProgram("gpgconf").isEmpty()) {
            throw new ValidationException("gpgconf is not installed, so the GPG agent cannot be used");
        }

        parent.command(CommandBuilder.of().add("gpgconf", "--launch", "gpg-agent")).execute();
    }

    @Override
    public List<KeyValue> configOptions(ShellControl sc) throws Exception {
        var options = new ArrayList<KeyValue>();
        options.add(new KeyValue("IdentityAgent", getAgentSocket(sc)));
        options.addAll(SshIdentityStrategy.agentOptions(sc, publicKey, forwardAgent));
        return options;
    }

    @Override
    public PublicKeyStrategy getPublicKeyStrategy() {
        return SshIdentityStrategy.publicKeyStrategy(publicKey);
    }
}
