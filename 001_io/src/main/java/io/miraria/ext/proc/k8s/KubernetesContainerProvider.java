/*
 * Describes how Kubernetes container entries appear in the store hub. It sets when an entry is
 * shown, how it is named, which pod entry it sits under, what its settings dialog shows and which
 * state text appears beside it.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;

public final class KubernetesContainerProvider implements ShellStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.KUBERNETES;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        // A non-running container stays visible only when its pod's state has showNonRunning set.
        KubernetesContainerStore k8 = w.getEntry().getStore().asNeeded();
        return "Running".equals(k8.getState().getContainerState())
                || k8.getPod().getStore().getState().isShowNonRunning();
    }

    @Override
    public String displayName(DataStoreEntry store) {
        var k8 = (KubernetesContainerStore) store.getStore();
        // The pod entry's display name is followed by the container name, for example "web-1
        // (app)".
        return DataStorage.get().getStoreEntryDisplayName(k8.getPod().get()) + " (" + k8.getContainerName() + ")";
    }

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        KubernetesContainerStore k8 = store.getStore().asNeeded();
        return k8.getPod().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        KubernetesContainerStore k8 = (KubernetesContainerStore) store.getValue();
        return new OptionsBuilder()
                .name("container")
                .description("k8sContainerDescription")
                .addStaticString(k8.getContainerName())
                .buildDialog();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // Gives a name such as module:k8sContainer_icon.svg, built from the module name and the
        // provider id.
        return getModuleName() + ":" + getId() + "_icon.svg";
    }

    @Override
    public String getId() {
        return "k8sContainer";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(KubernetesContainerStore.class);
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        var values = (ContainerStoreState) sec.getWrapper().getPersistentState().getValue();

        var missingShell = values.getShellMissing() != null && values.getShellMissing()
                ? "No shell available"
                : null;

        // The formatter receives a shell-missing note, shown only when shellMissing is true,
        // followed by the container state.
        return StoreStateFormat.shellStore(
                sec, (ContainerStoreState state) -> new String[] {
                        state.getShellMissing() != null && state.getShellMissing() ? "No shell available" : null,
                        state.getContainerState()
                },
                null);
    }
}
