/*
 * Store for the WSL installation on a Windows shell host, whose children are the distributions
 * found there. listChildren opens a session on the host and records the reported WSL version in
 * the State. It then builds a fresh WslInstanceStore entry for each listed distribution, each
 * pointing back at this store's own entry as its host. The JSON type name ties serialized
 * instances to this class.
 */
package io.miraria.ext.proc.wsl;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandSupport;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@Getter
@EqualsAndHashCode
@JsonTypeName("wslCmd")
public final class WslHostStore implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<WslHostStore.State> {

    /**
     * Reference to the shell connection that runs the wsl commands; it is also the only declared
     * dependency.
     */
    private final DataStoreEntryRef<ShellStore> host;

    public WslHostStore(DataStoreEntryRef<ShellStore> host) {
        this.host = host;
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(host);
    }

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);

        // Delegates, so an incomplete host makes this store incomplete too.
        host.checkComplete();
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var parent = getHost().getStore().getOrStartSession();
        // Support is checked before any other wsl command is run on the session.
        CommandSupport.isSupported(() -> WslHelper.isWslAvailable(parent), "WSL", getSelfEntry());

        var v = WslHelper.queryVersion(parent);
        // Built through toBuilder so that other state fields carry over. It may store null if the
        // version query gave no output.
        setState(getState().toBuilder().wslVersion(v).build());

        return WslHelper.listDistributions(parent).stream().map(s -> {
            // Each distribution entry is created anew on every call, with this store's own entry
            // as both its host and the argument for its identity.
            return DataStoreEntry.createNew(WslInstanceStore.builder()
                            .host(getSelfEntry().ref())
                            .distribution(s.getName())
                            .identity(IdentityValue.ofBreakout(getSelfEntry()))
                            .build())
                    .<WslInstanceStore>ref();
        }).toList();
    }

    @Override
    public String toString() {
        return "WslCmdStore(host=" + getHost() + ")";
    }

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Getter
    @EqualsAndHashCode(callSuper = true)
    public static final class State extends DataStoreState {
        private final String wslVersion;

        @Override
        public String toString() {
            return "WslCmdStore.State(wslVersion=" + getWslVersion() + ")";
        }
    }
}
