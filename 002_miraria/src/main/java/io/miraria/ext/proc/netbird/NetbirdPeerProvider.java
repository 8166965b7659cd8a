/*
 * Describes NetBird peers as cloud SSH hosts under the id netbirdPeer. Each peer is listed by its
 * public key in the store options. Peers that are not connected are hidden depending on a setting
 * in the parent profile's state. A running-state badge and an address badge are added to the
 * information inherited from the superclass.
 */
package io.miraria.ext.proc.netbird;

import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.SystemState;
import io.miraria.app.ext.DataStore;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.proc.cloud.CloudHostSshStoreState;
import io.miraria.ext.proc.cloud.CloudSshHostProvider;

import java.util.List;

public final class NetbirdPeerProvider extends CloudSshHostProvider {

    @Override
    public String getId() {
        return "netbirdPeer";
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.NETBIRD;
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(NetbirdPeerStore.class);
    }

    @Override
    protected OptionsBuilder buildStoreOptions(DataStore store) {
        var n = (NetbirdPeerStore) store;
        return new OptionsBuilder().nameAndDescription("netbirdId").addStaticString(n.getPublicKey());
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper e) {
        var s = (NetbirdPeerStore) e.getEntry().getStore().asNeeded();
        // Peers that are not connected are only shown if the profile is set to show offline peers
        if (!"Connected".equals(s.getState().getState()) && !s.getParent().getStore().getState().isShowOffline() ) {
            return false;
        }

        // A peer whose state is exactly Connected is always shown. The comparison is case
        // sensitive, so any other spelling counts as not connected.
        return true;
    }

    @Override
    public StoreEntryInformation buildAdditionalInformation(StoreSection sec, SystemState s) {
        var sup = super.buildAdditionalInformation(sec, s);
        // The system state is cast to the cloud host state, which carries both the peer status
        // string and the address.
        var st = ((CloudHostSshStoreState) s);
        // A peer that is still Connecting is labelled Idle, the same as an idle peer. Any other
        // status, such as Connected, is passed to the badge unchanged.
        var status = "Connecting".equals(st.getState()) ? "Idle" : st.getState();
        return sup.append(StoreEntryInformation.of(
                StoreEntryBadge.ofRunningState(status, "Connected", "Idle"),
                StoreEntryBadge.ofDynamicAddress(st.getAddress())));
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:netbird_icon.svg";
    }
}
