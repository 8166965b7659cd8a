/*
 * Script store whose text is a fixed command string, limited to shells compatible with an optional
 * minimum dialect. It produces no script when the commands are missing or the dialect does not
 * fit.
 */
package io.miraria.ext.base.script;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@SuperBuilder(toBuilder = true)
@Jacksonized
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonTypeName("script")
public class SimpleScriptStore extends ScriptStore {

    private final ShellDialect minimumDialect;
    private final String commands;
    /**
     * Lombok generates isInitScript and isDefaultScript for these flags, and those getters
     * implement the abstract methods of ScriptStore.
     */
    private final boolean initScript;
    private final boolean defaultScript;

    @Override
    public boolean isCompatible(ShellDialect dialect) {
        // With no minimum dialect every dialect is accepted, even a null one. With a minimum set,
        // a null dialect is rejected.
        return minimumDialect == null || (dialect != null && minimumDialect.isCompatibleTo(dialect));
    }

    @Override
    public Optional<String> assembleScript(ShellControl shellControl) throws Exception {
        if (commands == null || !isCompatible(shellControl.getShellDialect())) {
            return Optional.empty();
        }

        return Optional.of(commands);
    }
}
