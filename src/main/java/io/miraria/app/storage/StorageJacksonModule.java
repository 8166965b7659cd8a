/*
 * Configures a Jackson mapper for how stores and shell dialects appear in stored data. setupModule
 * builds the subtype list from the providers that DataStoreProviders.getAll returns, adds the
 * local identity store, installs the dialect serializer pair and only then lets SimpleModule apply
 * all of it to the mapper. Dialects are written as their id string and read back by looking that
 * id up.
 */
package io.miraria.app.storage;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.module.SimpleModule;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProviders;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.ext.base.identity.LocalIdentityStore;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Stores are written with the type id of their provider: the store class of a provider is registered
 * under the provider's id; a provider with several store classes names them by their {@link JsonTypeName}.
 * Shell dialects stand in stored data as their id, and inline identities as local identity stores.
 */
public final class StorageJacksonModule extends SimpleModule {

    public StorageJacksonModule() {
        super("storage");
    }

    @Override
    public void setupModule(SetupContext context) {
        // The mix-in gives DataStore name-based type info in a "type" property without changing
        // the interface itself.
        context.setMixInAnnotations(DataStore.class, DataStoreTypeMixin.class);
        var types = new ArrayList<NamedType>();
        for (var provider : DataStoreProviders.getAll()) {
            var classes = provider.getStoreClasses();
            for (var c : classes) {
                var annotation = c.getAnnotation(JsonTypeName.class);
                // Example: a provider "p" with one class uses "p"; with two classes annotated
                // "p-a" and "p-b" it uses those names, and an unannotated class among several
                // falls back to "p".
                var name = classes.size() == 1 || annotation == null ? provider.getId() : annotation.value();
                types.add(new NamedType(c, name));
            }
        }
        registerSubtypes(types.toArray(NamedType[]::new));
        // Registered by class alone, so its type name comes from its own annotations or Jackson's
        // default.
        registerSubtypes(LocalIdentityStore.class);
        addSerializer(ShellDialect.class, new ShellDialectSerializer());
        addDeserializer(ShellDialect.class, new ShellDialectDeserializer());
        // Must come last: SimpleModule.setupModule hands the subtypes, serializers and
        // deserializers registered so far to the context, and later additions would not reach the
        // mapper.
        super.setupModule(context);
    }

    public static final class ShellDialectSerializer extends JsonSerializer<ShellDialect> {

        @Override
        public void serialize(ShellDialect value, JsonGenerator gen, SerializerProvider serializers)
                throws IOException {
            gen.writeString(value.getId());
        }
    }

    public static final class ShellDialectDeserializer extends JsonDeserializer<ShellDialect> {

        @Override
        public ShellDialect deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            var id = p.getValueAsString();
            // Blank or unknown ids read as null instead of failing; the id is stripped before the
            // lookup.
            if (id == null || id.isBlank()) {
                return null;
            }
            return ShellDialects.byIdIfPresent(id.strip()).orElse(null);
        }
    }

    /**
     * Applied through the mix-in, so each serialized store carries its registered name under
     * "type".
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    private interface DataStoreTypeMixin {}
}
