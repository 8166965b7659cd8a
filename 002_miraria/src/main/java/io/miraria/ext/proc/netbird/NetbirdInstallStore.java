/*
 * Represents a local netbird installation whose children are its CLI profiles, read through a
 * command view on the local shell. Listing children first checks that the CLI is usable, stores
 * the reported version in the persistent state, then returns the profile entries. Adding a profile
 * creates it, selects it and logs out before the children are refreshed from the CLI.
 */
package io.miraria.ext.proc.netbird;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.StatefulDataStore;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder
@EqualsAndHashCode
@ToString
@JsonTypeName("netbirdInstall")
public final class NetbirdInstallStore
        implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<NetbirdInstallStore.State> {

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var view = new NetbirdCommandView(LocalShell.getShell());
        // This support check comes before any other netbird command, so the version and profile
        // listing below are reached only after it.
        CommandSupport.isSupported(view::isSupported, "Netbird CLI", DataStorage.get().local());
        var ver = view.getVersion();
        setState(getState().toBuilder().netbirdVersion(ver).build());
        return view.listProfiles(getSelfEntry().ref());
    }

    public void addProfileAndSwitch(String name) {
        var view = new NetbirdCommandView(LocalShell.getShell());
        view.addProfile(name);
        view.selectProfile(name);
        // The logout runs after the select, so it applies to the new profile rather than the one
        // previously selected.
        view.logout();
        // Refreshing re-runs listChildren, which rebuilds the profile entries from the CLI output.
        DataStorage.get().refreshChildren(getSelfEntry());
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return List.of();
    }

    @SuperBuilder(toBuilder = true)
    @Getter
    @EqualsAndHashCode(callSuper = true)
    @ToString
    @Jacksonized
    public static final class State extends DataStoreState {

        /**
         * Formatted by getVersion, for example "netbird v0.28.0".
         */
        private final String netbirdVersion;
    }
}
