package io.miraria.app.storage;

import io.miraria.app.ext.ValidationException;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * How the secret of a group vault is obtained, for example from a command, instead of being typed by each member.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
public interface DataStorageGroupStrategy {

    static List<Class<?>> getClasses() {
        return List.of();
    }

    void checkComplete() throws ValidationException;

    String queryEncryptionSecret() throws Exception;
}
