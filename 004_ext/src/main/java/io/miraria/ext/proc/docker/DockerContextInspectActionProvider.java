/*
 * Adds an inspect action for Docker context entries in the hub and shows the inspection output in
 * a read-only viewer. The provider supplies the label, icon, id and the context class it applies
 * to, and builds an Action bound to the selected context ref.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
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

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<DockerContextStore> {

        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();
            // The inspect command runs on the session of the host behind the context's command
            // store, started if not already open.
            var parent = store.getCmd()
                    .getStore()
                    .getHost()
                    .getStore()
                    .getOrStartSession();
            // Inspects the context by name and passes the raw output text to the read-only opener.
            var out = new DockerCommandView(parent).contextListView().inspect(store.getName());
            FileOpener.openReadOnlyString(out);
        }
    }
}
