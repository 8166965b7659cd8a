package io.miraria.app.browser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BrowserFullSessionModel {

    private final List<BrowserStoreSessionTab<?>> sessionEntries = new ArrayList<>();

    public synchronized List<BrowserStoreSessionTab<?>> getSessionEntries() {
        return Collections.unmodifiableList(new ArrayList<>(sessionEntries));
    }

    public synchronized void openTab(BrowserStoreSessionTab<?> tab) {
        sessionEntries.add(tab);
    }

    public synchronized void closeTab(BrowserStoreSessionTab<?> tab) {
        sessionEntries.remove(tab);
    }
}
