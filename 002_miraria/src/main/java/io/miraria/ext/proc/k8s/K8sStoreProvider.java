/*
 * Supplies the hub behaviour for Kubernetes container entries. It filters which containers are
 * visible and builds a display name from the pod's display name. It makes the pod the display
 * parent and shows a read-only creation dialog. It adds information badges for running state and
 * shell availability. The visibility, naming, parent and dialog methods cast the entry's store to
 * K8sContainerStore, matching the single class returned by getStoreClasses.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.DataStore;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.ext.GuiDialog;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;

public final class K8sStoreProvider implements ShellStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.KUBERNETES;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper e) {
        var c = (K8sContainerStore) e.getEntry().getStore().asNeeded();
        // A running container is always shown; otherwise the pod's showNonRunning setting decides,
        // so stopped containers stay hidden unless the pod opts in.
        if ("Running".equals(c.getState().getContainerState())) {
            return true;
        }

        var podStore = c.getPod().getStore();
        if (podStore.getState().isShowNonRunning()) {
            return true;
        }

        return false;
    }

    @Override
    public String displayName(DataStoreEntry e) {
        var container = (K8sContainerStore) e.getStore();
        var pod = DataStorage.get().getStoreEntryDisplayName(container.getPod().get());
        // For a pod displayed as web-1 and a container named nginx, the result is web-1 (nginx).
        return pod + " (" + container.getContainerName() + ")";
    }

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        K8sContainerStore c = store.getStore().asNeeded();
        return c.getPod();
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> p) {
        var st = (K8sContainerStore) p.getValue();
        var b = new OptionsBuilder()
                .name("container")
                .description("k8sContainerDescription")
                .addStaticString(st.getContainerName());
        return b.buildDialog();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // With the id k8sContainer, this resolves to the module name followed by
        // :k8sContainer_icon.svg.
        return getModuleName() + ":" + getId() + "_icon.svg";
    }

    @Override
    public String getId() {
        return "k8sContainer";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(K8sContainerStore.class);
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        var base = ShellStoreProvider.super.buildInformation(section);
        var state = (ContainerStoreState) section.getWrapper().getPersistentState().getValue();
        // shellMissing is a nullable Boolean, so null and false both give no failure badge; only
        // true produces the message.
        var missing = state.getShellMissing() != null && state.getShellMissing() ? "No shell available" : null;
        return base.append(StoreEntryInformation.of(
                StoreEntryBadge.ofRunningState(state.getContainerState(), "Running", "Stopped"),
                StoreEntryBadge.ofFailure(missing))
        );
    }
}
