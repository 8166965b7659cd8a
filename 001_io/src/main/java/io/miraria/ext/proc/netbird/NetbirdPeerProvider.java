/*
 * Adapts the cloud SSH host provider to Netbird peers. It turns a peer's state text into the hub's
 * success or failure indicator and shows the peer's public key as its connection option under the
 * "netbirdId" label. Offline peers are hidden unless the parent profile's state enables showing
 * them.
 */
package io.miraria.ext.proc.netbird;

import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.proc.cloud.CloudHostSshProvider;

import java.util.List;

public final class NetbirdPeerProvider extends CloudHostSshProvider {

    @Override
    public String getId() {
        return "netbirdPeer";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(NetbirdPeerStore.class);
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.NETBIRD;
    }

    @Override
    protected OptionsBuilder createConnectionOptions(DataStore o) {
        var peer = (NetbirdPeerStore) o;
        // The public key is shown as fixed text, and the cast assumes only NetbirdPeerStore
        // instances reach this provider.
        return new OptionsBuilder().nameAndDescription("netbirdId").addStaticString(peer.getPublicKey());
    }

    @Override
    protected SystemStateComp.State toSystemState(String state) {
        // Only the exact text "Connected" counts as success. "Connecting" and every other value
        // map to FAILURE.
        if (state.equals("Connected")) {
            return SystemStateComp.State.SUCCESS;
        } else {
            return SystemStateComp.State.FAILURE;
        }
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:netbird_icon.svg";
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        var peerStore = (NetbirdPeerStore) w.getEntry().getStore().asNeeded();
        // A connected peer is always shown, and any other state defers to the parent profile's
        // showOffline flag. For example, a peer in state "Idle" under a profile with showOffline
        // false is hidden.
        if (!"Connected".equals(peerStore.getState().getState())) {
            // The cast relies on the parent being a NetbirdProfileStore, which
            // NetbirdPeerStore.checkComplete enforces.
            var netbirdStore = (NetbirdProfileStore) peerStore.getParent().getStore();
            if (!netbirdStore.getState().isShowOffline()) {
                return false;
            }
        }
        return true;
    }
}
