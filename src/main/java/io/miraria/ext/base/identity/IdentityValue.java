/*
 * Holds the identity a connection logs in with, either embedded in place or as a reference to a
 * stored identity entry. Jackson picks the subclass from the type property, inPlace or ref.
 * Callers reach the actual IdentityStore through unwrap. The checks, the dependencies and the
 * access scope are all derived from that store, and Ref adds checks on the reference itself.
 */
package io.miraria.ext.base.identity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ValidationException;
import io.miraria.app.secret.OptionalEncryptedValue;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreAccessScope;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(IdentityValue.InPlace.class),
    @JsonSubTypes.Type(IdentityValue.Ref.class)
})
public abstract class IdentityValue {

    // An empty local identity, with no username, password or SSH identity.
    public static IdentityValue none() {
        return new InPlace(LocalIdentityStore.builder().build());
    }

    public static IdentityValue of(String username) {
        return new InPlace(LocalIdentityStore.builder().username(username).build());
    }

    public static IdentityValue of(String username, SecretRetrievalStrategy password) {
        return of(username, password, null);
    }

    // The password and SSH identity are wrapped by OptionalEncryptedValue.ofRaw. Null arguments
    // leave those fields unset.
    public static IdentityValue of(String username, SecretRetrievalStrategy password, SshIdentityStrategy sshIdentity) {
        return new InPlace(LocalIdentityStore.builder()
                .username(username)
                .password(password != null ? OptionalEncryptedValue.ofRaw(password) : null)
                .sshIdentity(sshIdentity != null ? OptionalEncryptedValue.ofRaw(sshIdentity) : null)
                .build());
    }

    public static IdentityValue of(IdentityStore store) {
        return new InPlace(store);
    }

    // Only a category with exactly one identity entry yields a reference. Zero or several entries,
    // a null category or absent storage all give the empty identity.
    public static IdentityValue ofCategory(DataStoreCategory category) {
        var storage = DataStorage.get();
        if (category == null || storage == null) {
            return none();
        }

        var identities = storage.getStoreEntries().stream()
                .filter(e -> category.getUuid().equals(e.getCategoryUuid()) && e.getStore() instanceof IdentityStore)
                .toList();
        return identities.size() == 1 ? ofBreakout(identities.getFirst()) : none();
    }

    // Returns null, not the empty identity, when the entry holds no identity store.
    public static IdentityValue ofBreakout(DataStoreEntry entry) {
        if (entry == null || !(entry.getStore() instanceof IdentityStore)) {
            return null;
        }

        return Ref.builder().ref(entry.ref()).build();
    }

    public abstract IdentityStore unwrap();

    public boolean isInPlace() {
        return this instanceof InPlace;
    }

    public abstract IdentityValue withUpdatedPrincipals();

    public abstract List<DataStoreEntryRef<?>> getDependencies();

    public abstract boolean isPerUser();

    // Defaults to the encryption scope; both subclasses override this.
    public DataStoreAccessScope getScope() {
        return DataStoreAccessScope.encryption();
    }

    // Checks only that the store is present and that its SSH identity is complete; user and
    // password have their own checks below.
    public void checkComplete() throws ValidationException {
        var store = unwrap();
        if (store == null) {
            throw new ValidationException("Identity is not available");
        }

        var ssh = store.getSshIdentity();
        if (ssh != null) {
            ssh.checkComplete();
        }
    }

    public void checkCompleteUser() throws ValidationException {
        checkComplete();
        unwrap().getUsername().checkComplete();
    }

    // checkComplete runs first, so unwrap is known to be non-null before the password is read.
    public void checkCompletePassword() throws ValidationException {
        checkComplete();
        if (unwrap().getPassword() == null) {
            throw new ValidationException("Password is not set");
        }
        unwrap().getPassword().checkComplete();
    }

    public void checkCompleteSshIdentity() throws ValidationException {
        checkComplete();
        if (unwrap().getSshIdentity() == null) {
            throw new ValidationException("SSH identity is not set");
        }
    }

    @JsonTypeName("inPlace")
    @Value
    @EqualsAndHashCode(callSuper = false)
    public static class InPlace extends IdentityValue {

        IdentityStore identityStore;

        @JsonCreator
        public InPlace(@JsonProperty("identityStore") IdentityStore identityStore) {
            this.identityStore = identityStore;
        }

        @Override
        public IdentityStore unwrap() {
            return identityStore;
        }

        /**
         * Only local stores can refresh their principals; for any other store this value is
         * returned unchanged.
         */
        @Override
        public IdentityValue withUpdatedPrincipals() {
            if (identityStore instanceof LocalIdentityStore l) {
                return new InPlace(l.withUpdatedPrincipals());
            }
            return this;
        }

        @Override
        public DataStoreAccessScope getScope() {
            // An embedded local store decides its own scope.
            if (identityStore instanceof LocalIdentityStore l) {
                return l.getScope();
            }
            return super.getScope();
        }

        @Override
        public List<DataStoreEntryRef<?>> getDependencies() {
            return identityStore != null ? identityStore.getDependencies() : List.of();
        }

        @Override
        public boolean isPerUser() {
            return identityStore != null && identityStore.isPerUser();
        }
    }

    @JsonTypeName("ref")
    @Builder
    @Jacksonized
    @Value
    @EqualsAndHashCode(callSuper = false)
    public static class Ref extends IdentityValue {

        DataStoreEntryRef<IdentityStore> ref;

        @Override
        public IdentityStore unwrap() {
            return ref != null ? ref.getStore() : null;
        }

        /**
         * A reference points at a stored entry, so this value is returned as it is.
         */
        @Override
        public IdentityValue withUpdatedPrincipals() {
            return this;
        }

        @Override
        public List<DataStoreEntryRef<?>> getDependencies() {
            return ref != null ? List.of(ref) : List.of();
        }

        @Override
        public boolean isPerUser() {
            return unwrap() != null && unwrap().isPerUser();
        }

        @Override
        public DataStoreAccessScope getScope() {
            // A per-user referenced identity uses the user scope; otherwise the encryption default
            // applies.
            return isPerUser() ? DataStoreAccessScope.user() : super.getScope();
        }

        @Override
        public void checkComplete() throws ValidationException {
            // The reference and the type of its entry's store are checked before super unwraps the
            // store and checks its SSH identity. A missing reference or a wrong entry is therefore
            // reported here, the wrong entry by its name.
            if (ref == null) {
                throw new ValidationException("Identity is not set");
            }
            if (!(ref.get().getStore() instanceof IdentityStore)) {
                throw new ValidationException("Identity " + ref.get().getName() + " is not available");
            }
            super.checkComplete();
        }
    }
}
