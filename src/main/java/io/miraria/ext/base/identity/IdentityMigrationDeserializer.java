/*
 * Plugs into TreeMigrationDeserializer. Each object tree passes through migrate, which rewrites
 * the old fields in place. newDelegatingInstance keeps the migration wrapped around any delegate
 * that Jackson rebuilds.
 */
package io.miraria.ext.base.identity;

import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.miraria.core.TreeMigrationDeserializer;

/**
 * Reads stores written before their user, password and key settings were joined into one identity:
 * the fields {@code user}, {@code password} and {@code sshIdentity} become an in-place identity.
 */
public final class IdentityMigrationDeserializer extends TreeMigrationDeserializer {

    public IdentityMigrationDeserializer(JsonDeserializer<?> delegate) {
        super(delegate);
    }

    @Override
    protected JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> newDelegatee) {
        return new IdentityMigrationDeserializer(newDelegatee);
    }

    @Override
    protected void migrate(ObjectNode o) {
        // Objects that already have an identity, or that carry none of the old fields, are left
        // untouched.
        if (o.has("identity") || !(o.has("user") || o.has("password") || o.has("sshIdentity"))) {
            return;
        }

        // {"user":"root","password":P} becomes
        // {"identity":{"type":"inPlace","identityStore":{"type":"localIdentity","username":"root","password":{"value":P}}}}.
        // The password and SSH identity each get a value wrapper. Old fields that hold null are
        // removed without being copied.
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
}
