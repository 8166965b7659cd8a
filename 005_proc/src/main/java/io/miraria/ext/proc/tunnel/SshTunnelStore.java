/*
 * Base store for SSH tunnels that run through a host implementing TunnelHost. The host creates the
 * session, and subclasses turn their own settings into ssh command arguments. The nested State
 * holds the persisted autostart flag.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@ToString
@SuperBuilder
@AllArgsConstructor
@EqualsAndHashCode
public abstract class SshTunnelStore
        implements SingletonSessionStore<ProcessTunnelSession>, StatefulDataStore<SshTunnelStore.State> {

    /**
     * IPv6-style addresses get brackets so that they are not confused with the port separator. For
     * example, "fe80::1" becomes "[fe80::1]", while "[fe80::1]" and "example.org" are returned
     * unchanged.
     */
    protected static String formatAddress(String s) {
        if (s.contains(":") && !s.contains("[") && !s.contains("]")) {
            return "[" + s + "]";
        }

        return s;
    }

    private final DataStoreEntryRef<TunnelHost> host;

    @Override
    public ProcessTunnelSession newSession() {
        // The host builds the session from this store, and the result must be a
        // ProcessTunnelSession or this cast fails. The session is marked as managed before it is
        // returned.
        var r = (ProcessTunnelSession) ((TunnelHost) host.getStore()).createTunnelSession(this);
        r.setManaged(true);
        return r;
    }

    @Override
    public Class<?> getSessionClass() {
        return ProcessTunnelSession.class;
    }

    public abstract String toTunnelArguments();

    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
        // Checks the type of the host reference, then that it is non-null, then runs the
        // referenced host's own completeness check.
        Validators.isType(host, TunnelHost.class);
        Validators.nonNull(host);
        host.checkComplete();
    }

    /**
     * Immutable persisted state. Changes go through toBuilder, as the provider's autostart toggle
     * does.
     */
    @SuperBuilder(toBuilder = true)
    @Value
    @Jacksonized
    @EqualsAndHashCode(callSuper = true)
    public static class State extends DataStoreState {
        boolean autostart;
    }
}
