/*
 * Wraps Jackson's default deserializer for bean types whose JSON type name is in one of three
 * fixed groups, and leaves every other type unchanged. The name comes from the class's own
 * JsonTypeName. For a nested class with a public build method, it comes from the enclosing class's
 * annotation instead. So a builder is deserialized the same way as the type it builds.
 */
package io.miraria.ext.proc.util;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;

import io.miraria.ext.base.identity.IdentityMigrationDeserializer;
import io.miraria.ext.base.script.ScriptStoreMigrationDeserializer;
import io.miraria.ext.proc.cloud.LegacyCloudHostDeserializer;

import java.util.Arrays;
import java.util.Objects;

final class ProcBeanDeserializerModifier extends BeanDeserializerModifier {

    private final ProcJacksonModule owner;

    ProcBeanDeserializerModifier(ProcJacksonModule owner) {
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public JsonDeserializer<?> modifyDeserializer(
            DeserializationConfig config, BeanDescription description, JsonDeserializer<?> deserializer) {

        var cl = description.getBeanClass();
        String name = null;
        // The class's own annotation wins, so the enclosing-class lookup below only runs when this
        // one is absent.
        if (cl.getAnnotation(JsonTypeName.class) != null) {
            name = cl.getAnnotation(JsonTypeName.class).value();
        }

        // Incorporate builders
        if (name == null && cl.getEnclosingClass() != null &&
                Arrays.stream(cl.getMethods()).anyMatch(method -> method.getName().equals("build"))) {
            // Reached only for a nested class without its own type name that has a public method
            // named build, inherited ones included. Example: a builder nested in a class annotated
            // with "ssh" gets "ssh" and is wrapped below.
            var clName = cl.getEnclosingClass().getAnnotation(JsonTypeName.class);
            if (clName != null) {
                name = clName.value();
            }
        }

        if (name != null) {
            // Matches are exact and case-sensitive, so "ssh" is wrapped here but "SSH" or "sshX"
            // falls through to the default.
            if (name.equals("sshConfigHost") || name.equals("sshConfigString") || name.equals("ssh")
                    || name.equals("proxmoxVm") || name.equals("virshDomain") || name.equals("hyperVVm")
                    || name.equals("vmwareMachine") || name.equals("vnc") || name.equals("vncDirect")
                    || name.equals("rdpSimple") || name.equals("rdpFile")) {
                return new IdentityMigrationDeserializer(deserializer);
            }

            if (name.equals("tailscaleDevice") || name.equals("netbirdPeer") || name.equals("awsEc2Instance")) {
                return new LegacyCloudHostDeserializer(deserializer);
            }

            if (name.equals("script")) {
                return new ScriptStoreMigrationDeserializer(deserializer);
            }
        }

        // Unannotated classes and unlisted names keep the deserializer Jackson built.
        return deserializer;
    }
}
