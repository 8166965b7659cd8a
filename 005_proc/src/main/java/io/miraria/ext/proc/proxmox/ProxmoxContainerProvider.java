/*
 * Registers the Proxmox container store type with the shell store framework. It supplies the id,
 * the store class, the help link and a "vmid N" summary. The installation entry is used as the
 * display parent, so containers nest under it. It also provides an edit dialog in which only the
 * identity can change, a status line built from the persisted container state, and a visibility
 * rule that hides non-running containers unless the installation allows them.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.OptionsBuilder;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class ProxmoxContainerProvider implements ShellStoreProvider {

    @Override
    public String getId() {
        return "proxmoxContainer";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(ProxmoxContainerStore.class);
    }

    /**
     * The display parent is the entry that install references, so each container appears beneath
     * its installation.
     */
    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        var p = (ProxmoxContainerStore) entry.getStore().asNeeded();
        return p.getInstall().get();
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.PROXMOX;
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        // Example: a store with vmid 101 yields "vmid 101".
        var s = wrapper.getEntry().getStore().<ProxmoxContainerStore>asNeeded();
        return "vmid " + s.getVmid();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        // Only the identity is editable. vmid, install and name are copied from the current store
        // into every store the dialog rebuilds.
        var c = (ProxmoxContainerStore) store.getValue();
        var id = new SimpleObjectProperty<>(c.getIdentity());
        // The supplier passed to bind builds a new store from the fixed fields and the current
        // identity choice, linking it to the store property.
        return new OptionsBuilder()
                .sub(IdentityChoiceBuilder.container(id), id)
                .bind(
                        () -> ProxmoxContainerStore.builder()
                                .vmid(c.getVmid())
                                .install(c.getInstall())
                                .identity(id.getValue())
                                .name(c.getName())
                                .build(),
                        store)
                .buildDialog();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // The cast assumes the persisted state of this entry is a ContainerStoreState.
        ContainerStoreState s = (ContainerStoreState) section.getWrapper().getPersistentState().getValue();
        var shell = s.getShellMissing() != null && s.getShellMissing() ? "No shell available" : null;
        // The lambda yields two parts. The first is "No shell available" only when shellMissing is
        // Boolean true, with null counting as false. The second is the container state string.
        return StoreStateFormat.shellStore(
                section, (ContainerStoreState state) -> new String[] {
                    state.getShellMissing() != null && state.getShellMissing() ? "No shell available" : null,
                    state.getContainerState()
        });
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper wrapper) {
        var s = wrapper.getEntry().getStore().<ProxmoxContainerStore>asNeeded();
        // A null running flag counts as not running.
        var running = s.getState().getRunning() != null && s.getState().getRunning();
        // A non-running container is shown only when its installation's state has isShowNonRunning
        // set.
        return running || ((ProxmoxInstallStore) s.getInstall().getStore()).getState().isShowNonRunning();
    }
}
