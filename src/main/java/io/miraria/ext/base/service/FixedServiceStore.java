/*
 * Service store that adds a display parent reference to the fields of AbstractServiceStore.
 * Instances are built through the annotated constructor, which Jackson also uses under the type
 * name fixedService.
 */
package io.miraria.ext.base.service;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.storage.DataStoreEntryRef;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("fixedService")
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class FixedServiceStore extends AbstractServiceStore {

    /**
     * Kept separate from host, so the entry it is shown under can differ from the entry that
     * tunnels to it. Equality and hashing include it.
     */
    private final DataStoreEntryRef<DataStore> displayParent;

    @Builder
    @Jacksonized
    public FixedServiceStore(
            DataStoreEntryRef<NetworkTunnelStore> host,
            Integer remotePort,
            ServiceProtocolType serviceProtocolType,
            Boolean tunnelToLocalhost,
            DataStoreEntryRef<DataStore> displayParent) {
        super(host, remotePort, serviceProtocolType, tunnelToLocalhost);
        this.displayParent = displayParent;
    }
}
