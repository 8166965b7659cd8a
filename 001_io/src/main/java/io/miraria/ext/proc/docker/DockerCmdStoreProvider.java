/*
 * Registers the dockerCmd store type with the hub and sets how its entries are shown. Each entry
 * gets a success state indicator, the group usage category, the Docker help link and icon, and its
 * Docker version from persistent state as information text. Entries are placed under their host
 * entry in the display tree.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public class DockerCmdStoreProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.DOCKER;
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        // The property is fixed at SUCCESS and never updated here, so the indicator does not
        // follow the CLI check.
        var state = new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS);
        return new SystemStateComp(state);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // Unwraps the store as a DockerCmdStore and returns the host's entry, so the command store
        // shows up under its host.
        return store.getStore().<DockerCmdStore>asNeeded().getHost().get();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return BindingsHelper.map(section.getWrapper().getPersistentState(), s -> {
            // The cast relies on this provider handling only DockerCmdStore, whose persistent
            // state is State.
            var state = (DockerCmdStore.State) s;
            return state.getDockerVersion();
        });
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
