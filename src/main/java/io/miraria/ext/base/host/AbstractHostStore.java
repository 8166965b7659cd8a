/*
 * Stores a bare host address, optionally reached through a tunnel gateway, under the type name
 * abstractHost. The host is required. The gateway, when set, is checked along with the store and
 * reported as its only dependency.
 */
package io.miraria.ext.base.host;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("abstractHost")
@Builder(toBuilder = true)
@Jacksonized
@Value
public class AbstractHostStore implements DataStore, HostAddressGatewayStore {

    String host;
    DataStoreEntryRef<NetworkTunnelStore> gateway;

    @Override
    public void checkComplete() throws Throwable {
        if (host == null || host.isBlank()) {
            throw new ValidationException("Host is not set");
        }
        if (gateway != null) {
            gateway.checkComplete();
        }
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return gateway != null ? List.of(gateway) : List.of();
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getTunnelGateway() {
        return gateway;
    }

    @Override
    public HostAddress getHostAddress() {
        // The host string is wrapped anew on each call, so the result always follows the field.
        return HostAddress.of(host);
    }
}
