/*
 * Lets a deserializer upgrade stored JSON before reading it. Each of the three read entry points
 * buffers the whole value as a tree and hands object nodes to the subclass's migrate hook, which
 * rewrites them in place. The result is then replayed through the wrapped delegate. Subclasses
 * supply migrate and, as DelegatingDeserializer requires, newDelegatingInstance.
 */
package io.miraria.core;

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
 * Reads an object written in an older form: the object's tree is migrated, then read by the delegate.
 */
public abstract class TreeMigrationDeserializer extends DelegatingDeserializer {

    protected TreeMigrationDeserializer(JsonDeserializer<?> delegate) {
        super(delegate);
    }

    protected abstract void migrate(ObjectNode node);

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
        // When there is no value left to read, the original parser is passed on unchanged.
        if (tree == null) {
            return p;
        }

        // Arrays and scalar values are replayed without any migration.
        if (tree instanceof ObjectNode o) {
            migrate(o);
        }

        var t = new TreeTraversingParser(tree, p.getCodec());
        // Delegates expect the parser to sit on the value's first token, so the fresh parser is
        // advanced once before it is handed over.
        t.nextToken();
        return t;
    }
}
