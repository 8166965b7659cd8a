/*
 * Registers Docker contexts as a group type in the hub and supplies their help link, usage
 * category, count label key, icon, id and store class. customEntryComp adds a toggle to each
 * context entry that is bound to the showNonRunning flag in that context's State. getDisplayParent
 * places each context under the command store it came from.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.CountGroupStoreProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

public final class DockerContextGroupProvider implements CountGroupStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.DOCKER;
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection section, boolean preferLarge) {
        // The toggle reads and writes showNonRunning on DockerContextStore children. A write
        // rebuilds the immutable State through toBuilder, so only that flag changes and the
        // reachable and current flags are kept.
        var toggle = StoreToggleComp.childrenToggle(
                true,
                section,
                (DockerContextStore containerStore) -> containerStore.getState().isShowNonRunning(),
                (DockerContextStore containerStore, Boolean enabled) -> {
                    containerStore.setState(containerStore.getState().toBuilder()
                            .showNonRunning(enabled)
                            .build());
                });
        return StoreEntryComp.create(section, toggle, preferLarge);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry entry) {
        // A context entry is shown beneath its cmd reference, which is the DockerCmdStore that its
        // children were listed through.
        DockerContextStore store = entry.getStore().asNeeded();
        return store.getCmd();
    }

    @Override
    public String getCountTranslationKey() {
        // "Connection" is a translation key for the count label on the group, not text that is
        // shown as is.
        return "Connection";
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:docker_icon.svg";
    }

    @Override
    public String getId() {
        return "dockerContext";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(DockerContextStore.class);
    }
}
