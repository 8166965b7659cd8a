/*
 * Wraps another Jackson deserializer and rewrites older JSON layouts of cloud host stores before
 * the delegate sees them. Each of the three deserialize entry points reads the whole value into a
 * tree, moves legacy fields into parent, and hands the delegate a fresh tree parser positioned on
 * the first token. newDelegatingInstance keeps this rewriting in place when Jackson rebuilds the
 * delegate.
 */
package io.miraria.ext.proc.cloud;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TreeTraversingParser;

import io.miraria.app.storage.DataStorage;

import java.io.IOException;

public final class LegacyCloudHostDeserializer extends DelegatingDeserializer {
    public LegacyCloudHostDeserializer(JsonDeserializer<?> del) {
        super(del);
    }

    /**
     * Jackson calls this when it replaces the delegate, so the new delegate is wrapped again
     * instead of losing the legacy handling.
     */
    protected final JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> newDelegatee) {
        return new LegacyCloudHostDeserializer(newDelegatee);
    }

    public final Object deserialize(JsonParser jsonParser, DeserializationContext ctx) throws IOException {
        jsonParser = normalizeLegacyFields(jsonParser);
        return super.deserialize(jsonParser, ctx);
    }

    public final Object deserialize(JsonParser jsonParser, DeserializationContext ctx, Object intoValue)
            throws IOException {
        jsonParser = normalizeLegacyFields(jsonParser);
        return super.deserialize(jsonParser, ctx, intoValue);
    }

    public final Object deserializeWithType(
            JsonParser jsonParser, DeserializationContext ctx, TypeDeserializer typeDeserializer) throws IOException {
        jsonParser = normalizeLegacyFields(jsonParser);
        return super.deserializeWithType(jsonParser, ctx, typeDeserializer);
    }

    public final JsonParser normalizeLegacyFields(JsonParser jsonParser) throws IOException {
        var tree = jsonParser.readValueAsTree();
        // With no tree to read, the original parser is handed on unchanged.
        if (tree == null) {
            return jsonParser;
        }

        if (!tree.isObject()) {
            // Non-object values are not rewritten, but they must be replayed from the tree because
            // reading it consumed the original parser; nextToken positions the new parser on the
            // first token as delegates expect.
            var t = new TreeTraversingParser((JsonNode) tree, jsonParser.getCodec());
            t.nextToken();
            return t;
        }

        // Move legacy fields like tailnet, profile or group to parent
        ObjectNode o = (ObjectNode) tree;
        var tunnelField = o.get("tailnet");
        if (tunnelField != null) {
            // The tailnet layout becomes parent plus a gateway of the local store id and port 22,
            // overwriting any gateway or port already in the object.
            o.set("parent", o.remove("tailnet"));
            o.put("gateway", DataStorage.LOCAL_ID.toString());
            o.put("port", 22);
        }

        var profileField = o.get("profile");
        if (profileField != null) {
            // The checks run in this order, so if several legacy fields are present, group wins
            // over profile, and profile wins over tailnet for parent.
            o.set("parent", o.remove("profile"));
        }

        var groupField = o.get("group");
        if (groupField != null) {
            o.set("parent", o.remove("group"));
        }

        var t = new TreeTraversingParser((ObjectNode) tree, jsonParser.getCodec());
        t.nextToken();
        return t;
    }
}
