/*
 * Service store with no fields of its own, created through a builder-annotated constructor that
 * Jackson also uses under the type name customService. All behaviour comes from
 * AbstractServiceStore.
 */
package io.miraria.ext.base.service;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.storage.DataStoreEntryRef;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("customService")
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class CustomServiceStore extends AbstractServiceStore {

    @Builder
    @Jacksonized
    public CustomServiceStore(
            DataStoreEntryRef<NetworkTunnelStore> host,
            Integer remotePort,
            ServiceProtocolType serviceProtocolType,
            Boolean tunnelToLocalhost) {
        super(host, remotePort, serviceProtocolType, tunnelToLocalhost);
    }
}
