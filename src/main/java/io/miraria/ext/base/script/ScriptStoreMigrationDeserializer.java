package io.miraria.ext.base.script;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TreeTraversingParser;

import java.io.IOException;

/**
 * Reads script stores written before the script list was named {@code scripts}: an older
 * {@code effectiveScripts} or {@code dependencies} field is taken as the script list.
 */
public final class ScriptStoreMigrationDeserializer extends DelegatingDeserializer {

    public ScriptStoreMigrationDeserializer(JsonDeserializer<?> delegate) {
        super(delegate);
    }

    @Override
    protected JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> newDelegatee) {
        return new ScriptStoreMigrationDeserializer(newDelegatee);
    }

    @Override
    public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        return super.deserialize(migrate(p), ctxt);
    }

    @Override
    public Object deserialize(JsonParser p, DeserializationContext ctxt, Object intoValue) throws IOException {
        return super.deserialize(migrate(p), ctxt, intoValue);
    }

    @Override
    public Object deserializeWithType(JsonParser p, DeserializationContext ctxt, TypeDeserializer typeDeserializer)
            throws IOException {
        return super.deserializeWithType(migrate(p), ctxt, typeDeserializer);
    }

    private JsonParser migrate(JsonParser p) throws IOException {
        JsonNode tree = p.readValueAsTree();
        if (tree == null) {
            return p;
        }

        if (tree instanceof ObjectNode o && !o.has("scripts")) {
            for (var old : new String[] {"effectiveScripts", "dependencies"}) {
                var value = o.remove(old);
                if (value != null && value.isArray()) {
                    o.set("scripts", value);
                    break;
                }
            }
        }

        var t = new TreeTraversingParser(tree, p.getCodec());
        t.nextToken();
        return t;
    }
}
