/*
 * Handles SshLocalTunnelStore entries by supplying their badge text, edit dialog and a default
 * store. The dialog mirrors the five store fields (host, origin address, origin port, remote
 * address and remote port) into properties, and the bound supplier turns them back into a new
 * store. The badge places the local origin port on the left, with an arrow pointing back from the
 * remote target.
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

/**
 * Provider for local port forwards, stored as SshLocalTunnelStore.
 */
public final class SshLocalTunnelProvider extends SshTunnelProvider {

    @Override
    protected StoreEntryInformation createStoreInformation(SshTunnelStore paramsStore) {
        var params = (SshLocalTunnelStore) paramsStore;

        // Shows the remote address only when it names a specific host; null, "localhost" and the
        // wildcard "*" all collapse to a colon plus the port. For example, address db.internal
        // with port 5432 gives the formatted name followed by ":5432", while "localhost" with port
        // 5432 gives ":5432".
        var targetHost = params.getRemoteAddress() != null
                        && !params.getRemoteAddress().equals("localhost")
                        && !params.getRemoteAddress().equals("*")
                ? DataStoreFormatter.formatHostName(params.getRemoteAddress(), Integer.MAX_VALUE) + ":"
                        + params.getRemotePort()
                : ":" + params.getRemotePort();
        // The left side is always labelled localhost, whatever the stored origin address is. So
        // origin port 8080 with remote "localhost" port 5432 reads "localhost:8080 <- :5432".
        return StoreEntryInformation.of(StoreEntryBadge.ofStaticAddress("localhost:" + params.getOriginPort() + " <- " + targetHost));
    }

    @Override
    public String getId() {
        return "sshLocalTunnel";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(SshLocalTunnelStore.class);
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        // The casts rely on the entry holding an SshLocalTunnelStore, the only class
        // getStoreClasses lists. Each property is seeded from the current store so the dialog
        // starts with its values.
        var params = store.getValue();
        var hostProperty =
                new SimpleObjectProperty<>(((SshLocalTunnelStore) params).getHost());
        var originAddressProperty = new SimpleObjectProperty<>(((SshLocalTunnelStore) params).getOriginAddress());
        var originPortProperty = new SimpleObjectProperty<>(((SshLocalTunnelStore) params).getOriginPort());
        var remoteHostProperty = new SimpleObjectProperty<>(((SshLocalTunnelStore) params).getRemoteAddress());
        var remotePortProperty = new SimpleObjectProperty<>(((SshLocalTunnelStore) params).getRemotePort());
        // Inside the sub-section, only the origin address lacks a nonNull marker, while origin
        // port, remote host and remote port are required. The sub-section's "remoteHost" row edits
        // the remote address string, not the tunnel host chosen by the picker above it.
        return new OptionsBuilder()
                .name("remoteHost")
                .description("sshLocalTunnel.hostDescription")
                .addComp(
                        StoreChoiceComp.other(
                                hostProperty,
                                SshTunnelHost.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        hostProperty)
                .nonNull()
                .name("binding")
                .description("sshLocalTunnel.bindingDescription")
                .documentationLink(DocumentationLink.TUNNELS_LOCAL)
                .sub(new OptionsBuilder()
                        .name("originAddress")
                        .addString(originAddressProperty)
                        .name("originPort")
                        .addInteger(originPortProperty)
                        .nonNull()
                        .name("remoteHost")
                        .addString(remoteHostProperty)
                        .nonNull()
                        .name("remotePort")
                        .addInteger(remotePortProperty)
                        .nonNull())
                .bind(
                        () -> {
                            // remoteHostProperty feeds remoteAddress here, matching how the badge
                            // reads the remote address. Each call builds a fresh store from the
                            // current values.
                            return SshLocalTunnelStore.builder()
                                    .host(hostProperty.get())
                                    .originAddress(originAddressProperty.get())
                                    .originPort(originPortProperty.get())
                                    .remoteAddress(remoteHostProperty.get())
                                    .remotePort(remotePortProperty.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // Only the remote address is preset. Because "localhost" is one of the values the badge
        // collapses, a new entry's target shows as a bare colon and port until it is changed. Host
        // and ports start unset.
        return SshLocalTunnelStore.builder()
                .remoteAddress("localhost")
                .build();
    }
}
