/*
 * Adds an inspect action to Docker container entries that shows the container's inspect output in
 * a read-only viewer. The provider supplies the label, icon, applicable store class and a fixed
 * id, and createAction wraps the entry reference in an InspectContainerAction. On execution, the
 * action checks the compose project's restriction when one is set. It then gets or starts the host
 * session, runs inspect through the context-scoped command view and opens the returned text
 * read-only.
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

public class ContainerInspectProvider implements HubLeafProvider<DockerStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<DockerStore> store) {
        return InspectContainerAction.builder().ref(store).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DockerStore> store) {
        return AppI18n.observable("inspectContainer");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DockerStore> store) {
        return new LabelGraphic.IconGraphic("mdi2i-information-outline");
    }

    @Override
    public Class<DockerStore> getApplicableClass() {
        return DockerStore.class;
    }

    @Override
    public String getId() {
        // This fixed string identifies the provider, so changing it changes how this action is
        // looked up.
        return "inspectDockerContainer";
    }

    @SuperBuilder
    @Jacksonized
    public static class InspectContainerAction extends StoreAction<DockerStore> {

        @Override
        public void executeImpl() throws Exception {
            var d = ref.getStore();
            if (d.getComposeProject() != null) {
                d.getComposeProject().getStore().throwIfRestricted();
            }
            var shellControl = d.getContext().getStore().getCmd().getStore().getHost().getStore().getOrStartSession();
            var view = d.commandView(shellControl);
            // The inspect output is passed on unchanged, and the viewer shows it without allowing
            // edits.
            var inspect =  view.inspect(d.getContainerName());
            FileOpener.openReadOnlyString(inspect);
        }
    }
}
