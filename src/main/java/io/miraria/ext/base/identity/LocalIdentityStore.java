package io.miraria.ext.base.identity;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.secret.OptionalEncryptedValue;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreAccessScope;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("localIdentity")
@Builder(toBuilder = true)
@Jacksonized
@Value
public class LocalIdentityStore implements IdentityStore {

    String username;
    OptionalEncryptedValue<SecretRetrievalStrategy> password;
    OptionalEncryptedValue<SshIdentityStrategy> sshIdentity;

    @Override
    public UsernameStrategy getUsername() {
        return username != null && !username.isBlank()
                ? new UsernameStrategy.Fixed(username)
                : new UsernameStrategy.None();
    }

    @Override
    public SecretRetrievalStrategy getPassword() {
        return password != null ? password.getValue() : null;
    }

    @Override
    public SshIdentityStrategy getSshIdentity() {
        return sshIdentity != null ? sshIdentity.getValue() : null;
    }

    public DataStoreAccessScope getScope() {
        var scope = DataStoreAccessScope.encryption();
        if (password != null) {
            scope = scope.merge(password.getScope());
        }
        if (sshIdentity != null) {
            scope = scope.merge(sshIdentity.getScope());
        }
        return scope;
    }

    @Override
    public boolean isPerUser() {
        return getScope().isPerUser();
    }

    public LocalIdentityStore withUpdatedPrincipals() {
        return toBuilder()
                .password(password != null ? OptionalEncryptedValue.of(password.getValue(), password.getScope()) : null)
                .sshIdentity(
                        sshIdentity != null
                                ? OptionalEncryptedValue.of(sshIdentity.getValue(), sshIdentity.getScope())
                                : null)
                .build();
    }
}
