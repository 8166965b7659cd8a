/*
 * Base for SSH tunnel stores: holds the tunnel host entry, creates sessions through that host,
 * checks it during validation, and starts its session when the store is initialized. Subclasses
 * provide the tunnel arguments.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.StartOnInitStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@AllArgsConstructor
@ToString
@EqualsAndHashCode
public abstract class SshTunnelStore implements SingletonSessionStore<SshTunnelSession>, StartOnInitStore {

    @Getter
    private final DataStoreEntryRef<SshTunnelHostStore> host;

    /**
     * Brackets a bare address that contains a colon: "::1" becomes "[::1]", while "host" and
     * "[::1]" come back unchanged.
     */
    protected static String formatAddress(String s) {
        if (s.contains(":") && !s.contains("[") && !s.contains("]")) {
            return "[" + s + "]";
        } else {
            return s;
        }
    }

    @Override
    public SshTunnelSession newSession() {
        // The host builds the session, and the cast expects an SshTunnelSession; each session made
        // here restarts itself when it dies.
        var sess = (SshTunnelSession) getHost().getStore().createTunnelSession(this);
        sess.setRestartOnDeath(true);
        return sess;
    }

    @Override
    public Class<?> getSessionClass() {
        return SshTunnelSession.class;
    }

    public abstract String toTunnelArguments();

    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
        // Checks the host's type, then that it is non-null, then has the host entry validate
        // itself.
        Validators.isType(host, SshTunnelHostStore.class);
        Validators.nonNull(host);

        host.checkComplete();
    }

    @Override
    public void startOnInit() throws Exception {
        startSessionIfNeeded();
    }
}
