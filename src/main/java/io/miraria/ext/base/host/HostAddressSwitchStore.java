/*
 * A host address store that can offer a copy pointing at another address, or none.
 */
package io.miraria.ext.base.host;

import io.miraria.app.store.HostAddressStore;

import java.util.Optional;

public interface HostAddressSwitchStore extends HostAddressStore {

    Optional<HostAddressSwitchStore> withAddress(String address);
}
