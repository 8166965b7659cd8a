package io.miraria.app.hub.action.impl;

import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.storage.DataStoreEntryRef;

/**
 * An action that needs something of the local machine, for example an installed program. {@link #check()} looks for
 * it once, when the action is first asked for; the action applies only when it was found.
 *
 * @param <T> the type of the store the action applies to
 */
public abstract class InitHubLeafProvider<T extends DataStore> implements HubLeafProvider<T> {

    protected Object available;

    private boolean checked;

    protected abstract Object check() throws Exception;

    public synchronized Object getAvailable() {
        if (!checked) {
            checked = true;
            try {
                available = check();
            } catch (Exception ex) {
                ErrorEventFactory.fromThrowable(ex).omit().handle();
            }
        }
        return available;
    }

    @Override
    public boolean isApplicable(DataStoreEntryRef<T> store) {
        return HubLeafProvider.super.isApplicable(store) && getAvailable() != null;
    }
}
