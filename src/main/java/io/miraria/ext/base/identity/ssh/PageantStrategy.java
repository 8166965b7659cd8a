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
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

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
                        () -> PageantStrategy.builder()
                                .publicKey(publicKeyProp.get() != null && !publicKeyProp.get().isBlank()
                                        ? publicKeyProp.get().strip()
                                        : null)
                                .forwardAgent(config.isAllowAgentForward() && forwardProp.get())
                                .build(),
                        property);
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
