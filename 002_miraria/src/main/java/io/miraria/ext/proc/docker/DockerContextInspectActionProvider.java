/*
 * Adds a hub action to Docker context entries that shows what inspecting the context returns.
 * createAction puts the entry reference into the nested Action. executeImpl then goes from the
 * context to its command store and then to its host, gets or starts a shell session there, runs
 * the context inspect through DockerCommandView and opens the returned text read-only.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.hub.action.AbstractAction;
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
    public AbstractAction createAction(DataStoreEntryRef<DockerContextStore> c) {
        return Action.builder().ref(c).build();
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

    /**
     * With these annotations the action can be built by a builder and read back by Jackson,
     * keeping the ref field it inherits.
     */
    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<DockerContextStore> {

        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();
            // The session comes from the host behind the context's command store, so the inspect
            // runs on the machine the context was listed from.
            var docker =
                    new DockerCommandView(store.getCmd().getStore().getHost().getStore().getOrStartSession()).context();
            var output = docker.inspect(store.getName());
            // The output is only shown. Nothing is written back to the store or its state.
            FileOpener.openReadOnlyString(output);
        }
    }
}
