/*
 * Connects the tailnet device store to the hub UI. It decides whether a device entry is listed,
 * based on its online flag or the tailnet's show-offline option, and nests it under its tailnet
 * entry. Its edit dialog rebuilds the store from the edited host address and identity while
 * keeping the tailnet and id. Launching falls back to the edit dialog when no identity is set yet.
 * The entry's status text comes from the SSH, online and exit-node flags.
 */
package io.miraria.ext.proc.tailscale;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreCreationDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.base.host.HostAddressChoice;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class TailscaleStoreProvider implements ShellStoreProvider {

    @Override
    public boolean showIncompleteInfo() {
        return true;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.TAILSCALE;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        // asNeeded plus the cast assumes that every entry handled by this provider holds a
        // TailscaleDeviceStore.
        var store = (TailscaleDeviceStore) w.getEntry().getStore().asNeeded();
        var state = (TailscaleDeviceStore.State) store.getState();
        // A null online flag counts as offline, so an unreported device is only listed when the
        // tailnet has show-offline enabled.
        return Boolean.TRUE.equals(state.getOnline())
                || store.getTailnet().getStore().getState().isShowOffline();
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        var store = (TailscaleDeviceStore) entry.getStore().asNeeded();
        // Returns the tailnet's entry, so devices appear under their tailnet.
        return store.getTailnet().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var s = (TailscaleDeviceStore) store.getValue();

        var hostAddress = new SimpleObjectProperty<>(s.getHostAddress());
        var identity = new SimpleObjectProperty<>(s.getIdentity());
        var identityChoice = new IdentityChoiceBuilder(identity, true, true, false, false, false, "tailscaleUsername", "tailscalePassword").build();

        // The id is shown read-only, and only the host address and identity are editable.
        return new OptionsBuilder()
                .nameAndDescription("tailscaleId")
                .addStaticString(s.getId())
                .nameAndDescription("tailscaleHostName")
                .sub(HostAddressChoice.builder().value(hostAddress).build().build())
                .sub(identityChoice, identity)
                .nonNull()
                .bind(
                        () -> {
                            // Tailnet and id are copied from the original store, so edits can
                            // never move a device to another tailnet or change its fixed id.
                            return TailscaleDeviceStore.builder()
                                    .tailnet(s.getTailnet())
                                    .id(s.getId())
                                    .hostName(hostAddress.getValue())
                                    .identity(identity.getValue())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:tailscale_icon.svg";
    }

    @Override
    public String getId() {
        return "tailscaleDevice";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(TailscaleDeviceStore.class);
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        var store = (TailscaleDeviceStore) entry.getStore().asNeeded();
        // Without an identity there is no username for the SSH command, so launching opens the
        // edit dialog instead of connecting.
        if (store.getIdentity() == null) {
            return () -> {
                StoreCreationDialog.showEdit(entry);
            };
        }

        return ShellStoreProvider.super.launch(entry);
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return StoreStateFormat.shellStore(section, s -> {
            var state = (TailscaleDeviceStore.State) s;
            var exit = Boolean.TRUE.equals(state.getExitNode());
            var online = Boolean.TRUE.equals(state.getOnline());
            var ssh = Boolean.TRUE.equals(state.getSsh());
            // Flags that are false or null become null slots. For example, an online device with
            // SSH that is not an exit node gives {"SSH", "Online", null}.
            var units = new String[] {ssh ? "SSH" : null, online ? "Online" : null, exit ? "Exit" : null};
            return units;
        }, null);
    }
}
