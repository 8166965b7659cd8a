/*
 * Defines the "wakeOnLan" store type and how the application shows, searches, creates and launches
 * it. Launching an entry runs its WakeOnLanStore's wake method, and the entry is displayed under
 * the target host it refers to. The creation dialog keeps four JavaFX properties (host, gateway,
 * MAC, broadcast address) and rebuilds a fresh store into the given store property from them. A
 * listener on the host property picks a gateway automatically whenever the host changes.
 */
package io.miraria.ext.proc.wol;

import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.ShellStore;
import io.miraria.core.FailableRunnable;
import io.miraria.app.ext.GuiDialog;
import io.miraria.ext.base.host.HostAddressGatewayStore;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class WakeOnLanProvider implements DataStoreProvider {

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        // The runnable does the work only when it is invoked, not when launch returns. The cast
        // holds because WakeOnLanStore is the only class this provider registers.
        return () -> {
            var store = (WakeOnLanStore) entry.getStore();
            store.wake();
        };
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        // Using the target host as display parent nests the entry under the machine that gets
        // woken.
        WakeOnLanStore s = (WakeOnLanStore) store.getStore();
        return s.getHost();
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.TUNNEL;
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.NETWORK;
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var s = (WakeOnLanStore) store;
        // Only the MAC address is offered for search; host, gateway and broadcast address are not.
        return List.of(s.getMacAddress());
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        WakeOnLanStore s = (WakeOnLanStore) store.getValue();
        // The stored host reference is retyped with asNeeded so the host chooser can use it; a
        // new, empty store leaves it null.
        var hostProp = new SimpleObjectProperty<DataStoreEntryRef<HostAddressGatewayStore>>(
                s.getHost() != null ? s.getHost().asNeeded() : null);
        var gatewayProp = new SimpleObjectProperty<DataStoreEntryRef<ShellStore>>(s.getGateway());
        var broadcastProp = new SimpleStringProperty(s.getBroadcastAddress());
        var macProp = new SimpleStringProperty(s.getMacAddress());
        // The listener fires only on a change, so the gateway loaded from an existing store is
        // kept until the user picks another host. Choosing a host replaces any manual gateway
        // choice; clearing the host clears the gateway too.
        hostProp.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                DataStoreEntryRef<?> gatewayStore;
                DataStore r = newValue.getStore();
                // A host with its own tunnel gateway sends the packet through that gateway; any
                // other host falls back to the local machine.
                if (r instanceof HostAddressGatewayStore has && has.getTunnelGateway() != null) {
                    gatewayStore = has.getTunnelGateway().asNeeded();
                } else {
                    gatewayStore = DataStorage.get().local().ref();
                }
                gatewayProp.set((DataStoreEntryRef<ShellStore>) gatewayStore);
            } else {
                gatewayProp.set(null);
            }
        });

        // Each nameAndDescription key labels the component added right after it, and each nonNull
        // call marks that field as required.
        return new OptionsBuilder()
                .nameAndDescription("wakeOnLanHost")
                .addComp(
                        new StoreChoiceComp<>(
                                model.getExistingEntry(),
                                hostProp,
                                HostAddressGatewayStore.class,
                                (r) -> true,
                                StoreViewState.get().getAllConnectionsCategory(),
                                DataStoreCreationCategory.HOST),
                        hostProp)
                .nonNull()
                .nameAndDescription("wakeOnLanAddress")
                .addComp(new WakeOnLanMacComp(hostProp, macProp), macProp)
                .nonNull()
                .nameAndDescription("wakeOnLanGateway")
                .addComp(
                        new StoreChoiceComp<>(
                                model.getExistingEntry(),
                                gatewayProp,
                                ShellStore.class,
                                (r) -> true,
                                StoreViewState.get().getAllConnectionsCategory(),
                                DataStoreCreationCategory.HOST),
                        gatewayProp)
                .nonNull()
                .nameAndDescription("wakeOnLanBroadcastAddress")
                .addComp(new WakeOnLanBroadcastComp(gatewayProp, broadcastProp), broadcastProp)
                .nonNull()
                .disable(gatewayProp.isNull())
                .bind(
                        () -> {
                            // The supplier runs again on each bound change and builds a new
                            // immutable store each time. Dashes become colons, so
                            // "AA-BB-CC-DD-EE-FF" is saved as "AA:BB:CC:DD:EE:FF", the colon form
                            // that the store's packet code splits on.
                            return WakeOnLanStore.builder()
                                    .host(hostProp.get())
                                    .gateway(gatewayProp.get())
                                    .macAddress(macProp.get() != null ? macProp.get().replace("-", ":") : null)
                                    .broadcastAddress(broadcastProp.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // Every field of the default store is null, so checkComplete rejects it until the dialog
        // fills them in.
        return WakeOnLanStore.builder().build();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:switchPort_icon.svg";
    }

    @Override
    public String getId() {
        return "wakeOnLan";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(WakeOnLanStore.class);
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        var store = (WakeOnLanStore) section.getEntry().getStore();
        // Each badge copies only the raw value, without its "MAC " or "Broadcast " label.
        return StoreEntryInformation.of(
                StoreEntryBadge.ofConnectionType("MAC " + store.getMacAddress()).withCopyAction(store.getMacAddress()),
                StoreEntryBadge.ofConnectionType("Broadcast " + store.getBroadcastAddress())
                        .withCopyAction(store.getBroadcastAddress()));
    }
}
