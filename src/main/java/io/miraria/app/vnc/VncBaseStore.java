package io.miraria.app.vnc;

import io.miraria.app.ext.DataStore;

public interface VncBaseStore extends DataStore {

    String getEffectiveHost();

    int getEffectivePort();
}
