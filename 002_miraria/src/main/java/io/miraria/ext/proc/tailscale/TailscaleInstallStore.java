/*
 * Acts as the root store for the local Tailscale install. Its children are the accounts that the
 * local Tailscale CLI reports. listChildren first checks that the CLI is supported, then records
 * the CLI version in state, then lists the accounts with this entry as their parent. The nested
 * State carries only that version string, and the store declares no dependencies.
 */
package io.miraria.ext.proc.tailscale;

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
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@JsonTypeName("tailscaleInstall")
@Value
public class TailscaleInstallStore
        implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<TailscaleInstallStore.State> {

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        // Always queries through the local shell, whatever entry holds this store.
        var command = new TailscaleCommand(LocalShell.getShell());
        // The support check runs before the version and account commands are issued.
        CommandSupport.isSupported(command::isSupported, "Tailscale CLI", DataStorage.get().local());

        var version = command.getVersion();
        // Replaces the state through toBuilder, so any other state fields are kept and only the
        // version is updated.
        setState(getState().toBuilder().tailscaleVersion(version).build());
        // Passing this entry's own ref makes each listed account a child of this install store.
        return command.listAccounts(getSelfEntry().ref());
    }

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return List.of();
    }

    @Value
    @EqualsAndHashCode(callSuper = true)
    @Jacksonized
    @SuperBuilder(toBuilder = true)
    public static class State extends DataStoreState {

        String tailscaleVersion;

        @Override
        public String toString() {
            // Prints only the version field under a fixed class label.
            return "TailscaleInstallStore.State(tailscaleVersion=" + getTailscaleVersion() + ")";
        }
    }
}
