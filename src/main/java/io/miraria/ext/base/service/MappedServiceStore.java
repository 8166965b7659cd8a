/*
 * Service store for a mapped container port. It adds a display parent and the container port to
 * the base service fields, and Jackson builds it through the annotated constructor under the type
 * name mappedService.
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

@JsonTypeName("mappedService")
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class MappedServiceStore extends AbstractServiceStore {

    private final DataStoreEntryRef<DataStore> displayParent;
    /**
     * A primitive int, so a missing value becomes 0. ServiceHelper.findMappedServiceStore matches
     * on it together with displayParent.
     */
    private final int containerPort;

    @Builder
    @Jacksonized
    public MappedServiceStore(
            DataStoreEntryRef<NetworkTunnelStore> host,
            Integer remotePort,
            ServiceProtocolType serviceProtocolType,
            Boolean tunnelToLocalhost,
            DataStoreEntryRef<DataStore> displayParent,
            int containerPort) {
        super(host, remotePort, serviceProtocolType, tunnelToLocalhost);
        this.displayParent = displayParent;
        this.containerPort = containerPort;
    }
}
