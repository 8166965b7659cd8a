/*
 * Provides the hub behaviour for LXC container entries. On a parent refresh it refreshes the
 * children of an existing service group entry and, for webtop hosts, runs a webtop scan. It also
 * decides visibility from the recorded running state, shows each container under its install
 * entry, and builds the edit dialog. The dialog binds JavaFX properties to a fresh
 * ProxmoxContainerStore. The entry information gains a clickable "CT-<vmid>" badge and an SSH or
 * PCT connection badge, and reachability is checked only for SSH-configured containers.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.ext.GuiDialog;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.service.FixedServiceGroupStore;
import io.miraria.ext.proc.vm.VmStoreProvider;
import io.miraria.ext.proc.vm.VmStoreState;
import io.miraria.ext.proc.webtop.WebtopHelper;
import io.miraria.ext.proc.webtop.WebtopScanProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public class ProxmoxContainerProvider extends VmStoreProvider {

    @Override
    public void onParentRefresh(DataStoreEntry entry) {
        // The group store carries only the parent reference and serves as a lookup key; when no
        // matching entry exists in storage, nothing is refreshed or added.
        var group = FixedServiceGroupStore.builder()
                .parent(entry.ref())
                .build();
        var groupEntry = DataStorage.get().getStoreEntryIfPresent(group, false);
        if (groupEntry.isPresent()) {
            DataStorage.get().refreshChildren(groupEntry.get());
        }

        // The scan runs only when the provider creates an option that is non-null and not
        // disabled. Any Throwable is caught and reported as an error event, so a failing scan does
        // not abort the rest of the refresh.
        if (WebtopHelper.isProxmoxWebtop(entry.ref())) {
            try {
                var scan = new WebtopScanProvider();
                var opp = scan.create(entry, null);
                if (opp != null && !opp.isDisabled()) {
                    scan.scan(entry, null);
                }
            } catch (Throwable e) {
                ErrorEventFactory.fromThrowable(e).handle();
            }
        }
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.PROXMOX;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper wrapper) {
        // This assumes the entry holds a ProxmoxContainerStore. A null running flag counts as not
        // running, so such a container is hidden unless the install's state enables showing
        // non-running guests.
        var store = wrapper.getEntry().getStore().asNeeded();
        var vs = ((ProxmoxContainerStore) store);
        if (!Boolean.TRUE.equals(vs.getState().getRunning())
                && !vs.getInstall().getStore().getState().isShowNonRunning()) {
            return false;
        }

        return true;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry entry) {
        var store = entry.getStore().asNeeded();
        var vs = ((ProxmoxContainerStore) store);
        // The install reference is returned, so the container is displayed under its install entry
        // rather than under its storage parent.
        return vs.getInstall();
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        var ps = (ProxmoxContainerStore) store.getValue();

        // Each property starts from the current store, with null values replaced by defaults:
        // gateway use false, port 22, X11 forwarding false. Custom IP, identity and additional
        // options may stay null.
        var customIpProp = new SimpleObjectProperty<>(ps.getCustomIp());
        var dontUseGatewayProp = new SimpleBooleanProperty(ps.getDontUseGateway() != null ? ps.getDontUseGateway() : false);
        var portProp = new SimpleObjectProperty<>(ps.getPort() != null ? ps.getPort() : 22);
        var identity = new SimpleObjectProperty<>(ps.getIdentity());
        var forwardX11Prop = new SimpleBooleanProperty(ps.getForwardX11() != null ? ps.getForwardX11() : false);
        var additionalOptions =
                new SimpleStringProperty((ps.getAdditionalOptions()));

        var builder = new OptionsBuilder();
        builder.sub(IdentityChoiceBuilder.ssh(identity, model.getSyncable(), true), identity);
        addAdvancedOptions(model, builder, portProp, customIpProp, dontUseGatewayProp, forwardX11Prop, additionalOptions, null);
        // The supplier builds a new store from the current property values. Install, vmid and name
        // are copied unchanged from the original, so the dialog cannot change them.
        return builder.bind(
                        () -> ProxmoxContainerStore.builder()
                                .install(ps.getInstall())
                                .vmid(ps.getVmid())
                                .customIp(customIpProp.getValue())
                                .port(portProp.getValue())
                                .identity(identity.getValue())
                                .forwardX11(forwardX11Prop.getValue())
                                .additionalOptions(additionalOptions.getValue())
                                .name(ps.getName())
                                .dontUseGateway(dontUseGatewayProp.get())
                                .build(),
                        store)
                .buildDialog();
    }

    @Override
    public String getId() {
        return "proxmoxContainer";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(ProxmoxContainerStore.class);
    }

    @Override
    protected StoreEntryInformation createInformation(StoreSection section, VmStoreState storeState) {
        var store = section.getWrapper().getStore().getValue().asNeeded();
        var s = (ProxmoxContainerStore) store;
        // For example, vmid 105 gives a web badge "CT-105" whose action calls the
        // "openProxmoxContainerDashboard" provider. The connection badge reads SSH when port and
        // credentials are configured, otherwise PCT.
        var ct = s.isConfiguredForSsh() ? "SSH" : "PCT";
        var icon = StoreEntryBadge.ofWeb("CT-" + s.getVmid())
                .withAction(StoreEntryBadge.Action.provider("openProxmoxContainerDashboard"));
        return super.createInformation(section, storeState)
                .append(StoreEntryInformation.of(icon, StoreEntryBadge.ofConnectionType(ct)));
    }

    @Override
    protected boolean shouldCheckReachable(StoreSection section) {
        var store = section.getWrapper().getStore().getValue().asNeeded();
        var s = (ProxmoxContainerStore) store;
        // Containers reached only through pct exec skip the reachability check, because they have
        // no SSH endpoint to probe.
        return s.isConfiguredForSsh();
    }

    @Override
    protected StoreEntryBadge createStateBadge(String vmState) {
        // The raw VM state string is turned into a badge using the labels Running, Stopped and
        // Suspended.
        return StoreEntryBadge.ofRunningState(vmState, "Running", "Stopped", "Suspended");
    }
}
