/*
 * Describes docker command stores to the store framework. It places each one under its host in the
 * display tree and shows the Docker version recorded in the store state as a success badge.
 * DockerCmdStore is the only registered store class, so the casts in this provider assume entries
 * of that type.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

public final class DockerCmdProvider implements DataStoreProvider {
    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.DOCKER;
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }


    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        // The display parent is the host shell reference, so a docker command store appears nested
        // under the host whose CLI it represents.
        DockerCmdStore s = store.getStore().asNeeded();
        return s.getHost();
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        DockerCmdStore s = (DockerCmdStore) section.getEntry().getStore();
        // The version shown here is the one DockerCmdStore.listChildren writes into the state. The
        // badge reflects whatever the state held at its last update.
        var state = s.getState();
        return StoreEntryInformation.of(
                StoreEntryBadge.ofSuccess(state.getDockerVersion())
        );
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:docker_icon.svg";
    }

    @Override
    public String getId() {
        return "dockerCmd";
    }
    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(DockerCmdStore.class);
    }
}
