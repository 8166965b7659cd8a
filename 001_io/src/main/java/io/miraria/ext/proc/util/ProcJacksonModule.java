/*
 * Jackson module that registers polymorphic subtypes, two custom deserializers and the bean
 * deserializer modifier. Both deserializers read the incoming object as a tree with the shared
 * default mapper. They then convert the relevant part of that tree with the same mapper. For
 * secret strategies, a "secret" field under "value" selects decoding as a stored secret. Otherwise
 * "value" is read as an in-place secret. For SSH host entries, "config" may be either a JSON
 * object or an array of key/value objects. Either form becomes an ordered KeyValue list.
 */
package io.miraria.ext.proc.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;

import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.storage.DataStorageSecret;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.JacksonMapper;
import io.miraria.core.KeyValue;
import io.miraria.ext.proc.command.CommandStoreType;
import io.miraria.ext.proc.ssh.SshConfig;
import io.miraria.ext.proc.ssh.SshKeygenStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ProcJacksonModule extends SimpleModule {

    public static final class SecretStrategyDeserializer extends JsonDeserializer<SecretInPlaceStrategy> {

        @Override
        public SecretInPlaceStrategy deserialize(JsonParser p, DeserializationContext ctxt)
                throws IOException {
            // The "value" field is mandatory; required makes a missing field an exception rather
            // than a null strategy.
            var node = JacksonMapper.getDefault().<JsonNode>readTree(p);
            var value = node.required("value");
            var secret = value.get("secret");
            // Only the presence of the "secret" key decides the branch; its contents are left to
            // DataStorageSecret.
            if (secret != null) {
                var decoded = DataStorageSecret.deserialize(value);
                if (decoded == null) {
                    return null;
                }

                // Only apply migration on vault or user secrets
                if (!decoded.getEncryptedToken().isVault() && !decoded.getEncryptedToken().isUser()) {
                    // Secrets whose token is neither vault nor user yield a null strategy instead
                    // of an in-place copy.
                    return null;
                }

                return new SecretInPlaceStrategy(decoded.getInternalSecret());
            }

            // Without a "secret" key, the whole "value" node is mapped directly onto
            // InPlaceSecretValue.
            return new SecretInPlaceStrategy(JacksonMapper.getDefault().treeToValue(value, InPlaceSecretValue.class));
        }
    }

    public static final class ConfigDeserializer extends JsonDeserializer<SshConfig.HostEntry> {

        @Override
        public SshConfig.HostEntry deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            var node = JacksonMapper.getDefault().readTree(p);
            // Arrays, strings and other non-object input give a null entry instead of an error.
            if (!node.isObject()) {
                return null;
            }

            // Either the config object or the config array
            var conf = node.get("config");
            if (conf == null) {
                return null;
            }

            // "name" is only demanded once "config" is present; a missing name then throws.
            var name = ((ObjectNode) node).required("name").asText();
            if (conf.isObject()) {
                // LinkedHashMap keeps the JSON key order. Example:
                // {"name":"h","config":{"User":"a","Port":"22"}} becomes HostEntry "h" with User=a
                // then Port=22.
                MapType valueRef = JacksonMapper.getDefault()
                        .getTypeFactory()
                        .constructMapType(LinkedHashMap.class, String.class, String.class);
                Map<String, String> o = JacksonMapper.getDefault().treeToValue(conf, valueRef);
                if (o == null) {
                    return null;
                }

                var list = o.entrySet().stream().map(s -> new KeyValue(s.getKey(), s.getValue())).toList();
                return new SshConfig.HostEntry(name, list);
            } else {
                // Every non-object config lands here and must convert to a list of KeyValue
                // objects.
                CollectionType valueRef = JacksonMapper.getDefault()
                        .getTypeFactory()
                        .constructCollectionType(ArrayList.class, KeyValue.class);
                List<KeyValue> o = JacksonMapper.getDefault().treeToValue(conf, valueRef);
                if (o == null) {
                    return null;
                }

                return new SshConfig.HostEntry(name, o);
            }
        }
    }

    @Override
    public void setupModule(SetupContext context) {
        // Subtypes are registered so polymorphic type names in stored JSON can be resolved to
        // these classes.
        registerSubtypes(SshKeygenStrategy.getStrategyClasses());
        registerSubtypes(CommandStoreType.getSubtypes());
        addDeserializer(SshConfig.HostEntry.class, new ConfigDeserializer());
        addDeserializer(SecretInPlaceStrategy.class, new SecretStrategyDeserializer());
        // The modifier receives this module as its owner.
        setDeserializerModifier(new ProcBeanDeserializerModifier(this));
        // SimpleModule.setupModule is what applies the registered subtypes, deserializers and
        // modifier to the context. It must therefore run after all the additions above.
        super.setupModule(context);
    }
}
