/*
 * Store for the WSL installation on a shell host, whose children are generated from the
 * distributions that host reports. Listing children also refreshes the persisted WSL version in
 * State, which the provider shows as information text.
 */
package io.miraria.ext.proc.wsl;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("wslCmd")
@Value
@SuperBuilder
@AllArgsConstructor
@Jacksonized
public class WslCmdStore implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<WslCmdStore.State> {

    DataStoreEntryRef<ShellStore> host;

    @Override
    public void checkComplete() throws Throwable {
        // The null check comes first, so the type check and the host's own completeness check
        // never see a null reference.
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.checkComplete();
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var sc = host.getStore().getOrStartSession();
        // The CommandSupport check runs before any other wsl command is sent on the session.
        CommandSupport.isSupported(() -> WslHelper.isWslAvailable(sc), "WSL", getSelfEntry());
        var wslVersion = WslHelper.queryVersion(sc);
        // State is updated before the listing, so the version is stored even if listing later
        // throws; toBuilder keeps the other state fields.
        setState(getState().toBuilder().wslVersion(wslVersion).build());
        // Each distribution becomes a new WslInstanceStore entry that points back to this store as
        // its host and uses a breakout identity from this entry.
        var res = WslHelper.listDistributions(sc).stream()
                .map(e -> (DataStoreEntryRef<? extends FixedChildStore>)
                        DataStoreEntry.createNew(WslInstanceStore.builder()
                                        .host(getSelfEntry().ref())
                                        .distribution(e.getName())
                                        .identity(IdentityValue.ofBreakout(getSelfEntry()))
                                        .build())
                                .ref())
                .toList();
        return res;
    }

    @SuperBuilder(toBuilder = true)
    @Value
    @EqualsAndHashCode(callSuper = true)
    @Jacksonized
    public static class State extends DataStoreState {

        String wslVersion;
    }
}
