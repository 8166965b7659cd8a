package io.miraria.app.browser;

import io.miraria.app.issue.ErrorEventFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The tabs open in the file browser, each bound to one connection.
 */
public class BrowserFullSessionModel {

    public static final BrowserFullSessionModel DEFAULT = new BrowserFullSessionModel();

    private final List<BrowserStoreSessionTab<?>> sessionEntries = new ArrayList<>();

    public synchronized List<BrowserStoreSessionTab<?>> getSessionEntriesSnapshot() {
        return List.copyOf(sessionEntries);
    }

    public void openTab(BrowserStoreSessionTab<?> tab) throws Exception {
        tab.init();
        synchronized (this) {
            sessionEntries.add(tab);
        }
    }

    /**
     * Closes the tab and returns once it is closed.
     */
    public void closeSync(BrowserStoreSessionTab<?> tab) {
        synchronized (this) {
            if (!sessionEntries.remove(tab)) {
                return;
            }
        }

        try {
            tab.close();
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).omit().handle();
        }
    }
}
