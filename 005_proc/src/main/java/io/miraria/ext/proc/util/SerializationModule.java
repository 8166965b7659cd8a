/*
 * Jackson module that registers custom deserializers for SSH config options and in-place secrets.
 * It also installs a modifier that wraps the deserializers of selected connection types in
 * IdentityMigrationDeserializer. The modifier identifies a type by its @JsonTypeName. For builder
 * classes it uses the name on the enclosing class, so a type and its builder are handled alike.
 * Everything is registered before super.setupModule, because SimpleModule applies what has been
 * added to it only at that point.
 */
package io.miraria.ext.proc.util;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.miraria.app.storage.DataStorageSecret;
import io.miraria.app.util.SecretRetrievalStrategy;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.JacksonMapper;
import io.miraria.core.KeyValue;
import io.miraria.ext.base.identity.IdentityMigrationDeserializer;
import io.miraria.ext.proc.ssh.SshConfigHost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public final class SerializationModule extends SimpleModule {

    @Override
    public void setupModule(SetupContext context) {
        addDeserializer(SshConfigHost.ConfigOption.class, new ConfigHostDeserializer());
        addDeserializer(SecretRetrievalStrategy.InPlace.class, new InPlaceSecretDeserializer());
        setDeserializerModifier(new BeanDeserializerModifier() {
            @Override
            public JsonDeserializer<?> modifyDeserializer(
                    DeserializationConfig config, BeanDescription description, JsonDeserializer<?> deserializer) {
                // A missing annotation leaves typeName null. The check after this handles nested
                // classes that have a method named build.
                var t = description.getBeanClass();
                var typeName = t.getAnnotation(JsonTypeName.class) != null
                        ? t.getAnnotation(JsonTypeName.class).value()
                        : null;
                if (typeName == null
                        && t.getEnclosingClass() != null
                        && Arrays.stream(t.getMethods()).anyMatch(method -> method.getName().equals("build"))) {
                    // Example: a nested builder inside a class annotated @JsonTypeName("ssh")
                    // resolves to "ssh" and is wrapped like the class itself.
                    var found = t.getEnclosingClass().getAnnotation(JsonTypeName.class);
                    typeName = found != null ? found.value() : null;
                }
                if (typeName != null
                        && (typeName.equals("sshConfigHost")
                                || typeName.equals("sshConfigString")
                                || typeName.equals("ssh")
                                || typeName.equals("proxmoxVm")
                                || typeName.equals("virshDomain")
                                || typeName.equals("hyperVVm")
                                || typeName.equals("vmwareMachine")
                                || typeName.equals("vnc")
                                || typeName.equals("vncDirect")
                                || typeName.equals("rdpSimple")
                                || typeName.equals("rdpFile"))) {
                    return new IdentityMigrationDeserializer(deserializer);
                }

                // All other types keep their original deserializer unchanged.
                return deserializer;
            }
        });
        super.setupModule(context);
    }

    /**
     * Accepts config either as an object of string pairs or as an array of KeyValue entries. It
     * returns null when the input is not an object, config is absent, or the conversion yields
     * null.
     */
    public static final class ConfigHostDeserializer extends JsonDeserializer<SshConfigHost.ConfigOption> {

        @Override
        public SshConfigHost.ConfigOption deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            var json = JacksonMapper.getDefault().readTree(p);
            if (!json.isObject()) {
                return null;
            }

            var configNode = json.get("config");
            if (configNode == null) {
                return null;
            }

            // required throws when name is missing instead of returning null, so a config without
            // a name fails the read.
            var name = ((ObjectNode) json).required("name").asText();
            if (configNode.isObject()) {
                // LinkedHashMap keeps the key order from the JSON. For example,
                // {"User":"a","Port":"22"} becomes [KeyValue(User,a), KeyValue(Port,22)] in that
                // order.
                var mapType = JacksonMapper.getDefault().getTypeFactory().constructMapType(LinkedHashMap.class, String.class, String.class);
                var map = (LinkedHashMap<String,String>) JacksonMapper.getDefault().treeToValue(configNode, mapType);
                if (map == null) {
                    return null;
                }
                var list = map.entrySet().stream().map(e -> new KeyValue(e.getKey(), e.getValue())).toList();
                return new SshConfigHost.ConfigOption(name, list);
            } else {
                var listType = JacksonMapper.getDefault().getTypeFactory().constructCollectionType(ArrayList.class, KeyValue.class);
                var map = (List<KeyValue>) JacksonMapper.getDefault().treeToValue(configNode, listType);
                if (map == null) {
                    return null;
                }
                return new SshConfigHost.ConfigOption(name, map);
            }
        }
    }

    /**
     * Reads the required "value" node in one of two shapes. A node with a "secret" field is read
     * through DataStorageSecret. Any other node is read directly as an InPlaceSecretValue.
     */
    public static final class InPlaceSecretDeserializer extends JsonDeserializer<SecretRetrievalStrategy.InPlace> {

        @Override
        public SecretRetrievalStrategy.InPlace deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonNode node = JacksonMapper.getDefault().readTree(p);
            var value = node.required("value");
            if (value.get("secret") != null) {
                var oldSecretValue = DataStorageSecret.deserialize(value);
                if (oldSecretValue == null) {
                    return null;
                }

                // Only secrets whose encrypted token is a vault or user token are kept, as their
                // internal secret. Any other token kind yields null, which drops the strategy.
                if (oldSecretValue.getEncryptedToken().isVault() || oldSecretValue.getEncryptedToken().isUser()) {
                    return new SecretRetrievalStrategy.InPlace(oldSecretValue.getInternalSecret());
                } else {
                    return null;
                }
            }

            return new SecretRetrievalStrategy.InPlace(
                    JacksonMapper.getDefault().treeToValue(value, InPlaceSecretValue.class));
        }
    }
}
