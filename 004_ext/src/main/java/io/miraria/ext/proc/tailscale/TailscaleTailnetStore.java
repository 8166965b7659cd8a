/*
 * Represents one account and tailnet pair beneath a Tailscale install, with that tailnet's peers
 * as children. Listing checks the license, switches the CLI to this account, marks this tailnet
 * active and its siblings inactive, then lists the peers. The fixed id hashes the tailnet and
 * account, and the persisted state holds the show-offline toggle and the active flag.
 */
package io.miraria.ext.proc.tailscale;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.Validators;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@SuperBuilder(toBuilder = true)
@Jacksonized
@JsonTypeName("tailscaleTailnet")
public class TailscaleTailnetStore
        implements FixedChildStore,
                FixedHierarchyStore,
                SelfReferentialStore,
                StatefulDataStore<TailscaleTailnetStore.State> {

    DataStoreEntryRef<TailscaleInstallStore> install;
    String tailnet;
    String account;

    public Optional<LicensedFeature> checkLicenseRequirement() {
        var p = LicenseProvider.get().getFeature("tailscale");
        if (p.isSupported()) {
            return Optional.empty();
        }

        // Without the feature, every tailnet in use after the earliest created one requires it
        var others = DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getValidity() == DataStoreEntry.Validity.COMPLETE)
                .filter(e -> e.getStore() instanceof TailscaleTailnetStore)
                .filter(e -> !DataStorage.get().getStoreChildren(e).isEmpty())
                .sorted(Comparator.comparing(e -> e.getStorageCreationDate()))
                .map(dataStoreEntry -> dataStoreEntry.getStore())
                .map(dataStore -> (TailscaleTailnetStore) dataStore)
                .map(t -> t.toBuilder().install(null).build())
                .distinct()
                .toList();
        // Copies with install cleared are compared, so stores that differ only in their install
        // count as one. Index 0 (the earliest) and -1 (not in the list, e.g. no children yet) need
        // no license.
        var idx = others.indexOf(toBuilder().install(null).build());
        if (idx <= 0) {
            return Optional.empty();
        }

        return Optional.of(p);
    }

    public void checkLicenseOrThrow() {
        var l = checkLicenseRequirement();
        // An empty result lets listing proceed; a present one is handed to the feature's own
        // check.
        l.ifPresent(licensedFeature -> licensedFeature.throwIfUnsupported());
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        checkLicenseOrThrow();

        var inst = LocalShell.getShell();
        var cmd = new TailscaleCommand(inst);
        // A failed account switch returns null instead of a list and leaves the active flags
        // unchanged.
        if (!cmd.switchAccount(account)) {
            return null;
        }

        // Runs after the switch so the active flag matches the account the CLI now uses.
        updateActiveState();

        var peers = cmd.listPeers(getSelfEntry().ref());
        var all = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>(peers);
        return all;
    }

    public void updateActiveState() {
        // Sets this store active, then clears the flag on every other child of the install,
        // compared by identity, so this tailnet alone among them stays active.
        setState(getState().toBuilder().active(true).build());
        var siblings = DataStorage.get().getStoreChildren(getInstall().get());
        siblings.forEach(entry -> {
            if (entry == getSelfEntry()) {
                return;
            }

            TailscaleTailnetStore store = entry.getStore().asNeeded();
            store.setState(store.getState().toBuilder().active(false).build());
        });
    }

    @Override
    public void checkComplete() throws Throwable {
        // Requires a non-null install reference of the install store type, then checks that
        // install's completeness.
        Validators.nonNull(install);
        Validators.isType(install, TailscaleInstallStore.class);
        install.checkComplete();
    }

    @Override
    public OptionalInt getFixedId() {
        // Depends only on tailnet and account, so the same pair gets the same id under any
        // install.
        return OptionalInt.of(Objects.hash(tailnet, account));
    }

    @Getter
    @SuperBuilder(toBuilder = true)
    @EqualsAndHashCode(callSuper = true)
    @ToString
    @Jacksonized
    public static final class State extends DataStoreState {

        private final boolean showOffline;
        private final boolean active;

        @Override
        public DataStoreState mergeCopy(DataStoreState newState) {
            var m = (State) newState;
            // Keeps this state's showOffline choice and takes the active flag from the incoming
            // state.
            return toBuilder().showOffline(showOffline).active(m.active).build();
        }
    }
}
