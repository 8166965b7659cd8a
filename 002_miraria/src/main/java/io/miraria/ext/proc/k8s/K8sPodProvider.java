/*
 * Tells the hub how to present Kubernetes pod stores: which pods appear, the running badge, the
 * children toggle and a read-only creation dialog. A pod is shown when its status is running, or
 * when its cluster's state allows non-running pods. The toggle rewrites the pod's own
 * showNonRunning flag instead of the cluster's. Pods are drawn under their cluster entry.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.ext.GuiDialog;

import java.util.List;

import javafx.beans.property.Property;

public final class K8sPodProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.KUBERNETES;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper entry) {
        K8sPodStore store = entry.getEntry().getStore().asNeeded();
        // Comparing from the literal keeps a null pod status from throwing. Any text other than
        // exactly "Running", case included, counts as not running.
        if ("Running".equals(store.getState().getPodState())) {
            return true;
        }

        // Non-running pods fall back to the cluster-level flag, not to the pod's own
        // showNonRunning.
        var cluster = store.getCluster().getStore();
        return cluster.getState().isShowNonRunning();
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection section, boolean preferLarge) {
        // The toggle reads and writes showNonRunning on the pod state. Writing rebuilds the state
        // through toBuilder, so the running flag and the pod status keep their values.
        return StoreEntryComp.create(
                section,
                StoreToggleComp.childrenToggle(
                        true,
                        section,
                        store -> ((K8sPodStore.K8sPodStoreState) store.getState()).isShowNonRunning(),
                        (store, b) -> store.setState(((K8sPodStore.K8sPodStoreState) store.getState()).toBuilder()
                                .showNonRunning(b)
                                .build())),
                preferLarge);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry entry) {
        // Places the pod under its cluster in the display, whatever entry it is actually stored
        // under.
        return ((K8sPodStore) entry.getStore().asNeeded()).getCluster();
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> p) {
        // Assumes the property holds a K8sPodStore. The dialog only shows the pod name, with
        // nothing editable.
        K8sPodStore cont = p.getValue().asNeeded();
        return new OptionsBuilder()
                .name("pod")
                .description("k8sPodDescription")
                .addStaticString(cont.getPodName())
                .buildDialog();
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        K8sPodStore store = section.getEntry().getStore().asNeeded();
        var state = store.getState();
        return StoreEntryInformation.of(StoreEntryBadge.ofRunningState(state.getPodState(), "Running"));
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // Yields the module name, a colon and "k8sPod_icon.svg"; for a module named mod this gives
        // "mod:k8sPod_icon.svg".
        return getModuleName() + ":" + getId() + "_icon.svg";
    }

    @Override
    public String getId() {
        return "k8sPod";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(K8sPodStore.class);
    }
}
