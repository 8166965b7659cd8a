/*
 * Supplies the badge text, edit dialog, default values, id and icon for DynamicTunnelStore
 * entries. The dialog copies the store's host, address and port into separate properties, and the
 * bound supplier builds a new store from those properties whenever the dialog writes back to the
 * store property. createStoreInformation derives the badge from the same address, host and port
 * values.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

public final class SshDynamicTunnelProvider extends SshTunnelProvider {

    @Override
    protected StoreEntryInformation createStoreInformation(SshTunnelStore paramsStore) {
        var params = (DynamicTunnelStore) paramsStore;

        var localhost = params.getAddress() != null && !params.getAddress().equals("localhost")
                ? params.getAddress()
                : DataStoreFormatter.formatHostName(params.getHost().getStore().getTunnelHostName(), Integer.MAX_VALUE);
        // A null host name becomes an empty string, so the badge then reads only a colon and the
        // port, such as ":1080".
        return StoreEntryInformation.of(StoreEntryBadge.ofStaticAddress((localhost != null ? localhost : "") + ":" + params.getPort()));
    }

    @Override
    public String getId() {
        return "sshDynamicTunnel";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(DynamicTunnelStore.class);
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        // Each field gets its own property seeded from the current store, so edits stay in the
        // dialog until the bind supplier assembles a store. The casts rely on the entry holding a
        // DynamicTunnelStore, the only class getStoreClasses lists.
        var params = store.getValue();
        var hostProperty = new SimpleObjectProperty<>(((DynamicTunnelStore) params).getHost());
        var addressProperty = new SimpleObjectProperty<>(((DynamicTunnelStore) params).getAddress());
        var portProperty = new SimpleObjectProperty<>(((DynamicTunnelStore) params).getPort());
        // The host picker offers only SshTunnelHost stores from the all-connections category and
        // is marked non-null. The address and port share one sub-section with no nonNull marker,
        // so either may be left empty.
        return new OptionsBuilder()
                .name("remoteHost")
                .description("sshDynamicTunnel.hostDescription")
                .addComp(
                        StoreChoiceComp.other(
                                hostProperty,
                                SshTunnelHost.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        hostProperty)
                .nonNull()
                .name("binding")
                .description("sshDynamicTunnel.bindingDescription")
                .documentationLink(DocumentationLink.TUNNELS_DYNAMIC)
                .sub(new OptionsBuilder()
                        .name("address")
                        .addString(addressProperty)
                        .name("port")
                        .addInteger(portProperty))
                .bind(
                        () -> {
                            // Each call produces a new store from the current property values
                            // rather than changing the old one.
                            return DynamicTunnelStore.builder()
                                    .host(hostProperty.get())
                                    .address(addressProperty.get())
                                    .port(portProperty.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // New entries start with port 1080 and no host or address, so the host has to be picked in
        // the dialog before it passes the non-null check.
        return DynamicTunnelStore.builder().port(1080).build();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:sshDynamicTunnel_icon.svg";
    }
}
