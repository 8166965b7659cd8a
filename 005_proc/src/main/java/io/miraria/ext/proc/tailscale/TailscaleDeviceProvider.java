/*
 * Connects Tailscale device stores to the store hub: it decides whether an entry is listed, which
 * entry it is nested under, what its edit dialog contains, what launching it does, and its
 * one-line status text. Each method reads the entry's TailscaleDeviceStore, and some also read the
 * state of the tailnet store that the device references. The dialog edits local copies of the host
 * and identity and writes a rebuilt store back into the given property, while the tailnet and the
 * id stay fixed.
 */
package io.miraria.ext.proc.tailscale;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.HostAddressChoice;
import io.miraria.app.hub.comp.StoreCreationDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.BindingsHelper;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.OptionsBuilder;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class TailscaleDeviceProvider implements ShellStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.TAILSCALE;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper wrapper) {
        var d = ((TailscaleDeviceStore) wrapper.getEntry().getStore().asNeeded());
        var state = d.getState();
        // Online is a nullable Boolean, so null counts as offline just as false does; an offline
        // device is hidden unless its tailnet's state has showOffline set.
        if (!Boolean.TRUE.equals(state.getOnline()) && !d.getTailnet().getStore().getState().isShowOffline()) {
            return false;
        }

        return true;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // Devices are displayed nested under the tailnet entry that their store references.
        return ((TailscaleDeviceStore) store.getStore().asNeeded()).getTailnet().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var s = (TailscaleDeviceStore) store.getValue();
        // Host and identity are edited in separate properties rather than on the store itself; the
        // store property only changes through the bind below.
        var host = new SimpleObjectProperty<>(s.getHostAddress());
        var identityValue = new SimpleObjectProperty<>(s.getIdentity());
        var identity = new IdentityChoiceBuilder(
                        null, identityValue, true, true, false, false, false, "tailscaleUsername", "tailscalePassword")
                .build();
        return new OptionsBuilder()
                .nameAndDescription("tailscaleId")
                .addStaticString(s.getId())
                .nameAndDescription("tailscaleHostName")
                .sub(HostAddressChoice.builder()
                        .value(host)
                        .build()
                        .build())
                .sub(identity, identityValue)
                .nonNull()
                .bind(
                        () -> {
                            // Each rebuild copies tailnet and id from the original store s, so a
                            // device keeps its identity in the tailnet however host and identity
                            // are edited.
                            return TailscaleDeviceStore.builder()
                                    .tailnet(s.getTailnet())
                                    .id(s.getId())
                                    .hostName(host.getValue())
                                    .identity(identityValue.getValue())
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
        var s = (TailscaleDeviceStore) entry.getStore().asNeeded();
        // Without an identity there is no user to log in with, so launching opens the edit dialog
        // instead of a shell.
        if (s.getIdentity() == null) {
            return () -> {
                StoreCreationDialog.showEdit(entry);
            };
        }
        return ShellStoreProvider.super.launch(entry);
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // The text is recomputed whenever the wrapper's persistent state changes; the state is
        // cast to this store's State type.
        return BindingsHelper.map(section.getWrapper().getPersistentState(), o -> {
            var s = (TailscaleDeviceStore.State) o;
            var checked = LicenseProvider.get().checkOsName(s.getOsName());

            var osName = StoreStateFormat.formattedOsName(s.getOsName());
            // Each flag yields a label only when it is exactly TRUE; false or null passes null for
            // that part.
            var exitNode = Boolean.TRUE.equals(s.getExitNode()) ? "Exit" : null;
            var online = Boolean.TRUE.equals(s.getOnline()) ? "Online" : null;
            var ssh = Boolean.TRUE.equals(s.getSsh()) ? "SSH" : null;
            // Parts are passed in the order license check, OS, SSH, online, exit node.
            return new StoreStateFormat(checked, osName, ssh, online, exitNode).format();
        });
    }
}
