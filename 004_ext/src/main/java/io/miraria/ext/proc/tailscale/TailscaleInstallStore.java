/*
 * Represents the local Tailscale installation as a parent store whose children are the accounts
 * the CLI lists. Listing children checks CLI support against the local entry, records the CLI
 * version in the persisted state, then returns the accounts as references tied to this entry.
 */
package io.miraria.ext.proc.tailscale;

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

@SuperBuilder
@Jacksonized
@EqualsAndHashCode
@ToString
@JsonTypeName("tailscaleInstall")
public final class TailscaleInstallStore
        implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<TailscaleInstallStore.State> {

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var cmd = new TailscaleCommand(LocalShell.getShell());
        // Checks availability on the local shell before the version and account queries run.
        CommandSupport.isSupported(cmd::isAvailable, "Tailscale CLI", DataStorage.get().local());

        var version = cmd.getVersion();
        // The state is copied through its builder so that only the version changes.
        setState(getState().toBuilder().tailscaleVersion(version).build());

        return cmd.listAccounts(getSelfEntry().ref());
    }

    @Getter
    @SuperBuilder(toBuilder = true)
    @EqualsAndHashCode(callSuper = true)
    @ToString
    @Jacksonized
    public static final class State extends DataStoreState {

        /**
         * Set each time children are listed and shown as the install's information string.
         */
        private final String tailscaleVersion;
    }
}
