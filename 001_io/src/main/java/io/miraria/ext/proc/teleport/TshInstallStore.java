/*
 * Persisted store for a local tsh installation whose children are the Teleport clusters found by
 * running tsh on the local shell. Listing children first confirms the CLI is available, then
 * records its version in the store state, then builds one child entry per node via
 * TeleportCli.listEntries. An expired profile turns the listing into a login prompt instead of an
 * error.
 */
package io.miraria.ext.proc.teleport;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("tsh")
@SuperBuilder
@Jacksonized
@EqualsAndHashCode
@ToString
public final class TshInstallStore implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<TshInstallStore.State> {

    @Override
    @SneakyThrows
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        var cmd = new TeleportCli(LocalShell.getShell());
        // Runs before any other tsh call so a missing CLI is reported against the local entry
        // before any version or listing work.
        CommandSupport.isSupported(cmd::isAvailable, "Teleport CLI", DataStorage.get().local());

        var version = cmd.getVersion();
        // The version is stored even if the listing below fails, so the provider's information
        // line can still show it.
        setState(getState().toBuilder().tshVersion(version).build());

        var refs = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
        try {
            var k = cmd.listEntries(getSelfEntry().ref());
            refs.addAll(k);
        } catch (ProcessOutputException po) {
            // An expired profile requires a new login, which is started in a terminal
            if (po.getOutput().contains("Active profile expired")) {
                cmd.launchLogin();
                // Returning null instead of an empty list signals that no children were determined
                // while the user logs in.
                return null;
            }
            // Any other process failure is rethrown unchanged.
            throw po;
        }
        return refs;
    }

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Jacksonized
    @SuperBuilder(toBuilder = true)
    @Getter
    @EqualsAndHashCode(callSuper = true)
    @ToString
    public static final class State extends DataStoreState {

        /**
         * Filled from TeleportCli.getVersion on every child listing and read by
         * TeleportStoreProvider for display.
         */
        private final String tshVersion;
    }
}
