package io.miraria.ext.base.script;

import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.miraria.core.TreeMigrationDeserializer;

/**
 * Reads script stores written before the script list was named {@code scripts}: an older
 * {@code effectiveScripts} or {@code dependencies} field is taken as the script list.
 */
public final class ScriptStoreMigrationDeserializer extends TreeMigrationDeserializer {

    public ScriptStoreMigrationDeserializer(JsonDeserializer<?> delegate) {
        super(delegate);
    }

    @Override
    protected JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> newDelegatee) {
        return new ScriptStoreMigrationDeserializer(newDelegatee);
    }

    @Override
    protected void migrate(ObjectNode o) {
        if (o.has("scripts")) {
            return;
        }

        for (var old : new String[] {"effectiveScripts", "dependencies"}) {
            var value = o.remove(old);
            if (value != null && value.isArray()) {
                o.set("scripts", value);
                break;
            }
        }
    }
}
