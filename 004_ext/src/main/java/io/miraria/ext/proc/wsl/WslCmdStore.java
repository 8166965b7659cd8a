/*
 * Represents a WSL installation reached through a host shell store, serialized under the type name
 * wslCmd, whose children are the distributions found on that host. Listing children gets the host
 * session and checks WSL support against this entry. It then stores the reported WSL version in
 * the state. Finally it builds one distribution store per listed distribution, each pointing back
 * at this entry as its host and using a breakout identity of it.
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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@Getter
@JsonTypeName("wslCmd")
@EqualsAndHashCode
@ToString
public final class WslCmdStore implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<WslCmdStore.State> {

    private final DataStoreEntryRef<ShellStore> host;

    public WslCmdStore(DataStoreEntryRef<ShellStore> host) {
        this.host = host;
    }

    @EqualsAndHashCode(callSuper = true)
    @ToString
    @Getter
    @Jacksonized
    @SuperBuilder(toBuilder = true)
    public static final class State extends DataStoreState {
        /**
         * Holds the text from WslHelper.queryVersion, which is null when that output could not be
         * read.
         */
        private final String wslVersion;
    }

    @Override
    public void checkComplete() throws Throwable {
        // The host must be non-null and a shell store before its own completeness check is
        // delegated to, since that check is called on the reference itself.
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.checkComplete();
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var control = getHost().getStore().getOrStartSession();
        CommandSupport.isSupported(() -> WslHelper.isWslAvailable(control), "WSL", getSelfEntry());
        var version = WslHelper.queryVersion(control);
        // The state is replaced through its builder, so other state fields are kept while only the
        // version changes.
        setState(getState().toBuilder().wslVersion(version).build());
        return WslHelper.listDistributions(control).stream()
                .map(e -> WslDistributionStore.builder()
                        .host(getSelfEntry().ref())
                        .distribution(e.getName())
                        .identity(IdentityValue.ofBreakout(getSelfEntry()))
                        .build())
                .map(dataStore -> DataStoreEntry.createNew(dataStore).ref())
                .toList();
    }
}
