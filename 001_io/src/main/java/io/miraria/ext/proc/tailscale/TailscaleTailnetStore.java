/*
 * Holds one Tailscale tailnet, identified by tailnet name and account, under a Tailscale install,
 * and lists its devices as fixed children through the local shell. Listing applies the license
 * rule first and returns null when the local client lacks the account. It then marks this tailnet
 * active and its sibling tailnets under the same install inactive. When states merge, the local
 * showOffline is kept and active is taken from the other state.
 */
package io.miraria.ext.proc.tailscale;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.Validators;
import io.miraria.ext.proc.cloud.CloudHostStore;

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

@SuperBuilder(toBuilder = true)
@Jacksonized
@EqualsAndHashCode
@Getter
@ToString
@JsonTypeName("tailscaleTailnet")
public final class TailscaleTailnetStore
        implements FixedChildStore, FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<TailscaleTailnetStore.TailscaleTailnetState>, CloudHostStore {

    private final DataStoreEntryRef<TailscaleInstallStore> install;

    private final String tailnet;

    private final String account;

    /**
     * Returns the feature to enforce, or empty. Without feature support, complete tailnet entries
     * that have children are sorted by creation date. Their install is stripped so that equality
     * rests only on tailnet and account, and duplicates are removed.
     */
    public Optional<LicensedFeature> checkLicenseRequirement() {
        var feature = LicenseProvider.get().getFeature("tailscale");
        if (feature.isSupported()) {
            return Optional.empty();
        }

        var addedStores = DataStorage.get().getStoreEntries().stream()
                .filter(s -> s.getValidity() == DataStoreEntry.Validity.COMPLETE)
                .filter(s -> s.getStore() instanceof TailscaleTailnetStore)
                .filter(s -> !DataStorage.get().getStoreChildren(s).isEmpty())
                .sorted(Comparator.comparing(s -> s.getStorageCreationDate()))
                .map(s -> s.getStore())
                .map(s -> ((TailscaleTailnetStore) s).toBuilder().install(null).build())
                .distinct()
                .toList();
        // Example: with populated tailnets A (oldest) and B, A gets index 0 and B gets index 1, so
        // B returns the feature. A tailnet that is not yet populated gets -1.
        var index = addedStores.indexOf(toBuilder().install(null).build());
        // Only the oldest populated tailnet, or one not yet populated, is free
        if (index <= 0) {
            return Optional.empty();
        }

        return Optional.of(feature);
    }

    public void checkLicenseOrThrow() {
        var opt = checkLicenseRequirement();
        if (opt.isPresent()) {
            opt.get().throwIfUnsupported();
        }
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        // The license rule is applied before any shell call or device listing.
        checkLicenseOrThrow();

        var sc = LocalShell.getShell();
        var client = new TailscaleClient(sc);
        // Returns null without touching the active flags when the local client does not have this
        // account.
        if (!client.hasAccount(account)) {
            return null;
        }

        updateActiveState();
        return new ArrayList<>(client.listDevices(getSelfEntry().ref()));
    }

    public void updateActiveState() {
        setState(getState().toBuilder().active(true).build());
        // Every other child of the same install is assumed to be a TailscaleTailnetStore and is
        // set inactive.
        DataStorage.get().getStoreChildren(getInstall().get()).forEach(e -> {
            if (e != getSelfEntry()) {
                var store = e.getStore().<TailscaleTailnetStore>asNeeded();
                store.setState(store.getState().toBuilder().active(false).build());
            }
        });
    }

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(install);
        Validators.isType(install, TailscaleInstallStore.class);
        install.checkComplete();
    }

    @Override
    public OptionalInt getFixedId() {
        // The id hashes only tailnet and account, so stores with the same pair share an id even
        // under different installs.
        return OptionalInt.of(Objects.hash(tailnet, account));
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHost() {
        return DataStorage.get().local().ref();
    }

    @Jacksonized
    @SuperBuilder(toBuilder = true)
    @Value
    @EqualsAndHashCode(callSuper = true)
    public static class TailscaleTailnetState extends DataStoreState {

        boolean showOffline;
        boolean active;

        @Override
        public DataStoreState mergeCopy(DataStoreState other) {
            // The cast expects other to be a TailscaleTailnetState. showOffline keeps this copy's
            // value, so the toggle setting survives a merge, while active follows the other state.
            var o = (TailscaleTailnetState) other;
            return toBuilder()
                    .showOffline(showOffline)
                    .active(o.active)
                    .build();
        }
    }
}
