/*
 * Decides how libvirt domain entries appear in the hub and how their connection settings are
 * edited. A domain that is not known to be running is hidden unless its hypervisor's state asks to
 * show non-running domains. Each domain is displayed under its hypervisor entry. The edit dialog
 * binds SSH identity, port, custom IP, gateway, X11 forwarding and extra options to properties,
 * and each rebuild yields a new immutable store with the original hypervisor and name.
 */
package io.miraria.ext.proc.virsh;

import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.ext.GuiDialog;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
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

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        // The entry's store is assumed to be a VirshDomainStore; any other type fails the cast
        // below.
        var store = w.getEntry().getStore().asNeeded();
        var domain = (VirshDomainStore) store;
        var state = domain.getState();
        // Comparing against Boolean.TRUE treats a null running flag, an unknown state, the same as
        // not running.
        if (!Boolean.TRUE.equals(state.getRunning())) {
            // Hide domains that are not running...
            if (!domain.getHypervisor().getStore()
                    .getState()
                    .isShowNonRunning()) {
                // ...except if the hypervisor is configured to always show all domains
                return false;
            }
        }
        return true;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        // Returning the hypervisor reference makes the domain nest under its hypervisor rather
        // than under its own stored parent.
        var domain = (VirshDomainStore) store.getStore().asNeeded();
        return domain.getHypervisor();
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        // The store being edited supplies the starting values; hypervisor and name are read from
        // it again in the rebuild lambda, so the dialog cannot change them.
        var st = (VirshDomainStore) store.getValue();
        var custom = new SimpleObjectProperty<>(st.getCustomIp());
        // A null gateway flag in the store starts the checkbox unchecked; X11 forwarding below is
        // handled the same way.
        var gateway = new SimpleBooleanProperty(st.getDontUseGateway() != null ? st.getDontUseGateway() : false);

        var port = new SimpleObjectProperty<>(st.getPort());
        var identity = new SimpleObjectProperty<>(st.getIdentity());
        var fwdX11 = new SimpleBooleanProperty(st.getForwardX11() != null ? st.getForwardX11() : false);
        var opts = new SimpleStringProperty(st.getAdditionalOptions());

        var builder = new OptionsBuilder();
        builder.sub(
                IdentityChoiceBuilder.ssh(identity, model.getSyncable(), true),
                identity);
        // The advanced option controls write into the same properties that the rebuild lambda
        // reads back.
        addAdvancedOptions(model, builder, port, custom, gateway, fwdX11, opts, null);

        // Each rebuild copies the current property values into a fresh store via the builder, and
        // the result is written to the store property.
        var prop = builder.bind(
                () -> {
                    return VirshDomainStore.builder()
                            .hypervisor(st.getHypervisor())
                            .name(st.getName())
                            .customIp(custom.getValue())
                            .port(port.getValue())
                            .identity(identity.getValue())
                            .forwardX11(fwdX11.getValue())
                            .additionalOptions(opts.getValue())
                            .dontUseGateway(gateway.get())
                            .build();
                },
                store);
        return prop.buildDialog();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:virsh_icon.svg";
    }

    @Override
    public String getId() {
        return "virshDomain";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(VirshDomainStore.class);
    }

    @Override
    protected StoreEntryBadge createStateBadge(String state) {
        // The domain's state string is turned into a badge using these three labels.
        return StoreEntryBadge.ofRunningState(state, "Running", "Shut off", "Suspended");
    }
}
