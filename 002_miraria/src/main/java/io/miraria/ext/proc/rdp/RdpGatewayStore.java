/*
 * Describes an RDP gateway, reached either through a linked host entry or a typed host name, with
 * an optional identity and a reusePassword flag. toRdpConfig turns it into gateway settings for an
 * RDP connection, resolving the host at that moment.
 */
package io.miraria.ext.proc.rdp;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.store.EncryptionStore;
import io.miraria.app.store.HostAddressStore;
import io.miraria.app.util.RdpConfig;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.LinkedHashMap;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("rdpGateway")
@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode
@ToString(callSuper = true)
public final class RdpGatewayStore implements DataStore, EncryptionStore {

    /**
     * When set, this linked host is used in place of the typed host.
     */
    private final DataStoreEntryRef<HostAddressStore> associatedHost;
    private final String host;
    private final IdentityValue identity;
    private final Boolean reusePassword;

    @Override
    public DataStore withUpdatedPrincipals() {
        // Rebuilds the store with the identity's updated principals. A null identity stays null.
        return toBuilder().identity(identity != null ? identity.withUpdatedPrincipals() : null).build();
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        // Only a linked host counts as a dependency. A typed host adds none.
        return associatedHost != null ? List.of(associatedHost) : List.of();
    }

    /**
     * Refreshes the linked host's address first, which can throw, so the value returned is
     * current.
     */
    public String getEffectiveHost() throws Exception {
        if (associatedHost != null) {
            associatedHost.getStore().refreshHostAddressOrThrow();
            return associatedHost.getStore().getHostAddress().get();
        }

        return host;
    }

    public RdpConfig toRdpConfig() throws Exception {
        var config = new LinkedHashMap<String, RdpConfig.TypedValue>();
        // The credential source value depends only on whether an identity is set. LinkedHashMap
        // keeps the keys in insertion order.
        config.put("gatewaycredentialssource", new RdpConfig.TypedValue("i", identity != null ? "0" : "4"));
        // Resolving the host here means building the config can fail if the linked host's address
        // cannot be refreshed.
        config.put("gatewayhostname", new RdpConfig.TypedValue("s", getEffectiveHost()));
        config.put("gatewayprofileusagemethod", new RdpConfig.TypedValue("i", "1"));
        config.put("gatewayusagemethod", new RdpConfig.TypedValue("i", "1")); // use always
        return new RdpConfig(config);
    }

    @Override
    public void checkComplete() throws ValidationException {
        // Needs either a typed host or a linked HostAddressStore. A set identity must be complete
        // with both user and password. reusePassword must be set even when there is no identity.
        if (associatedHost == null) {
            Validators.nonNull(host);
        } else {
            Validators.isType(associatedHost, HostAddressStore.class);
        }
        if (identity != null) {
            identity.checkComplete();
            identity.checkCompleteUser();
            identity.checkCompletePassword();
        }
        Validators.nonNull(reusePassword);
    }
}
