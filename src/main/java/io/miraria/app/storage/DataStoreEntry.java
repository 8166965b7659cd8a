package io.miraria.app.storage;

import io.miraria.app.ext.DataStore;

import java.util.UUID;

import lombok.Getter;

@Getter
public class DataStoreEntry {

    private final UUID uuid;
    private final String name;
    private final DataStore store;

    protected DataStoreEntry(UUID uuid, String name, DataStore store) {
        this.uuid = uuid;
        this.name = name;
        this.store = store;
    }
}
