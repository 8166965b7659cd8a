/*
 * Describes SSH remote tunnel stores to the hub by turning a store into two badges, one for the
 * origin endpoint and one for the remote endpoint, and it also supplies a default store and builds
 * the creation dialog. The dialog copies the store's five fields into separate JavaFX properties
 * for editing, and the bind lambda rebuilds a store from them. Launching, grouping and the running
 * badge come from the abstract tunnel provider.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.ext.GuiDialog;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

public final class SshRemoteTunnelProvider extends SshTunnelProvider {

    @Override
    public String getId() {
        return "sshRemoteTunnel";
    }

    @Override
    protected StoreEntryInformation createStoreInformation(SshTunnelStore tunnelStore) {
        // Precondition: the store must be a remote tunnel store, otherwise the cast throws
        // ClassCastException.
        var store = (SshRemoteTunnelStore) tunnelStore;
        // A null or wildcard origin address is shown as localhost, so origin null with port 8080
        // gives localhost:8080.
        var sourceString = (store.getOriginAddress() == null || store.getOriginAddress().equals("*") ? "localhost" : store.getOriginAddress()) + ":"
                + store.getOriginPort();
        // Remote addresses that are null, localhost or the wildcard show only the port, e.g.
        // :9000; any other address goes through the host name formatter with Integer.MAX_VALUE as
        // its limit, so db1 with port 9000 gives db1:9000.
        var desString =
                store.getRemoteAddress() != null
                                && !store.getRemoteAddress().equals("localhost")
                                && !store.getRemoteAddress().equals("*")
                        ? DataStoreFormatter.formatHostName(store.getRemoteAddress(), Integer.MAX_VALUE)
                                + ":"
                                + store.getRemotePort()
                        : ":" + store.getRemotePort();
        // The origin is shown as a static address badge and the remote endpoint as a connection
        // type badge.
        return StoreEntryInformation.of(
                StoreEntryBadge.ofStaticAddress(sourceString), StoreEntryBadge.ofConnectionType(desString));
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // Only the origin address is preset, and the host, ports and remote address keep the
        // builder's defaults.
        return SshRemoteTunnelStore.builder()
                .originAddress("localhost")
                .build();
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(SshRemoteTunnelStore.class);
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> property) {
        // Precondition: the property must already hold a remote tunnel store, since its fields
        // seed the form.
        var store = (SshRemoteTunnelStore) property.getValue();

        // Each field gets its own property so the form can edit them independently before a store
        // is rebuilt.
        var host = new SimpleObjectProperty<>(store.getHost());
        var originAddress = new SimpleObjectProperty<>(store.getOriginAddress());
        var originPort = new SimpleObjectProperty<>(store.getOriginPort());
        var address = new SimpleObjectProperty<>(store.getRemoteAddress());
        var port = new SimpleObjectProperty<>(store.getRemotePort());
        // The host picker offers SSH tunnel hosts, and nonNull is chained after the host, the
        // remote port and both origin fields but not after the remote address, so that address may
        // stay empty.
        return new OptionsBuilder()
                .name("remoteHost")
                .description("sshRemoteTunnel.hostDescription")
                .addComp(
                        new StoreChoiceComp<>(
                                model.getExistingEntry(),
                                host,
                                SshTunnelHost.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory(),
                                DataStoreCreationCategory.HOST),
                        host)
                .nonNull()
                .name("binding")
                .description("sshRemoteTunnel.bindingDescription")
                .documentationLink(DocumentationLink.TUNNELS_REMOTE)
                .sub(new OptionsBuilder()
                        .name("remoteSourceAddress")
                        .addString(address)
                        .name("remoteSourcePort")
                        .addInteger(port)
                        .nonNull()
                        .name("originDestinationAddress")
                        .addString(originAddress)
                        .nonNull()
                        .name("originDestinationPort")
                        .addInteger(originPort)
                        .nonNull())
                .bind(
                        () -> {
                            // Each call builds a fresh store from the current property values
                            // instead of changing the original store.
                            return SshRemoteTunnelStore.builder()
                                    .host(host.getValue())
                                    .originAddress(originAddress.getValue())
                                    .originPort(originPort.getValue())
                                    .remoteAddress(address.get())
                                    .remotePort(port.get())
                                    .build();
                        },
                        property)
                .buildDialog();
    }
}
