/*
 * Supplies the hub behaviour for container entries. It maps VmStoreState to a status indicator and
 * status text, and shows an entry only when it is running or its install allows non-running
 * guests. It places the entry under its install entry and builds the edit dialog, which writes a
 * rebuilt store back into the given property.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.OsLogoComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.proc.vm.VmStoreProvider;
import io.miraria.ext.proc.vm.VmStoreState;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public class ProxmoxContainerStoreProvider extends VmStoreProvider {

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        // A null running flag counts as running. From there, null or true reachable with
        // connectable true gives SUCCESS, null connectable gives OTHER and false gives FAILURE.
        // Reachable false gives SUCCESS if an OS name is known, else OTHER. Running false gives
        // FAILURE. For example, running true, reachable false and osName set gives SUCCESS.
        var stateBinding = Bindings.createObjectBinding(
                () -> {
                    var vmState = (VmStoreState) w.getPersistentState().getValue();
                    if (Boolean.TRUE.equals(vmState.getRunning() == null || vmState.getRunning())) {
                        if (vmState.getReachable() == null || vmState.getReachable()) {
                            if (vmState.getConnectable() == null || vmState.getConnectable()) {
                                if (vmState.getConnectable() != null) {
                                    return SystemStateComp.State.SUCCESS;
                                } else {
                                    return SystemStateComp.State.OTHER;
                                }
                            } else {
                                return SystemStateComp.State.FAILURE;
                            }
                        } else {
                            if (vmState.getOsName() != null) {
                                return SystemStateComp.State.SUCCESS;
                            } else {
                                return SystemStateComp.State.OTHER;
                            }
                        }
                    } else {
                        return SystemStateComp.State.FAILURE;
                    }
                },
                w.getPersistentState());
        return new OsLogoComp(w, stateBinding);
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
    public DocumentationLink getHelpLink() {
        return DocumentationLink.PROXMOX;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper entry) {
        var store = entry.getEntry().getStore().asNeeded();
        var cast = (ProxmoxContainerStore) store;
        var state = cast.getState();
        // A null running flag is treated like false here, so the entry is hidden unless the
        // install's state has showNonRunning set.
        if (Boolean.TRUE.equals(state.getRunning()) ||
                ((ProxmoxInstallStore) cast.getInstall().getStore()).getState().isShowNonRunning()) {
            return true;
        }

        return false;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var cast = (ProxmoxContainerStore) store.getStore().asNeeded();
        // Entries are shown under their install entry, not their stored parent.
        return cast.getInstall().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        // Null settings are seeded with defaults: gateway off, port 22, X11 off. Saving therefore
        // writes these defaults explicitly.
        var st = (ProxmoxContainerStore) p.getValue();
        var customIpProp = new SimpleObjectProperty<>(st.getCustomIp());
        var dontUseGatewayProp = new SimpleBooleanProperty(st.getDontUseGateway() != null ? st.getDontUseGateway() : false);
        var portProp = new SimpleObjectProperty<>(st.getPort() != null ? st.getPort() : 22);
        var identityProp = new SimpleObjectProperty<>(st.getIdentity());
        var x11Prop = new SimpleBooleanProperty(st.getForwardX11() != null ? st.getForwardX11() : false);
        var additionalProp = new SimpleStringProperty(st.getAdditionalOptions());

        var b = new OptionsBuilder();
        b.sub(IdentityChoiceBuilder.ssh(identityProp, true), identityProp);
        addVmOptions(b, portProp, customIpProp, dontUseGatewayProp, x11Prop, additionalProp, null);

        // Install, vmid and name are copied from the original store and are not editable here.
        // Every other field comes from the dialog properties whenever the binding rebuilds.
        return b.bind(
                        () -> ProxmoxContainerStore.builder()
                                .install(st.getInstall())
                                .vmid(st.getVmid())
                                .customIp(customIpProp.getValue())
                                .port(portProp.getValue())
                                .identity(identityProp.getValue())
                                .forwardX11(x11Prop.getValue())
                                .additionalOptions(additionalProp.getValue())
                                .name(st.getName())
                                .dontUseGateway(dontUseGatewayProp.get())
                                .build(),
                        p)
                .buildDialog();
    }

    @Override
    protected String[] getStateStrings(StoreSection sec, VmStoreState vmState) {
        var vm = (ProxmoxContainerStore) sec.getWrapper().getStore().getValue().asNeeded();
        // The first string is "PCT" when SSH is not configured, otherwise "SSH". The state string
        // is passed through DataStoreFormatter.capitalize.
        var pct = !vm.isConfiguredForSsh();
        var displayType = pct ? "PCT" : "SSH";
        var stateString = DataStoreFormatter.capitalize(vmState.getStateString());
        // A stopped entry shows its state string, or "Not running" when none is known.
        if (vmState.getRunning() != null && !vmState.getRunning()) {
            return new String[] {displayType, vmState.getStateString() != null ? stateString : "Not running"};
        }

        if (vmState.getReachable() != null && !vmState.getReachable()) {
            // For a PCT entry an unreachable result adds no "Not reachable" label. For example,
            // SSH with reachable false yields three strings, and PCT yields two.
            if (pct) {
                return new String[] {displayType, stateString};
            } else {
                return new String[] {displayType, "Not reachable", stateString};
            }
        }

        // "Connection failed" appears only when reachable is not false and connectable is
        // explicitly false.
        if (vmState.getConnectable() != null && !vmState.getConnectable()) {
            return new String[] {displayType, "Connection failed", stateString};
        }

        return new String[] {displayType, stateString};
    }
}
