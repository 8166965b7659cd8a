/*
 * Registers the dockerContext store type with the hub and defines how context entries appear
 * there. The entry component carries a children toggle bound to State's showNonRunning flag. The
 * status display maps State's reachable value to a system state, and the information line shows
 * State's description. Each context is displayed under the entry of its command store.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class DockerDataStoreProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.DOCKER;
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection sec, boolean preferLarge) {
        // The getter reads showNonRunning from the current State. The setter rebuilds the State
        // with toBuilder, so its other fields are kept. DockerProvider.shouldShow reads the same
        // flag to hide stopped containers.
        var t = StoreToggleComp.childrenToggle(
                true,
                sec,
                store -> ((DockerContextStore.State) store.getState()).isShowNonRunning(),
                (store, showNonRunning) -> {
                    store.setState(((DockerContextStore.State) store.getState())
                            .toBuilder()
                            .showNonRunning(showNonRunning)
                            .build());
                });
        return StoreEntryComp.create(sec, t, preferLarge);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        return new SystemStateComp(BindingsHelper.map(w.getPersistentState(), o -> {
            var state = (DockerContextStore.State) o;
            // null (not yet listed) maps to OTHER, true to SUCCESS and false to FAILURE; this
            // updates whenever the persistent state changes.
            if (state.getReachable() == null) {
                return SystemStateComp.State.OTHER;
            }
            if (state.getReachable()) {
                return SystemStateComp.State.SUCCESS;
            }
            return SystemStateComp.State.FAILURE;
        }));
    }

    @Override
    public String getId() {
        return "dockerContext";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(DockerContextStore.class);
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        DockerContextStore context = entry.getStore().asNeeded();
        // The display parent is the entry behind the context's cmd reference, not a group entry.
        return context.getCmd().get();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return BindingsHelper.map(
                section.getWrapper().getPersistentState(),
                o -> ((DockerContextStore.State) o).getDescription());
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:docker_icon.svg";
    }
}
