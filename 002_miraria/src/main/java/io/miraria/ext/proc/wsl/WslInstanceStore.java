/*
 * Describes one WSL distribution on a Windows host as a shell store. It holds a reference to its
 * WslHostStore entry, the distribution name and an optional identity. WslShellFunction opens
 * sub-shells from it, and createCommand supplies the wsl launch line. Its fixed id and merge let a
 * rescan match it with an existing child of the host and combine the two.
 */
package io.miraria.ext.proc.wsl;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.store.EncryptionStore;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import lombok.Value;
import lombok.experimental.PackagePrivate;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder(toBuilder = true)
@Value
@JsonTypeName("wsl")
public final class WslInstanceStore
        implements EncryptionStore, FixedChildStore, NameableStore, ShellStore, StatefulDataStore<ShellStoreState> {

    DataStoreEntryRef<WslHostStore> host;
    String distribution;

    @PackagePrivate
    IdentityValue identity;

    @Override
    public DataStore withUpdatedPrincipals() {
        // Rebuilds the store with only the identity refreshed; a missing identity stays null.
        return toBuilder()
                .identity(identity != null ? identity.withUpdatedPrincipals() : null)
                .build();
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        // The host entry is always a dependency; identity dependencies are added only when an
        // identity is set.
        return DataStoreDependencies.of(host, identity != null ? identity.getDependencies() : null);
    }

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }

    @Override
    public OptionalInt getFixedId() {
        // Derived from the distribution name alone, so two instances with the same name get the
        // same id.
        return OptionalInt.of(Objects.hash(distribution));
    }

    @Override
    public FixedChildStore merge(FixedChildStore store) {
        var other = (WslInstanceStore) store;
        // Keeps this store's host and distribution; the other store's identity is used only when
        // this one has none.
        return toBuilder().identity(identity != null ? identity : other.identity).build();
    }

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(host);
        Validators.isType(host, WslHostStore.class);
        host.checkComplete();

        Validators.nonNull(distribution);

        if (identity != null) {
            identity.checkComplete();
        }
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new WslShellFunction(this);
    }

    /**
     * Adds -u with the username only when the identity has a user, then --distribution; user user1
     * and distribution distro1 give wsl -u user1 --distribution distro1.
     */
    public CommandBuilder createCommand() throws Exception {
        var builder = CommandBuilder.of().add("wsl");
        if (identity != null) {
            if (identity.unwrap().getUsername().hasUser()) {
                builder.add("-u").add(identity.unwrap().getUsername().retrieveUsername());
            }
        }
        if (distribution != null) {
            builder.add("--distribution").add(distribution);
        }
        return builder;
    }

    @Override
    public String getName() {
        return distribution;
    }
}
