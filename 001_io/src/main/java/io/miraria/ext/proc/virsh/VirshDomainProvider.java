/*
 * Supplies the hub behaviour for libvirt domain entries: whether an entry is shown, which entry it
 * is nested under, its summary text, icon, id and edit dialog. The dialog copies the current
 * VirshDomainStore's editable fields into JavaFX properties and lets the shared VM options and the
 * SSH identity chooser edit them. Each time the dialog is bound, it rebuilds a new store from
 * those properties. Several methods unwrap the entry's store with asNeeded as a VirshDomainStore,
 * so they expect entries of that type.
 */
package io.miraria.ext.proc.virsh;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.vm.VmCustomIp;
import io.miraria.ext.proc.vm.VmStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class VirshDomainProvider extends VmStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.KVM;
    }

    /**
     * A domain whose running flag is not TRUE is hidden unless its hypervisor's state has
     * showNonRunning set. A null running flag counts as not running, and a running domain is
     * always shown.
     */
    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        VirshDomainStore vm = w.getEntry().getStore().asNeeded();
        if (!Boolean.TRUE.equals(vm.getState().getRunning())) {
            // Casts the hypervisor's store to VirshHypervisorStore, so the hypervisor ref must
            // point at one.
            var ok = ((VirshHypervisorStore)vm.getHypervisor().getStore()).getState().isShowNonRunning();
            if (!ok) {
                return false;
            }
        }

        return true;
    }

    /**
     * Displays the domain nested under the hypervisor entry it belongs to.
     */
    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        VirshDomainStore store = entry.getStore().asNeeded();
        var host = store.getHypervisor().get();
        return host;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        VirshDomainStore st = (VirshDomainStore) store.getValue();

        SimpleObjectProperty<VmCustomIp> customIp = new SimpleObjectProperty<>(st.getCustomIp());
        // A null gateway flag becomes false, because SimpleBooleanProperty holds a primitive;
        // forwardX11 is handled the same way below.
        SimpleBooleanProperty dontUseGatewayProp =
                new SimpleBooleanProperty(st.getDontUseGateway() != null ? st.getDontUseGateway() : false);
        SimpleObjectProperty<Integer> port = new SimpleObjectProperty<>(st.getPort());
        SimpleObjectProperty<IdentityValue> identityStore = new SimpleObjectProperty<>(st.getIdentity());
        SimpleBooleanProperty forwardX11 =
                new SimpleBooleanProperty(st.getForwardX11() != null ? st.getForwardX11() : false);
        SimpleStringProperty additionalOptions = new SimpleStringProperty(st.getAdditionalOptions());
        var builder = new OptionsBuilder();
        builder.sub(IdentityChoiceBuilder.ssh(identityStore, true), identityStore);
        addVmOptions(builder, port, customIp, dontUseGatewayProp, forwardX11, additionalOptions, null);

        // The supplier reads the current property values each time it runs. Hypervisor and name
        // are taken from the store captured when the dialog opened, so this dialog cannot change
        // them.
        return builder.bind(
                        () -> VirshDomainStore.builder()
                                .hypervisor(st.getHypervisor())
                                .name(st.getName())
                                .customIp(customIp.getValue())
                                .port(port.getValue())
                                .identity(identityStore.getValue())
                                .forwardX11(forwardX11.getValue())
                                .additionalOptions(additionalOptions.getValue())
                                .dontUseGateway(dontUseGatewayProp.get())
                                .build(),
                        store)
                .buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper w) {
        VirshDomainStore store = w.getEntry().getStore().asNeeded();
        var ip = store.getEffectiveIp();
        if (ip != null) {
            return "IP " + ip;
        }

        return null;
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:virsh_icon.svg";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(VirshDomainStore.class);
    }

    @Override
    public String getId() {
        return "virshDomain";
    }
}
