package io.miraria.core;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.List;

/**
 * The one object mapper that reads and writes the application's data. Values are (de)serialized by
 * their fields, not their getters, so that derived getters never end up in stored data. Jackson
 * modules found on the class path through the service loader are registered, as are the modules
 * added with {@link #addModule(Module)} before the mapper is first used.
 */
public final class JacksonMapper {

    private static final List<Module> MODULES = new ArrayList<>();
    private static ObjectMapper defaultMapper;
    private static boolean creating;

    private JacksonMapper() {}

    public static synchronized void addModule(Module module) {
        if (defaultMapper != null) {
            throw new IllegalStateException("Module " + module.getModuleName()
                    + " is added after the object mapper was first used");
        }

        MODULES.add(module);
    }

    public static synchronized ObjectMapper getDefault() {
        if (defaultMapper == null) {
            if (creating) {
                throw new IllegalStateException("The object mapper is used by a module while it is created");
            }

            creating = true;
            try {
                defaultMapper = create();
            } finally {
                creating = false;
            }
        }
        return defaultMapper;
    }

    private static ObjectMapper create() {
        var mapper = new ObjectMapper();
        mapper.registerModules(ObjectMapper.findModules(JacksonMapper.class.getClassLoader()));
        mapper.registerModules(MODULES);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        mapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);
        mapper.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        return mapper;
    }
}
