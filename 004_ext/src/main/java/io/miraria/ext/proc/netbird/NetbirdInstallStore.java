/*
 * Represents a local netbird installation whose child entries are its profiles. Listing children
 * runs a command view on the local shell, which checks the CLI, records the version in state and
 * loads the profiles. Adding a profile creates it, switches to it and logs out, then refreshes the
 * children so the new profile is listed.
 */
package io.miraria.ext.proc.netbird;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@EqualsAndHashCode
@ToString
@Jacksonized
@JsonTypeName("netbirdInstall")
public final class NetbirdInstallStore
        implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<NetbirdInstallStore.State> {

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        // Each call builds a new view on the local shell, so no command state is carried between
        // listings.
        var view = new NetbirdCommandView(LocalShell.getShell());
        CommandSupport.isSupported(
                () -> view.isInstalled(),
                "Netbird CLI",
                DataStorage.get().local());
        var version = view.getVersion();
        // The version is stored in state before profiles load, so it is kept even if loading the
        // profiles throws.
        setState(getState().toBuilder().netbirdVersion(version).build());
        return view.loadProfiles(getSelfEntry().ref());
    }

    @Value
    @EqualsAndHashCode(callSuper = true)
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    public static class State extends DataStoreState {
        String netbirdVersion;
    }

    /**
     * Select runs before logout, so the logout applies to the new profile rather than to the one
     * that was active before.
     */
    public void addProfileAndSwitch(String name) throws Exception {
        var view = new NetbirdCommandView(LocalShell.getShell());
        view.addProfile(name);
        view.selectProfile(name);
        view.logout();
        DataStorage.get().refreshChildren(getSelfEntry());
    }
}
