package io.miraria.ext.base.identity.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ValidationException;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.core.KeyValue;
import io.miraria.core.OsType;

import java.util.List;

import javafx.beans.property.Property;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("pageant")
@Builder
@Jacksonized
@Value
public class PageantStrategy implements SshIdentityStrategy {

    String publicKey;
    Boolean forwardAgent;

    static OptionsBuilder createOptions(Property<PageantStrategy> property, SshIdentityStrategyChoiceConfig config) {
        return SshIdentityStrategy.agentChoiceOptions(
                property,
                config,
                PageantStrategy::getPublicKey,
                PageantStrategy::getForwardAgent,
                (publicKey, forward) -> builder().publicKey(publicKey).forwardAgent(forward).build());
    }

    @Override
    public void prepareParent(ShellControl parent) throws Exception {
        if (parent.getOsType() != OsType.WINDOWS) {
            if (parent.view().getEnvironmentVariable("SSH_AUTH_SOCK").isEmpty()) {
                throw new ValidationException("No Pageant agent is available: SSH_AUTH_SOCK is not set");
            }
            return;
        }

        var running = parent.command(CommandBuilder.of().add("tasklist", "/FI").addQuoted("IMAGENAME eq pageant.exe"))
                .readStdoutIfPossible()
                .map(s -> s.toLowerCase().contains("pageant.exe"))
                .orElse(false);
        if (!running) {
            throw new ValidationException("Pageant is not running");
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
