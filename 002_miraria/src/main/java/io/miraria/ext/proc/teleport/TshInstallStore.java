/*
 * Forms a local `tsh` install as the root of a fixed hierarchy whose children are the Teleport
 * nodes that `ls` reports. Listing children checks that `tsh` works, records its version in the
 * persisted `State`, and then asks `TeleportCli` for node entries tied back to this store. An
 * expired profile opens the login terminal instead.
 */
package io.miraria.ext.proc.teleport;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.DataStoreState;
import io.miraria.app.store.FixedChildStore;
import io.miraria.app.store.FixedHierarchyStore;
import io.miraria.app.store.SelfReferentialStore;
import io.miraria.app.store.StatefulDataStore;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder
@EqualsAndHashCode
@ToString
@JsonTypeName("tsh")
public final class TshInstallStore implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<TshInstallStore.State> {

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    @SneakyThrows
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        var found = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
        var cli = new TeleportCli(LocalShell.getShell());
        // Checks that `tsh --help` succeeds on the local shell before any version or listing call.
        CommandSupport.isSupported(
                cli::isSupported, "Teleport CLI", DataStorage.get().local());
        var v = cli.getVersion();
        // The version is saved before listing, so it is kept even when the listing below throws.
        setState(getState().toBuilder().tshVersion(v).build());

        try {
            found.addAll(cli.listEntries(getSelfEntry().ref()));
        } catch (ProcessOutputException ex) {
            // Only output containing `Active profile expired` leads to the login terminal, and
            // then the method returns null instead of a list. Any other process failure is
            // rethrown.
            if (ex.getOutput().contains("Active profile expired")) {
                cli.launchLogin();
                return null;
            }

            throw ex;
        }

        return found;
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return List.of();
    }

    @Jacksonized
    @SuperBuilder(toBuilder = true)
    @Getter
    @ToString
    @EqualsAndHashCode(callSuper = true)
    public static final class State extends DataStoreState {
        /**
         * Holds the first version line from `tsh version`, copied in through `toBuilder`.
         */
        private final String tshVersion;
    }
}
