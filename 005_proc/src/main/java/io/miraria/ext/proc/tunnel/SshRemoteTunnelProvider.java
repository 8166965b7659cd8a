/*
 * Supplies the editing dialog, default value and summary text for remote SSH port forwards,
 * reusing the shared tunnel provider for launching, grouping and display. The dialog copies each
 * field of the current store into its own property and lets the user edit them. A bound supplier
 * then rebuilds a new immutable SshRemoteTunnelStore from those properties and writes it into the
 * passed store property. describeTunnel renders the store as "origin -> target" text for the
 * shared information line.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.comp.base.OptionsComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.OptionsBuilder;
import io.miraria.app.util.SimpleValidator;

import java.util.List;
import java.util.Optional;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

public class SshRemoteTunnelProvider extends SshTunnelProvider {

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var validator = new SimpleValidator();

        // The store property must already hold a SshRemoteTunnelStore; any other store type fails
        // this cast with a ClassCastException.
        var tun = (SshRemoteTunnelStore) store.getValue();
        var remoteHost = new SimpleObjectProperty<>(tun.getHost());
        var originAddress = new SimpleObjectProperty<>(tun.getOriginAddress());
        var originPort = new SimpleObjectProperty<>(tun.getOriginPort());
        var remoteAddress = new SimpleObjectProperty<>(tun.getRemoteAddress());
        var remotePort = new SimpleObjectProperty<>(tun.getRemotePort());

        // Each nonNull call registers a check on the field added just before it. The host, remote
        // port, origin address and origin port are required, but the remote source address has no
        // check and may stay null.
        OptionsComp comp = new OptionsBuilder()
                .name("remoteHost")
                .description("sshRemoteTunnel.hostDescription")
                .addComp(
                        StoreChoiceComp.other(
                                remoteHost,
                                TunnelHost.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        remoteHost)
                .nonNull(validator)
                .name("binding")
                .description("sshRemoteTunnel.bindingDescription")
                .longDescription(DocumentationLink.TUNNELS_REMOTE)
                .sub(new OptionsBuilder()
                        .name("remoteSourceAddress")
                        .addString(remoteAddress)
                        .name("remoteSourcePort")
                        .addInteger(remotePort)
                        .nonNull(validator)
                        .name("originDestinationAddress")
                        .addString(originAddress)
                        .nonNull(validator)
                        .name("originDestinationPort")
                        .addInteger(originPort)
                        .nonNull(validator))
                .bind(
                        () -> SshRemoteTunnelStore.builder()
                                .host(remoteHost.get())
                                .originAddress(originAddress.get())
                                .originPort(originPort.get())
                                .remoteAddress(remoteAddress.get())
                                .remotePort(remotePort.get())
                                .build(),
                        store)
                .buildComp();

        return new GuiDialog(comp, validator);
    }

    @Override
    public DataStore defaultStore(DataStoreCategory cat) {
        // Only the origin address gets a default. Both ports start as null, so checkComplete fails
        // until the user fills them in.
        return SshRemoteTunnelStore.builder().originAddress("localhost").build();
    }

    @Override
    public String getId() {
        // Same string as the @JsonTypeName of SshRemoteTunnelStore.
        return "sshRemoteTunnel";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(SshRemoteTunnelStore.class);
    }

    @Override
    protected String describeTunnel(SshTunnelStore tunnel) {
        var remote = (SshRemoteTunnelStore) tunnel;
        // A null or "*" origin is shown as localhost. For example, a null origin with origin port
        // 8080 gives "localhost:8080".
        var origin = Optional.ofNullable(remote.getOriginAddress())
                .map(s -> s.equals("*") ? "localhost" : s)
                .orElse("localhost") + ":" + remote.getOriginPort();
        // A null, "localhost" or "*" remote address shows only the port, so remote port 2222 gives
        // ":2222" and the full text is "localhost:8080 -> :2222". Any other address is shown as
        // its formatted host name followed by ":2222".
        var target = (remote.getRemoteAddress() != null
                        && !remote.getRemoteAddress().equals("localhost")
                        && !remote.getRemoteAddress().equals("*")
                ? DataStoreFormatter.formatHostName(remote.getRemoteAddress(), Integer.MAX_VALUE) + ":"
                : ":")
                + remote.getRemotePort();
        return origin + " -> " + target;
    }
}
