/*
 * A stored identity that offers a username strategy, a password and an SSH identity. By default it
 * is not per user, and its completeness check covers only the SSH identity.
 */
package io.miraria.ext.base.identity;

import io.miraria.app.ext.DataStore;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;

public interface IdentityStore extends DataStore {

    UsernameStrategy getUsername();

    SecretRetrievalStrategy getPassword();

    SshIdentityStrategy getSshIdentity();

    default boolean isPerUser() {
        return false;
    }

    @Override
    default void checkComplete() throws Throwable {
        var ssh = getSshIdentity();
        if (ssh != null) {
            ssh.checkComplete();
        }
    }
}
