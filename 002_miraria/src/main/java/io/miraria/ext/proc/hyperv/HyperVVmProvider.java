/*
 * Registers the Hyper-V VM store type with the hub, supplying its creation dialog, visibility
 * rule, display parent, icon and badges. The dialog copies the current HyperVVmStore fields into
 * JavaFX properties and lets the shared advanced-options block edit them. It then binds a supplier
 * that builds a new store from those properties. The reachability and connection-type choices both
 * read the VmStoreState that HyperVVmStore.updateGuestState fills in, so a Windows guest that
 * failed the SSH check is not probed again and is labelled PSSession.
 */
package io.miraria.ext.proc.hyperv;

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
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.vm.VmStoreProvider;
import io.miraria.ext.proc.vm.VmStoreState;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class HyperVVmProvider extends VmStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.HYPERV;
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        HyperVVmStore value = (HyperVVmStore) store.getValue();
        var customIp = new SimpleObjectProperty<>(value.getCustomIp());
        // A null dontUseGateway or forwardX11 in the stored value starts the checkbox unchecked,
        // because a boolean property cannot hold null.
        var dontUseGateway = new SimpleBooleanProperty(value.getDontUseGateway() != null ? value.getDontUseGateway() : false);
        var port = new SimpleObjectProperty<>(value.getPort());
        var identityValue = new SimpleObjectProperty<IdentityValue>(value.getIdentity());
        var forwardX11 = new SimpleBooleanProperty(value.getForwardX11() != null ? value.getForwardX11() : false);
        var additionalOptions = new SimpleStringProperty(value.getAdditionalOptions());
        var b = new OptionsBuilder()
                .sub(IdentityChoiceBuilder.ssh(identityValue, model.getSyncable(), true), identityValue);
        addAdvancedOptions(
                model,
                b,
                port,
                customIp,
                dontUseGateway,
                forwardX11,
                additionalOptions,
                null);
        return b.bind(
                () -> {
                    // The supplier reads the edited properties when it is invoked, while install,
                    // vmId and name come from the original store captured above, so the dialog
                    // cannot change which VM the entry points to.
                    return HyperVVmStore.builder()
                            .install(value.getInstall())
                            .vmId(value.getVmId())
                            .name(value.getName())
                            .customIp(customIp.getValue())
                            .port(port.getValue())
                            .identity(identityValue.getValue())
                            .forwardX11(forwardX11.getValue())
                            .additionalOptions(additionalOptions.getValue())
                            .dontUseGateway(dontUseGateway.get())
                            .build();
                },
                store).buildDialog();
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper entry) {
        HyperVVmStore store = entry.getEntry().getStore().asNeeded();
        // An entry without a host install is always shown, because there is no host state to
        // consult for the show-non-running setting.
        if (store.getInstall() == null) {
            return true;
        }

        var state = store.getState();
        // Otherwise the VM is shown when running is TRUE, or when the parent host's state asks for
        // non-running VMs; a null running flag counts as not running.
        return Boolean.TRUE.equals(state.getRunning())
                || store.getInstall().getStore().getState().isShowNonRunning();
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        // The display parent is the Hyper-V host entry, which is null for a VM with no install.
        var vm = (HyperVVmStore) store.getStore().asNeeded();
        return vm.getInstall();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:hyperv_icon.svg";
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
    protected boolean shouldCheckReachable(StoreSection section) {
        HyperVVmStore store = section.getWrapper().getStore().getValue().asNeeded();
        var state = store.getState();
        // Windows guests that already failed the SSH check are accessed via PSSession instead
        if (state.getReachable() != null
                && !state.getReachable()
                && state.getOsType() == OsType.WINDOWS
                && state.getOsName() != null
        ) {
            // Skipped only when reachable is explicitly FALSE, the type is WINDOWS and an OS name
            // was read; a null reachable flag, as on a fresh entry, is still checked.
            return false;
        }

        return true;
    }

    @Override
    protected StoreEntryBadge createStateBadge(String s) {
        // Maps the state string read from Hyper-V ("Running", "Off", "Saved") onto the
        // running-state badge.
        return StoreEntryBadge.ofRunningState(s, "Running", "Off", "Saved");
    }

    @Override
    protected StoreEntryInformation createInformation(StoreSection section, VmStoreState state) {
        // An explicit reachable FALSE on a Windows guest with a known OS name yields PSSession.
        // Otherwise SSH is shown only when connectable is TRUE and an OS name is known, so a
        // non-Windows guest that failed the SSH check gets a null type.
        String type = null;
        if (state.getReachable() != null && !state.getReachable()) {
            if (state.getOsType() == OsType.WINDOWS && state.getOsName() != null) {
                type = "PSSession";
            }
        } else if (state.getConnectable() != null && state.getConnectable() && state.getOsName() != null) {
            type = "SSH";
        }
        // The connection-type badge is appended after the base information built by the
        // superclass.
        return super.createInformation(section, state).append(StoreEntryInformation.of(StoreEntryBadge.ofConnectionType(type)));
    }
}
