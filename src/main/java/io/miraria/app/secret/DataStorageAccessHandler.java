/*
 * Declares the access control of the vault. getInstance takes the handler from the current auth
 * module provider. The other methods report the principals that exist, which of them are unlocked,
 * and the principal that everything is encrypted for.
 */
package io.miraria.app.secret;

import io.miraria.app.ext.AuthModuleProvider;
import io.miraria.app.prefs.DataStorageAccessType;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Who may open the vault: its principals (the vault itself, a vault user or roles) and which of them are unlocked.
 */
public interface DataStorageAccessHandler {

    static DataStorageAccessHandler getInstance() {
        return AuthModuleProvider.get().getStorageAccessHandler();
    }

    boolean init() throws IOException;

    void save();

    void login();

    boolean isAccessRestricted();

    boolean isAccessSubRestricted();

    boolean isAccessible();

    EncryptionPrincipal getFallbackPrincipal();

    DataStorageAccessType getType();

    Optional<EncryptionPrincipal> getEncryptionPrincipal(UUID uuid);

    Optional<EncryptionPrincipal> getEncryptionPrincipal(String name);

    Set<EncryptionPrincipal> getCurrentEncryptionPrincipals();

    Set<EncryptionPrincipal> getAllEncryptionPrincipals();

    EncryptionPrincipal getEncryptAllPrincipal();

    default Set<EncryptionPrincipal> treeSet(EncryptionPrincipal... principals) {
        return treeSet(Arrays.asList(principals));
    }

    default Set<EncryptionPrincipal> treeSet(Collection<EncryptionPrincipal> principals) {
        // The set is ordered and deduplicated by UUID alone, so when two principals share a UUID
        // the one added later is dropped. A principal with a null UUID makes the comparison throw.
        var set = new TreeSet<EncryptionPrincipal>(Comparator.comparing(EncryptionPrincipal::getUuid));
        set.addAll(principals);
        return set;
    }
}
