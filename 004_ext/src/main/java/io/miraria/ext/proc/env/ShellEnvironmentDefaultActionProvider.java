/*
 * Hub action that toggles whether a shell environment is its host's default. The name and icon
 * reflect the current setDefault flag. The Action finds the host's shell-environment group entry,
 * clears the flag on every shell-environment child, then sets this store's flag to the inverse of
 * its earlier value.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.Objects;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class ShellEnvironmentDefaultActionProvider implements HubLeafProvider<ShellEnvironmentStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ShellEnvironmentStore> shellEnvironment) {
        return Action.builder().ref(shellEnvironment).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ShellEnvironmentStore> store) {
        // Objects.equals treats a null flag as not default, so the label then offers setDefault.
        var id = Objects.equals(store.getStore().getState().getSetDefault(), true) ? "removeDefault" : "setDefault";
        return AppI18n.observable(id);
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ShellEnvironmentStore> store) {
        // A default store shows the outline star for removal; any other store shows the filled
        // star.
        return Objects.equals(store.getStore().getState().getSetDefault(), true)
                ? new LabelGraphic.IconGraphic("mdsmz-star_border")
                : new LabelGraphic.IconGraphic("mdsmz-star");
    }

    @Override
    public Class<ShellEnvironmentStore> getApplicableClass() {
        return ShellEnvironmentStore.class;
    }

    @Override
    public String getId() {
        return "makeShellEnvironmentDefault";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<ShellEnvironmentStore> {

        @Override
        public void executeImpl() {
            var store = ref.getStore();
            // The group store is built from the host only to look up an existing entry, and the
            // false argument is passed along to getStoreEntryIfPresent.
            var parent =
                    ShellEnvironmentGroupStore.builder().parent(store.getHost()).build();
            var parentEntry = DataStorage.get().getStoreEntryIfPresent(parent, false);
            // Without a group entry there are no siblings to reconcile, so no state is changed.
            if (parentEntry.isEmpty()) {
                return;
            }

            // Read before the loop, because the loop may clear this store's own flag as one of the
            // children.
            var wasDefault = Objects.equals(store.getState().getSetDefault(), true);

            // Unset any previously defaulted shell
            var children = DataStorage.get().getStoreChildren(parentEntry.get());
            // Only ShellEnvironmentStore children are touched; other child stores keep their
            // state.
            children.forEach(e -> {
                if (e.getStore() instanceof ShellEnvironmentStore ses) {
                    ses.setState(ses.getState().toBuilder().setDefault(false).build());
                }
            });

            // Worked cases: wasDefault true leaves every child cleared and this store false, so
            // the default is removed; wasDefault false clears the others and sets this store true.
            store.setState(store.getState().toBuilder()
                    .setDefault(!wasDefault)
                    .build());
        }
    }
}
