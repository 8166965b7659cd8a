/*
 * Provides a hub action that toggles whether a shell environment is the default one in its host's
 * environment group. The action finds the group store for the environment's host, clears the
 * default flag on every ShellEnvironmentStore child, then sets this environment's flag to the
 * opposite of its earlier value. The name and icon read the same flag, so the label reads
 * "removeDefault" when the environment is already the default and "setDefault" otherwise.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.platform.LabelGraphic;

import java.util.Objects;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class ShellEnvironmentDefaultActionProvider implements HubLeafProvider<ShellEnvironmentStore> {

    @Override
    public String getId() {
        return "makeShellEnvironmentDefault";
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<ShellEnvironmentStore> {

        @Override
        public void executeImpl() {
            var shell = ref.getStore();

            // The group is looked up by building a group store whose parent is the shell's host;
            // if storage holds no such entry, the action changes nothing.
            var sshEntry = DataStorage.get()
                    .getStoreEntryIfPresent(
                            ShellEnvironmentGroupStore.builder().parent(shell.getHost()).build(), false);
            if (sshEntry.isEmpty()) {
                return;
            }

            // The flag is read before the loop because the loop may also reset this shell if it is
            // one of the children, and Objects.equals counts a null flag as false.
            var defaultValue = Objects.equals(shell.getState().getSetDefault(), true);
            // Only one environment per group can be the default
            var allShells = DataStorage.get().getStoreChildren(sshEntry.get());
            allShells.forEach(shellEntry -> {
                if (shellEntry.getStore() instanceof ShellEnvironmentStore shellStore) {
                    shellStore.setState(shellStore.getState().toBuilder()
                            .setDefault(false)
                            .build());
                }
            });
            // Example: for a default shell, the loop clears every flag and this line sets false,
            // so the group has no default; for a non-default shell, it becomes the only child set
            // to true.
            shell.setState(shell.getState().toBuilder()
                    .setDefault(!defaultValue)
                    .build());
        }
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ShellEnvironmentStore> store) {
        return Action.builder().ref(store).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ShellEnvironmentStore> ref) {
        return AppI18n.observable(
                Objects.equals(ref.getStore().getState().getSetDefault(), true)
                        ? "removeDefault"
                        : "setDefault");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ShellEnvironmentStore> ref) {
        // Uses the same null-as-false test as getName, so the label and the icon always match.
        if (Objects.equals(ref.getStore().getState().getSetDefault(), true)) {
            return new LabelGraphic.IconGraphic("mdsmz-star_border");
        } else {
            return new LabelGraphic.IconGraphic("mdsmz-star");
        }
    }

    @Override
    public Class<ShellEnvironmentStore> getApplicableClass() {
        return ShellEnvironmentStore.class;
    }
}
