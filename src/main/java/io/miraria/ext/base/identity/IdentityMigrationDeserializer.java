package io.miraria.ext.base.identity;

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
 * Reads stores written before their user, password and key settings were joined into one identity:
 * the fields {@code user}, {@code password} and {@code sshIdentity} become an in-place identity.
 */
public final class IdentityMigrationDeserializer extends DelegatingDeserializer {

    public IdentityMigrationDeserializer(JsonDeserializer<?> delegate) {
        super(delegate);
    }

    @Override
    protected JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> newDelegatee) {
        return new IdentityMigrationDeserializer(newDelegatee);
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

        if (tree instanceof ObjectNode o && !o.has("identity")
                && (o.has("user") || o.has("password") || o.has("sshIdentity"))) {
            var local = o.objectNode();
            local.put("type", "localIdentity");
            var user = o.remove("user");
            if (user != null && !user.isNull()) {
                local.set("username", user);
            }
            var password = o.remove("password");
            if (password != null && !password.isNull()) {
                local.set("password", o.objectNode().set("value", password));
            }
            var sshIdentity = o.remove("sshIdentity");
            if (sshIdentity != null && !sshIdentity.isNull()) {
                local.set("sshIdentity", o.objectNode().set("value", sshIdentity));
            }
            var identity = o.objectNode();
            identity.put("type", "inPlace");
            identity.set("identityStore", local);
            o.set("identity", identity);
        }

        var t = new TreeTraversingParser(tree, p.getCodec());
        t.nextToken();
        return t;
    }
}
