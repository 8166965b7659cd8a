/*
 * Store standing for the WSL installation on a host shell: checkComplete checks the host, and
 * listChildren queries that host for its version and distributions, records the version in State
 * and produces one WslDistributionStore entry per distribution. Each child points back at this
 * store's own entry as host, which is how distributions later find the Windows system.
 */
package io.miraria.ext.proc.wsl;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.CommandSupport;
import io.miraria.app.util.FixedHierarchyStore;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("wslCmd")
@Jacksonized
@Value
@SuperBuilder
public class WslCmdStore implements SelfReferentialStore, StatefulDataStore<WslCmdStore.State>, FixedHierarchyStore {

    DataStoreEntryRef<ShellStore> host;

    public WslCmdStore(DataStoreEntryRef<ShellStore> host) {
        this.host = host;
    }

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.checkComplete();
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var hostProc = host.getStore().getOrStartSession();
        // Passes the installed check to CommandSupport together with this entry before the version
        // or list is queried.
        CommandSupport.isSupported(() -> WslHelper.isInstalled(hostProc), "WSL", getSelfEntry());
        var version = WslHelper.queryVersion(hostProc);
        // The version is written into state before the list is read; a null from queryVersion is
        // stored as is.
        setState(getState().toBuilder().wslVersion(version).build());
        return WslHelper.listDistributions(hostProc).stream()
                .map(d ->
                        DataStoreEntry.createNew(
                                        WslDistributionStore.builder()
                                                .host(getSelfEntry().ref())
                                                .distribution(d.getName())
                                                .identity(IdentityValue.ofBreakout(getSelfEntry()))
                                                .build())
                                .ref())
                .toList();
    }

    @Jacksonized
    @SuperBuilder(toBuilder = true)
    @Value
    @EqualsAndHashCode(callSuper = true)
    public static class State extends DataStoreState {

        /**
         * Filled by listChildren and shown by WslCmdStoreProvider.informationString.
         */
        String wslVersion;
    }
}
