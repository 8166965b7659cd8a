/*
 * Represents a local netbird installation whose children are its profiles. Listing children first
 * checks that the CLI works, records the client version in state, and then delegates to the
 * command view's profile listing. Adding a profile creates and selects it, logs it out and
 * refreshes the children.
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
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("netbirdInstall")
@SuperBuilder
@Jacksonized
@EqualsAndHashCode
@ToString
public final class NetbirdInstallStore implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<NetbirdInstallStore.State> {
    @Override
    public boolean removeLeftovers() {
        // Returning false means removing leftovers is not supported for this store.
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var cmd = new NetbirdCommandView(LocalShell.getShell());
        // Checks the CLI with its help command on the local shell before any other netbird command
        // runs.
        CommandSupport.isSupported(cmd::isCliAvailable, "Netbird CLI", DataStorage.get().local());
        var version = cmd.getVersion();
        setState(this.getState().toBuilder()
                .netbirdVersion(version)
                .build());

        // The store's own entry reference becomes the parent of each profile store.
        var profiles = cmd.listProfiles(getSelfEntry().ref());
        return profiles;
    }

    public void addProfileAndSwitch(String name) throws Exception {
        var cmd = new NetbirdCommandView(LocalShell.getShell());
        cmd.addProfile(name);
        cmd.selectProfile(name);
        // Logs out the profile that was just selected, so it starts without a login.
        cmd.logout();
        DataStorage.get().refreshChildren(getSelfEntry());
    }

    @Jacksonized
    @SuperBuilder(toBuilder = true)
    @Getter
    @EqualsAndHashCode(callSuper = true)
    @ToString
    public static final class State extends DataStoreState {

        /**
         * Holds the value from getVersion, such as "netbird vX", or "netbird v?" when the version
         * output was empty.
         */
        private final String netbirdVersion;
    }
}
