/*
 * Registers the Hyper-V VM store type under the id "hyperVVm" and supplies its user-facing
 * behaviour. It hides stopped VMs unless the install allows them, nests each entry under its
 * install and builds the edit dialog. It also turns a VmStoreState into status text and a status
 * indicator. getStateStrings and stateDisplay apply the same precedence: not running first, then
 * not reachable, then connection failure. In both, an unreachable Windows guest with a known OS
 * name is treated as usable through a PowerShell session.
 */
package io.miraria.ext.proc.hyperv;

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
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.proc.vm.VmStoreProvider;
import io.miraria.ext.proc.vm.VmStoreState;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class HyperVVmStoreProvider extends VmStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.HYPERV;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        // An entry is shown when the VM is running or when the install's state allows non-running
        // VMs; a null running flag counts as not running.
        var store = (HyperVVmStore) w.getEntry().getStore().asNeeded();
        return Boolean.TRUE.equals(store.getState().getRunning())
                || ((HyperVStore) store.getInstall().getStore())
                        .getState()
                        .isShowNonRunning();
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        var store = entry.getStore().asNeeded();
        // The install entry becomes the display parent, so VM entries appear nested under their
        // Hyper-V install.
        return ((HyperVVmStore) store).getInstall().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        // Dialog properties start from the current store; null booleans become false.
        var st = (HyperVVmStore) store.getValue();
        var customIp = new SimpleObjectProperty<>(st.getCustomIp());
        var dontUseGateway = new SimpleBooleanProperty(st.getDontUseGateway() != null ? st.getDontUseGateway() : false);
        var port = new SimpleObjectProperty<>(st.getPort());
        var id = new SimpleObjectProperty<>(st.getIdentity());
        var tunnelX11 = new SimpleBooleanProperty(st.getForwardX11() != null ? st.getForwardX11() : false);
        var additional = new SimpleStringProperty(st.getAdditionalOptions());

        var builder = new OptionsBuilder();
        builder.sub(IdentityChoiceBuilder.ssh(id, true), id);
        addVmOptions(builder, port, customIp, dontUseGateway, tunnelX11, additional, null);
        // On each change a new store is built; install, vmId and name are copied unchanged, so
        // only connection options can be edited.
        return builder.bind(
                        () -> {
                            return HyperVVmStore.builder()
                                    .install(st.getInstall())
                                    .vmId(st.getVmId())
                                    .name(st.getName())
                                    .customIp(customIp.getValue())
                                    .port(port.getValue())
                                    .identity(id.getValue())
                                    .forwardX11(tunnelX11.getValue())
                                    .additionalOptions(additional.getValue())
                                    .dontUseGateway(dontUseGateway.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        var store = (HyperVVmStore) wrapper.getEntry().getStore().asNeeded();
        var vmIP = store.getEffectiveIp();
        if (vmIP != null) {
            return "IP " + vmIP;
        } else {
            return null;
        }
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:hyperv_icon.svg";
    }

    @Override
    protected String[] getStateStrings(StoreSection sec, VmStoreState state) {
        // wsl marks the PSSession case: reachable explicitly false on a Windows guest whose OS
        // name is known.
        var wsl = false;
        String sshInfo = null;
        // When reachable is false only the PSSession label is possible; when it is null or true
        // the "SSH" label needs connectable true and a known OS name.
        if (state.getReachable() != null && !state.getReachable()) {
            if (state.getOsType() == OsType.WINDOWS && state.getOsName() != null) {
                wsl = true;
                sshInfo = "PSSession";
            }
        } else {
            if (state.getConnectable() != null && state.getConnectable() && state.getOsName() != null) {
                sshInfo = "SSH";
            }
        }

        var systemState = DataStoreFormatter.capitalize(state.getStateString());
        // A stopped VM shows only the label and the capitalized state string, or "Not running"
        // when no state string was recorded.
        if (state.getRunning() != null && !state.getRunning()) {
            return new String[] {sshInfo, state.getStateString() != null ? systemState : "Not running"};
        }

        // An unreachable Windows guest in the PSSession case omits "Not reachable", since it can
        // still be reached through PowerShell.
        if (state.getReachable() != null && !state.getReachable()) {
            if (wsl) {
                return new String[] {sshInfo, systemState};
            } else {
                return new String[] {sshInfo, "Not reachable", systemState};
            }
        }

        // Reached only when reachable is null or true, so a connect failure is reported only for a
        // VM that passed the reachability stage.
        if (state.getConnectable() != null && !state.getConnectable()) {
            return new String[] {sshInfo, "Connection failed", systemState};
        }

        return new String[] {sshInfo, systemState};
    }

    @Override
    public String getId() {
        return "hyperVVm";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(HyperVVmStore.class);
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        // Recomputed whenever the persistent state changes, with the same precedence as
        // getStateStrings: stopped is FAILURE, unreachable is SUCCESS for the PSSession case and
        // otherwise OTHER. After that, connectable false is FAILURE, true is SUCCESS, and unknown
        // is OTHER.
        var c = Bindings.createObjectBinding(
                () -> {
                    var state = (VmStoreState) w.getPersistentState().getValue();
                    if (state.getRunning() != null && !state.getRunning()) {
                        return SystemStateComp.State.FAILURE;
                    }

                    if (state.getReachable() != null && !state.getReachable()) {
                        return (state.getOsType() == OsType.WINDOWS && state.getOsName() != null)
                                ? SystemStateComp.State.SUCCESS
                                : SystemStateComp.State.OTHER;
                    }

                    if (state.getConnectable() != null && !state.getConnectable()) {
                        return SystemStateComp.State.FAILURE;
                    }

                    if (state.getConnectable() != null && state.getConnectable()) {
                        return SystemStateComp.State.SUCCESS;
                    }

                    return SystemStateComp.State.OTHER;
                },
                w.getPersistentState());
        // The OS logo component takes the binding, so the indicator follows state changes without
        // rebuilding the component.
        return new OsLogoComp(w, c);
    }
}
