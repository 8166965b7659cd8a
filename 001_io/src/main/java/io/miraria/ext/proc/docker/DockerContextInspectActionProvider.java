/*
 * Adds a hub leaf action that shows the inspect output of a Docker context. createAction wraps the
 * selected store reference in an Action. When run, the Action goes from the context to its command
 * store's host and gets a shell session there. It then asks the context command for an inspect by
 * context name and opens the returned text as a read-only string.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.FileOpener;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class DockerContextInspectActionProvider implements HubLeafProvider<DockerContextStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<DockerContextStore> store) {
        return Action.builder().ref(store).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DockerContextStore> store) {
        return AppI18n.observable("inspectContext");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DockerContextStore> store) {
        return new LabelGraphic.IconGraphic("mdi2i-information-outline");
    }

    @Override
    public Class<DockerContextStore> getApplicableClass() {
        return DockerContextStore.class;
    }

    @Override
    public String getId() {
        return "inspectDockerContext";
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<DockerContextStore> {

        @Override
        public void executeImpl() throws Exception {
            var storeTyped = ref.getStore();
            // The host is cast to ShellStore, so a host of another type fails here with a
            // ClassCastException before any command runs.
            var host = (ShellStore) storeTyped.getCmd().getStore().getHost().getStore();
            var sc = host.getOrStartSession();
            var check = new DockerCheck(sc);
            var cmd = check.context();
            // The inspect target is the context's stored name, not the entry's display name.
            var result = cmd.inspect(storeTyped.getName());
            FileOpener.openReadOnlyString(result);
        }
    }
}
