/*
 * Models one Tailscale tailnet and account pair under an install entry, and lists that tailnet's
 * peers as its fixed children. listChildren runs the license check and asks TailscaleCommand, on
 * the local shell, to switch to this tailnet and account. It then marks this store active and its
 * sibling tailnets inactive, and returns the peers. A separate immutable state object holds the
 * showOffline and active flags and is replaced through toBuilder copies. Equality and hashing
 * cover install, tailnet and account, never the state.
 */
package io.miraria.ext.proc.tailscale;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.Validators;
import io.miraria.ext.proc.cloud.CloudStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder(toBuilder = true)
@JsonTypeName("tailscaleTailnet")
@Getter
public final class TailnetStore
        implements FixedChildStore,
                FixedHierarchyStore,
                SelfReferentialStore,
                StatefulDataStore<TailnetStore.TailnetStoreStateBuilder>,
                CloudStore {

    @Override
    public void enableShowAll() {

        // Rebuilding from the current state leaves the active flag unchanged and only turns
        // showOffline on.
        var state = getState();
        setState(state.toBuilder().showOffline(true).build());
    }

    /**
     * checkComplete requires this to be non-null and of TailscaleInstallStore type;
     * updateActiveState treats its children as the sibling tailnets.
     */
    private final DataStoreEntryRef<TailscaleInstallStore> install;
    private final String tailnet;
    private final String account;

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(install);
    }

    /**
     * Returns the feature to demand, or empty when none is needed. The list holds complete
     * TailnetStore entries that have at least one child, sorted by creation date. Install is
     * cleared on each, so distinct merges the same tailnet and account under different installs.
     * This store, also with install cleared, is looked up in that list, and index 0 or -1 (not
     * listed, e.g. no children yet) returns empty. Example: tailnets A, B, C created in that order
     * give B index 1, so B needs the feature.
     */
    public Optional<LicensedFeature> checkLicenseRequirement() {
        var feature = LicenseProvider.get().getFeature("tailscale");
        if (!feature.isSupported()) {
            // Without the feature, only the oldest tailnet that has children stays usable
            var count = DataStorage.get().getStoreEntries().stream()
                    .filter(e -> e.getValidity() == DataStoreEntry.Validity.COMPLETE)
                    .filter(e -> e.getStore() instanceof TailnetStore
                            && !DataStorage.get()
                                    .getStoreChildren(e)
                                    .isEmpty())
                    .sorted(Comparator.comparing(entry -> entry.getStorageCreationDate()))
                    .map(e -> e.getStore())
                    .map(e -> ((TailnetStore) e)
                            .toBuilder()
                            .install(null)
                            .build())
                    .distinct()
                    .toList()
                    .indexOf(toBuilder().install(null).build());
            if (count > 0) {
                return Optional.of(feature);
            }
        }
        return Optional.empty();
    }

    /**
     * Does nothing when checkLicenseRequirement returns empty; otherwise the feature's own
     * throwIfUnsupported decides.
     */
    public void checkLicenseOrThrow() {
        var requirement = checkLicenseRequirement();
        if (requirement.isPresent()) {
            requirement.get().throwIfUnsupported();
        }
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        checkLicenseOrThrow();
        var sc = LocalShell.getShell();
        var cmd = new TailscaleCommand(sc);
        // A failed switch returns null rather than an empty list, and updateActiveState is never
        // reached, so no active flag changes.
        if (!cmd.switchAccount(tailnet, account)) {
            return null;
        }
        // Runs after a successful switch, since that switch made this tailnet the current one.
        updateActiveState();
        var children = cmd.listPeers(getSelfEntry().ref());
        return new ArrayList<>(children);
    }

    public void updateActiveState() {
        setState(getState().toBuilder().active(true).build());
        // Each other child of the same install is cast to TailnetStore and set inactive. The self
        // entry is skipped by identity, so it keeps the flag set just above.
        DataStorage.get().getStoreChildren(getInstall().get()).forEach(e -> {
            if (e == getSelfEntry()) {
                return;
            }
            var st = e.getStore().<TailnetStore>asNeeded();
            st.setState(st.getState().toBuilder().active(false).build());
        });
    }

    @Override
    public void checkComplete() throws Throwable {
        // The null and type checks run before install.checkComplete dereferences the reference.
        Validators.nonNull(install);
        Validators.isType(install, TailscaleInstallStore.class);
        install.checkComplete();
    }

    @Override
    public OptionalInt getFixedId() {
        // Install is left out, so the id depends only on tailnet and account; Objects.hash accepts
        // nulls.
        return OptionalInt.of(Objects.hash(tailnet, account));
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHost() {
        // Always the local machine, matching the LocalShell that listChildren runs on.
        return DataStorage.get().local().ref();
    }

    /**
     * Compares the same three fields that hashCode hashes. The install-cleared copies in
     * checkLicenseRequirement therefore match on tailnet and account alone.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TailnetStore)) return false;
        final TailnetStore other = (TailnetStore) o;
        final Object this$install = this.getInstall();
        final Object other$install = other.getInstall();
        if (this$install == null ? other$install != null : !this$install.equals(other$install)) return false;
        final Object this$tailnet = this.getTailnet();
        final Object other$tailnet = other.getTailnet();
        if (this$tailnet == null ? other$tailnet != null : !this$tailnet.equals(other$tailnet)) return false;
        final Object this$account = this.getAccount();
        final Object other$account = other.getAccount();
        if (this$account == null ? other$account != null : !this$account.equals(other$account)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $install = this.getInstall();
        result = result * PRIME + ($install == null ? 43 : $install.hashCode());
        final Object $tailnet = this.getTailnet();
        result = result * PRIME + ($tailnet == null ? 43 : $tailnet.hashCode());
        final Object $account = this.getAccount();
        result = result * PRIME + ($account == null ? 43 : $account.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "TailscaleTailnetStore(install=" + this.getInstall() + ", tailnet=" + this.getTailnet() + ", account="
                + this.getAccount() + ")";
    }

    @Value
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @EqualsAndHashCode(callSuper = true)
    public static class TailnetStoreStateBuilder extends DataStoreState {

        boolean showOffline;
        boolean active;

        @Override
        public DataStoreState mergeCopy(DataStoreState s) {
            // Keeps this copy's showOffline but takes active from the incoming state, so a merge
            // never resets the offline toggle. It expects s to be a TailnetStoreStateBuilder.
            var newState = (TailnetStoreStateBuilder) s;
            return toBuilder().showOffline(showOffline).active(newState.active).build();
        }

        @Override
        public String toString() {
            return "TailscaleTailnetStore.State(showOffline=" + isShowOffline() + ", active=" + isActive() + ")";
        }
    }
}
