/*
 * Hub action that toggles whether a shell environment is its host's default. Name and icon reflect
 * the current state: a non-null defaultEnvironment wins, otherwise the setDefault flag in the
 * store's state decides. Executing clears the default on every ShellDialectStore child of the
 * host's environment group, then writes the flipped value into this entry.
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

public final class ShellEnvironmentDefaultProvider implements HubLeafProvider<ShellDialectStore> {

    /**
     * Jackson-deserializable action; ref comes from StoreAction and points at the environment
     * being toggled.
     */
    @Jacksonized
    @SuperBuilder
    public static class ShellEnvironmentDefaultAction extends StoreAction<ShellDialectStore> {

        @Override
        public void executeImpl() {
            var me = ref.getStore();
            // The group is found by building a fresh ShellEnvironmentGroupStore for the same host
            // and relying on store equality. Without a group there are no siblings to coordinate,
            // so nothing changes.
            var parent = DataStorage.get()
                    .getStoreEntryIfPresent(
                            ShellEnvironmentGroupStore.builder()
                                    .parent(me.getHost())
                                    .build(),
                            false);
            if (parent.isEmpty()) {
                return;
            }

            // Read before the loop, because the loop resets the state of every child, including
            // this one. For example, with defaultEnvironment null and setDefault true,
            // enabledAlready is true and false is written.
            var enabledAlready = me.getDefaultEnvironment() != null
                    ? me.getDefaultEnvironment() : Boolean.TRUE.equals(me.getState().getSetDefault());
            // Only one environment per host can be the default
            var siblings = DataStorage.get().getStoreChildren(parent.get());
            siblings.forEach(c -> {
                var ds = c.getStore();
                if (!(ds instanceof ShellDialectStore shellStore)) {
                    return;
                }

                // The state flag is cleared on every child in place. Only children whose stored
                // defaultEnvironment is true are rewritten through updateEntryStore.
                shellStore.setState(shellStore.getState().toBuilder()
                                            .setDefault(false)
                                            .build());
                if (shellStore.getDefaultEnvironment() != null && shellStore.getDefaultEnvironment()) {
                    DataStorage.get()
                            .updateEntryStore(
                                    c,
                                    shellStore.toBuilder()
                                            .defaultEnvironment(false)
                                            .build());
                }
            });

            // Written after the loop so the loop's reset cannot overwrite the new value. For
            // example, false becomes true here, while true is cleared by the loop and then written
            // false again.
            DataStorage.get()
                    .updateEntryStore(
                            ref.get(),
                            me.toBuilder()
                                    .defaultEnvironment(!enabledAlready)
                                    .build());
        }
    }

    
    @Override
    public Class<ShellDialectStore> getApplicableClass() {
        return ShellDialectStore.class;
    }

    @Override
    public String getId() {
        return "makeShellEnvironmentDefault";
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ShellDialectStore> ref) {
        return ShellEnvironmentDefaultAction.builder().ref(ref).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ShellDialectStore> store) {
        var st = store.getStore();
        // Same precedence as executeImpl, so the label names the action that execute will actually
        // perform.
        var active = st.getDefaultEnvironment() != null
                ? st.getDefaultEnvironment() : Boolean.TRUE.equals(st.getState().getSetDefault());
        return AppI18n.observable(active ? "removeDefault" : "setDefault");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ShellDialectStore> store) {
        var st = store.getStore();
        var active = st.getDefaultEnvironment() != null
                ? st.getDefaultEnvironment() : Boolean.TRUE.equals(st.getState().getSetDefault());
        // An active default shows the outlined star, matching the "removeDefault" label.
        return active ? new LabelGraphic.IconGraphic("mdsmz-star_border") : new LabelGraphic.IconGraphic("mdsmz-star");
    }
}
