/*
 * Provides the catalog entry for peers of a mesh-network profile. It decides which peers are
 * listed, supplies the icon, help link and store class, and shows the peer's public key as the
 * connection detail. It also turns the peer's status text into a success or failure indicator,
 * where only the exact text "Connected" counts as success.
 */
package io.miraria.ext.proc.netbird;

import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.proc.cloud.CloudSshHostProvider;

import java.util.List;

public final class NetbirdPeerProvider extends CloudSshHostProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.NETBIRD;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        // A peer is shown when it is connected, or when its profile's state has the show-offline
        // flag set. The cast expects every wrapped entry here to hold a peer store.
        var store = (NetbirdPeerStore) w.getEntry().getStore().asNeeded();
        return "Connected".equals(store.getState().getState())
                || store.getProfile().<NetbirdProfileStore>getStore().getState().isShowOffline();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:netbird_icon.svg";
    }

    @Override
    public String getId() {
        return "netbirdPeer";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(NetbirdPeerStore.class);
    }

    @Override
    protected OptionsBuilder buildConnectionOptions(DataStore store) {
        var s = (NetbirdPeerStore) store;
        return new OptionsBuilder()
                .nameAndDescription("tailscaleId")
                .addStaticString(s.getPublicKey());
    }

    @Override
    protected SystemStateComp.State mapState(String state) {
        if (state.equals("Connected")) {
            return SystemStateComp.State.SUCCESS;
        } else {
            return SystemStateComp.State.FAILURE;
        }
    }
}
