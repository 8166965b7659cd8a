/*
 * Adds a hub menu entry for compose project stores that opens a file browser on the project's
 * host. createAction wraps the entry reference in a BrowseAction. When that action runs, it goes
 * from the project to its context, then to the docker command store, then to the host shell. It
 * then asks the default browser session to open that host's file system at the folder that holds
 * the project's first compose config file.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class BrowseComposeProjectProvider implements HubLeafProvider<DockerComposeProjectStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<DockerComposeProjectStore> ref) {
        return BrowseAction.builder().ref(ref).build();
    }

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DockerComposeProjectStore> store) {
        return AppI18n.observable("browseDirectory");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DockerComposeProjectStore> store) {
        return new LabelGraphic.IconGraphic("mdi2f-folder-open-outline");
    }

    @Override
    public Class<DockerComposeProjectStore> getApplicableClass() {
        return DockerComposeProjectStore.class;
    }

    @Override
    public String getId() {
        return "browseComposeProject";
    }

    @SuperBuilder
    @Jacksonized
    public static class BrowseAction extends StoreAction<DockerComposeProjectStore> {

        @Override
        public void executeImpl() {
            var proj = ref.<DockerComposeProjectStore>getStore();
            // The restriction check runs before any session or browser call, so a restricted
            // project fails without opening anything.
            proj.throwIfRestricted();
            var c = proj.getContext().getStore();
            // The host is reached through three hops: the project's context store, that context's
            // command store, and the command store's host reference.
            var r = c.getCmd().getStore().getHost();
            // The start folder is the parent of the first config file only. For a project with
            // several compose files, the others play no part in where the browser opens.
            BrowserFullSessionModel.DEFAULT.openFileSystemAsync(
                    r,
                    null,
                    model -> proj.getConfigFiles().getFirst().getParent(),
                    null);
        }
    }
}
