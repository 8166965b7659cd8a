/*
 * The base class for SSH tunnel stores that reference a tunnel host entry, depend on it, validate
 * it and open their session through it. Sessions are created by the host, set to restart on death,
 * and started when the store is initialised.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.store.StartOnInitStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.util.Validators;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public abstract class SshTunnelStore implements SingletonSessionStore<SshTunnelSession>, StartOnInitStore {

    private final DataStoreEntryRef<SshTunnelHost> host;

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(host);
    }

    // Wraps bare IPv6 addresses in brackets
    protected static String formatAddress(String address) {
        // Precondition: address is non-null. For example, ::1 becomes [::1], [::1] stays as it is,
        // and a host name without a colon is returned unchanged.
        if (address.contains(":") && !address.contains("[") && !address.contains("]")) {
            return "[" + address + "]";
        }

        return address;
    }

    @Override
    public SshTunnelSession newSession() {
        // The host's session is cast, so a host must return an SshTunnelSession for tunnel stores.
        var session = (SshTunnelSession) getHost().getStore().createTunnelSession(this);
        session.setRestartOnDeath(true);
        return session;
    }

    @Override
    public Class<?> getSessionClass() {
        return SshTunnelSession.class;
    }

    public abstract String toTunnelArguments();

    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
        // Validation checks the host's type, then that the host is set, then the host's own
        // completeness.
        Validators.isType(host, SshTunnelHost.class);
        Validators.nonNull(host);
        host.checkComplete();
    }

    @Override
    public void startOnInit() throws Exception {
        startSessionIfNeeded();
    }
}
