/*
 * Abstract base for a stored script that can depend on other scripts through entry references.
 * Subclasses decide whether it is an init or default script, which shell dialects it fits and what
 * script text it produces. Completeness checks and dependency reporting both walk only the
 * non-null references.
 */
package io.miraria.ext.base.script;

import io.miraria.app.ext.DataStore;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode
@ToString
public abstract class ScriptStore implements DataStore {

    /**
     * References to the scripts this one depends on. The list may be null or hold null elements,
     * and getEffectiveScripts filters both out.
     */
    protected final List<DataStoreEntryRef<ScriptStore>> scripts;
    protected final String description;

    /**
     * A null list gives an empty list and null elements are dropped, so callers can iterate
     * without checks. The stream result is unmodifiable.
     */
    public List<DataStoreEntryRef<ScriptStore>> getEffectiveScripts() {
        return scripts != null ? scripts.stream().filter(Objects::nonNull).toList() : List.of();
    }

    public abstract boolean isInitScript();

    public abstract boolean isDefaultScript();

    public abstract boolean isCompatible(ShellDialect dialect);

    public abstract Optional<String> assembleScript(ShellControl shellControl) throws Exception;

    @Override
    public void checkComplete() throws Throwable {
        for (var ref : getEffectiveScripts()) {
            ref.checkComplete();
        }
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return List.copyOf(getEffectiveScripts());
    }
}
