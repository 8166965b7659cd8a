/*
 * Makes Kubernetes containers appear as shell entries in the hub. It decides whether a container
 * entry is listed, names it after its pod entry, nests it under that pod and renders its state
 * line. Every decision reads a K8sContainerStore and follows its pod reference. The configuration
 * dialog only shows the container name as static text, so there is nothing in it to validate or
 * edit.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.OptionsBuilder;
import io.miraria.app.util.SimpleValidator;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;

public final class K8sContainerProvider implements ShellStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.KUBERNETES;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        // A container is listed when its recorded state is exactly "Running", or when the owning
        // pod's state has the show-non-running flag set. Any other state string, null included,
        // hides it unless that flag is on.
        K8sContainerStore st = w.getEntry().getStore().asNeeded();
        ContainerStoreState ss = st.getState();
        return "Running".equals(ss.getContainerState()) || (st.getPod().getStore().getState().isShowNonRunning());
    }

    @Override
    public String displayName(DataStoreEntry entry) {
        var st = (K8sContainerStore) entry.getStore();
        // The name combines the pod entry's display name with the container name, so pod entry
        // "web-1" with container "nginx" gives "web-1 (nginx)".
        return DataStorage.get().getStoreEntryDisplayName(st.getPod().get()) + " (" + st.getContainerName() + ")";
    }

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // Returning the pod entry makes containers group under their pod rather than under the
        // cluster.
        return store.getStore().<K8sContainerStore>asNeeded().getPod().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        var dialog = new SimpleValidator();
        // The dialog reads the store currently held by the property, and the validator is left
        // without checks because the only field is static.
        var container = (K8sContainerStore) p.getValue();
        var comp = new OptionsBuilder()
                .name("container")
                .description("k8sContainerDescription")
                .addStaticString(container.getContainerName())
                .buildComp();
        return new GuiDialog(comp, dialog);
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // With the id "k8sContainer", this resolves to the module name followed by
        // ":k8sContainer_icon.svg".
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
    public ObservableValue<String> informationString(StoreSection section) {
        // The shellMissing flag is a boxed Boolean, so the null check comes before unboxing and a
        // null flag is treated like false; the second element is the raw container state.
        return StoreStateFormat.shellStore(section, (ContainerStoreState st) -> new String[] {
                st.getShellMissing() != null && st.getShellMissing() ? "No shell available" : null, st.getContainerState()});
    }
}
