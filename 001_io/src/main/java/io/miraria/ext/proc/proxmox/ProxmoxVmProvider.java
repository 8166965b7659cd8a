/*
 * Describes the VM entry type to the hub: when its entries are listed, which entry they are shown
 * under, and the settings dialog used to edit them. The dialog copies the current store's editable
 * fields into properties and lets the shared VM option builder edit them. On binding it rebuilds a
 * fresh store that keeps the original install, VM id and name.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.proc.vm.VmStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class ProxmoxVmProvider extends VmStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.PROXMOX;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        // A running flag that is null or false counts as not running. Such VMs are shown only when
        // the owning install's state has showNonRunning set.
        var vm = w.getEntry().getStore().asNeeded();
        var state = ((ProxmoxVmStore) vm).getState();
        if (!Boolean.TRUE.equals(state.getRunning())) {
            var inst = ((ProxmoxVmStore) vm).getInstall();
            if (!inst.getStore().getState().isShowNonRunning()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // The install reference is resolved to its entry, so each VM is displayed under its
        // install's entry.
        return ((ProxmoxVmStore) store.getStore().asNeeded()).getInstall().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var vergleich = (ProxmoxVmStore) store.getValue();
        var customIp = new SimpleObjectProperty<>(vergleich.getCustomIp());
        // Null Boolean settings start unchecked, so the rebuilt store always carries a non-null
        // dontUseGateway. x11 is defaulted the same way.
        var dontUseGateway = new SimpleBooleanProperty(vergleich.getDontUseGateway() != null ? vergleich.getDontUseGateway() : false);
        var port = new SimpleObjectProperty<>(vergleich.getPort());
        var identity = new SimpleObjectProperty<>(vergleich.getIdentity());
        var x11 = new SimpleBooleanProperty(vergleich.getForwardX11() != null ? vergleich.getForwardX11() : false);
        var extra = new SimpleStringProperty(vergleich.getAdditionalOptions());
        var options = new OptionsBuilder();
        options.sub(IdentityChoiceBuilder.ssh(identity, true), identity);
        addVmOptions(options, port, customIp, dontUseGateway, x11, extra, null);
        // The supplier reads the dialog properties when it runs, so the rebuilt store reflects the
        // current inputs. Install, vmid and name are copied from vergleich and cannot be changed
        // in this dialog.
        return options.bind(
                        () -> {
                            return ProxmoxVmStore.builder()
                                    .install(vergleich.getInstall())
                                    .vmid(vergleich.getVmid())
                                    .customIp(customIp.getValue())
                                    .port(port.getValue())
                                    .identity(identity.getValue())
                                    .forwardX11(x11.getValue())
                                    .additionalOptions(extra.getValue())
                                    .name(vergleich.getName())
                                    .dontUseGateway(dontUseGateway.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public String getId() {
        return "proxmoxVm";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(ProxmoxVmStore.class);
    }
}
