/*
 * Describes how Proxmox VM entries appear and are edited in the hub. Stopped VMs are hidden unless
 * the install's state allows non-running ones, and each VM is nested under its install entry. The
 * edit dialog covers identity and the advanced connection settings. Each entry also gets a
 * VM-<vmid> badge tied to the dashboard action, plus a running-state badge.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.ext.GuiDialog;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.proc.vm.VmStoreProvider;
import io.miraria.ext.proc.vm.VmStoreState;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class ProxmoxVmStoreProvider extends VmStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.PROXMOX;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        ProxmoxVmStore store = w.getEntry().getStore().asNeeded();
        var ps = (ProxmoxGuestStore<?>) store;
        VmStoreState vmStoreState = store.getState();
        // A null running flag counts as not running, since only Boolean.TRUE passes. Such VMs are
        // shown only when the install state's showNonRunning is set.
        if (!Boolean.TRUE.equals(vmStoreState.getRunning()) && !ps.getInstall().getStore().getState().isShowNonRunning()) {
            return false;
        }

        return true;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        // The install reference is returned as the parent, so each VM is displayed beneath the
        // Proxmox install it belongs to.
        ProxmoxVmStore vms = store.getStore().asNeeded();
        return vms.getInstall();
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        var vms = (ProxmoxVmStore) store.getValue();
        var customIp = new SimpleObjectProperty<>(vms.getCustomIp());
        var port = new SimpleObjectProperty<>(vms.getPort());
        var identity = new SimpleObjectProperty<>(vms.getIdentity());
        // Null Boolean settings start as false in the dialog, so saving writes false rather than
        // null for forwardX11 and dontUseGateway.
        var forwardX11 = new SimpleBooleanProperty(vms.getForwardX11() != null ? vms.getForwardX11() : false);
        var additionalOptions = new SimpleStringProperty(vms.getAdditionalOptions());
        var dontUseGateway =
                new SimpleBooleanProperty(vms.getDontUseGateway() != null ? vms.getDontUseGateway() : false);

        var vmBuilder = new OptionsBuilder()
                .sub(IdentityChoiceBuilder.ssh(identity, model.getSyncable(), true), identity);

        addAdvancedOptions(
                model,
                vmBuilder,
                port,
                customIp,
                dontUseGateway,
                forwardX11,
                additionalOptions,
                null);

        // The bound supplier rebuilds the store from the current property values. install, vmid
        // and name are carried over from the edited store and have no controls in this dialog.
        return vmBuilder
                .bind(
                        () -> {
                            return ProxmoxVmStore.builder()
                                    .install(vms.getInstall())
                                    .vmid(vms.getVmid())
                                    .customIp(customIp.getValue())
                                    .port(port.getValue())
                                    .identity(identity.getValue())
                                    .forwardX11(forwardX11.getValue())
                                    .additionalOptions(additionalOptions.getValue())
                                    .name(vms.getName())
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

    @Override
    protected StoreEntryInformation createInformation(StoreSection section, VmStoreState state) {
        // The badge label joins VM- with the vmid; for example, vmid 105 gives VM-105. Its action
        // refers to the provider id openProxmoxVmDashboard.
        String name = "VM-" + section.getWrapper()
                .getStore()
                .getValue()
                .<ProxmoxVmStore>asNeeded()
                .getVmid();
        return super.createInformation(section, state)
                .append(StoreEntryInformation.of(StoreEntryBadge.ofWeb(name)
                        .withAction(StoreEntryBadge.Action.provider("openProxmoxVmDashboard"))));
    }

    @Override
    protected StoreEntryBadge createStateBadge(String state) {
        // Passes the display labels for the running, stopped and paused states along with the raw
        // state string.
        return StoreEntryBadge.ofRunningState(state, "Running", "Stopped", "Paused");
    }
}
