/*
 * Provides a hub action that toggles whether a shell environment is the default for its host.
 * Name, icon and action all derive the current state the same way: the store's defaultEnvironment
 * field when set, otherwise the state's setDefault flag, with null counting as false. The action
 * clears the default on every sibling under the host's environment group, then stores the inverted
 * value on the chosen environment.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class ShellEnvironmentDefaultProvider implements HubLeafProvider<ShellEnvironmentStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ShellEnvironmentStore> store) {
        return ToggleDefaultAction.builder().ref(store).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ShellEnvironmentStore> store) {
        // Example: defaultEnvironment null and state setDefault null give false, so the label
        // offers setDefault.
        var current = store.getStore().getDefaultEnvironment() != null ? store.getStore().getDefaultEnvironment() : Boolean.TRUE.equals(store.getStore().getState().getSetDefault());
        return AppI18n.observable(current ? "removeDefault" : "setDefault");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ShellEnvironmentStore> store) {
        var current = store.getStore().getDefaultEnvironment() != null ? store.getStore().getDefaultEnvironment() : Boolean.TRUE.equals(store.getStore().getState().getSetDefault());
        // A currently default environment shows the star-outline icon; any other shows the filled
        // star.
        return current ? new LabelGraphic.IconGraphic("mdsmz-star_border") : new LabelGraphic.IconGraphic("mdsmz-star");
    }

    @Override
    public Class<ShellEnvironmentStore> getApplicableClass() {
        return ShellEnvironmentStore.class;
    }

    @SuperBuilder
    @Jacksonized
    public static class ToggleDefaultAction extends StoreAction<ShellEnvironmentStore> {

        @Override
        public void executeImpl() {
            var s = ref.getStore();
            // Siblings are found through the group store for this host; if no such group entry
            // exists, nothing changes, not even this environment.
            var found = DataStorage.get().getStoreEntryIfPresent(ShellEnvironmentGroupStore.builder().parent(s.getHost()).build(), false);
            if (found.isEmpty()) {
                return;
            }

            // Read before the loop, because the loop may reach this same store and reset its state
            // flag in place, which would change this result.
            var current = s.getDefaultEnvironment() != null ? s.getDefaultEnvironment() : Boolean.TRUE.equals(s.getState().getSetDefault());
            var children = DataStorage.get().getStoreChildren(found.get());
            // Only one environment per host may be the default, so clear the flag on all siblings first
            children.forEach(de -> {
                if (de.getStore() instanceof ShellEnvironmentStore ses) {
                    // The in-memory state flag is cleared on every sibling, while the stored
                    // defaultEnvironment field is rewritten only where it is true.
                    ses.setState(ses.getState().toBuilder().setDefault(false).build());
                    if (ses.getDefaultEnvironment() != null && ses.getDefaultEnvironment()) {
                        DataStorage.get().updateEntryStore(de, ses.toBuilder().defaultEnvironment(false).build());
                    }
                }
            });

            // Writes the inverse of the value read before the loop; e.g. toggling the current
            // default leaves the host with no default environment.
            DataStorage.get().updateEntryStore(ref.get(), s.toBuilder().defaultEnvironment(!current).build());
        }
    }

    @Override
    public String getId() {
        return "makeShellEnvironmentDefault";
    }
}
