package io.miraria.ext.base.host;

import io.miraria.app.store.HostAddressStore;
import io.miraria.ext.base.identity.IdentityValue;

public interface HostAddressIdentityStore extends HostAddressStore {

    /**
     * The identity that the host is logged in with, or null where it has none of its own.
     */
    default IdentityValue getIdentity() {
        return null;
    }
}
