package io.miraria.app.ext;

public interface StatefulDataStore<T extends DataStoreState> extends DataStore {

    T getState();
}
