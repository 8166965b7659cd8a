/*
 * Provides the endpoint label, edit dialog, id and default store for RemoteTunnelStore entries.
 * Unlike the dynamic and local providers, it extends TunnelStoreProvider and returns a plain
 * string from getEndpointLabel instead of building a badge. The dialog presents the store as
 * remote source and origin destination fields, and the bind supplier maps them back: remote source
 * to remoteAddress and remotePort, origin destination to originAddress and originPort.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

public final class SshRemoteTunnelProvider extends TunnelStoreProvider {

    @Override
    protected String getEndpointLabel(TunnelParams paramsStore) {
        var params = (RemoteTunnelStore) paramsStore;
        // A null or "*" origin address is shown as "localhost", so origin "*" with port 3000
        // becomes "localhost:3000". Any other origin address is shown as stored, without the host
        // name formatter.
        var localhost = (params.getOriginAddress() != null && !params.getOriginAddress().equals("*") ? params.getOriginAddress() : "localhost") + ":" + params.getOriginPort();
        // Follows the same rule as the local provider: null, "localhost" and "*" reduce to a colon
        // plus the port. Any other address is passed through formatHostName with Integer.MAX_VALUE
        // as the second argument before ":" and the port are added.
        var targetHost = params.getRemoteAddress() != null && !params.getRemoteAddress().equals("localhost") && !params.getRemoteAddress().equals("*") ? DataStoreFormatter.
                formatHostName(params.getRemoteAddress(), Integer.MAX_VALUE) + ":" + params.getRemotePort()
                : ":" + params.getRemotePort();
        // The arrow points from origin to remote. For example, origin "*" port 3000 and remote
        // "localhost" port 8080 give "localhost:3000 -> :8080".
        return localhost + " -> " + targetHost;
    }

    @Override
    public String getId() {
        return "sshRemoteTunnel";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(RemoteTunnelStore.class);
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var params = store.getValue();
        // The stored host reference is cast to a TunnelCapableStore reference so it matches the
        // picker's type. The picker here accepts any TunnelCapableStore, unlike the SshTunnelHost
        // restriction used by the dynamic and local providers.
        var hostProperty = new SimpleObjectProperty<>((DataStoreEntryRef<TunnelCapableStore>) ((RemoteTunnelStore) params).getHost());
        var originDestinationAddressProperty = new SimpleObjectProperty<>(((RemoteTunnelStore) params).getOriginAddress());
        var originDestinationPortProperty = new SimpleObjectProperty<>(((RemoteTunnelStore) params).getOriginPort());
        var remoteSourceAddressProperty = new SimpleObjectProperty<>(((RemoteTunnelStore) params).getRemoteAddress());
        var remoteSourcePortProperty = new SimpleObjectProperty<>(((RemoteTunnelStore) params).getRemotePort());
        // Only the remote source address lacks a nonNull marker. Remote source port, origin
        // destination address and origin destination port are all required before the dialog
        // accepts the values.
        return new OptionsBuilder()
                .name("remoteHost")
                .description("sshRemoteTunnel.hostDescription")
                .addComp(StoreChoiceComp.other(
                        hostProperty,
                        TunnelCapableStore.class,
                        null,
                        StoreViewState.get().getAllConnectionsCategory()), hostProperty)
                .nonNull()
                .name("binding")
                .description("sshRemoteTunnel.bindingDescription")
                .documentationLink(DocumentationLink.TUNNELS_REMOTE)
                .sub(new OptionsBuilder()
                        .name("remoteSourceAddress")
                        .addString(remoteSourceAddressProperty)
                        .name("remoteSourcePort")
                        .addInteger(remoteSourcePortProperty)
                        .nonNull()
                        .name("originDestinationAddress")
                        .addString(originDestinationAddressProperty)
                        .nonNull()
                        .name("originDestinationPort")
                        .addInteger(originDestinationPortProperty)
                        .nonNull())
                .bind(() -> {
                    // The origin destination properties fill the origin fields and the remote
                    // source properties fill the remote fields, mirroring how getEndpointLabel
                    // reads them back.
                    return RemoteTunnelStore.builder()
                            .host(hostProperty.get())
                            .originAddress(originDestinationAddressProperty.get())
                            .originPort(originDestinationPortProperty.get())
                            .remoteAddress(remoteSourceAddressProperty.get())
                            .remotePort(remoteSourcePortProperty.get())
                            .build();
                }, store)
                .buildDialog();
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // New entries preset only the origin address to "localhost", which getEndpointLabel shows
        // unchanged. Host and both ports start unset until chosen in the dialog.
        return RemoteTunnelStore.builder().originAddress("localhost").build();
    }
}
