/*
 * Store for an Apple container installation on a host shell store; its children are the containers
 * the CLI lists on that host. listChildren opens or reuses a host session, checks that the
 * container CLI is supported, refreshes the cached version in the persistent state, and then
 * builds child entries through AppleContainerCommandView. Equality and hash depend only on the
 * host reference, so state is not part of identity. The nested state type compares version,
 * showNonRunning and the inherited state fields.
 */
package io.miraria.ext.proc.applecontainer;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;

import java.util.List;

import lombok.Getter;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("appleContainerInstall")
@Jacksonized
@SuperBuilder
@Getter
public final class AppleContainerEngine
        implements FixedHierarchyStore,
                SelfReferentialStore,
                StatefulDataStore<AppleContainerEngine.AppleContainerInstallState> {

    private final DataStoreEntryRef<ShellStore> host;

    public AppleContainerEngine(DataStoreEntryRef<ShellStore> host) {
        this.host = host;
    }

    @Override
    public void checkComplete() throws Throwable {
        // Checks that the host is present and is a shell store before checking the host's own
        // completeness.
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.checkComplete();
    }

    private void updateState() throws Exception {
        // Gets the host session through getOrStartSession on each call, then records the detected
        // version, or null when none was parsed; toBuilder keeps the other state fields.
        var sc = ((ShellStore) getHost().getStore()).getOrStartSession();
        var v = new AppleContainerCommandView(sc).getVersion();
        setState(getState().toBuilder().version(v.orElse(null)).build());
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var cmd = new AppleContainerCommandView(
                ((ShellStore) getHost().getStore()).getOrStartSession());
        // The support check runs before the state refresh and the listing, and receives a readable
        // client name and the host entry.
        CommandSupport.isSupported(cmd::checkSupported, "Apple container CLI client", host.get());
        updateState();
        // Passes this engine's own entry to the listing, which hands it to each new container
        // store.
        return cmd.listContainers(getSelfEntry().ref());
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AppleContainerEngine other)) return false;
        // Only host is compared, so two engines on the same host are equal whatever their state.
        final Object this$host = this.getHost();
        final Object other$host = other.getHost();
        if (this$host == null ? other$host != null : !this$host.equals(other$host)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Prime-59 hash over host, with 43 used for null; for example, a host hashing to 10 gives
        // 1*59+10 = 69.
        final int PRIME = 59;
        int result = 1;
        final Object $host = this.getHost();
        result = result * PRIME + ($host == null ? 43 : $host.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return "AppleContainerInstallStore(host=" + getHost() + ")";
    }

    public abstract static class AppleContainerEngineBuilder<
            C extends AppleContainerEngine, B extends AppleContainerEngineBuilder<C, B>> {

        @Override
        public String toString() {
            return "AppleContainerInstallStore.AppleContainerInstallStoreBuilder(host=" + host + ")";
        }
    }

    @Jacksonized
    @SuperBuilder(toBuilder = true)
    @Value
    public static class AppleContainerInstallState extends DataStoreState {
        String version;
        /**
         * Stored, copied and compared by this type; no method in this file reads it otherwise.
         */
        boolean showNonRunning;

        @Override
        public final String toString() {
            return "AppleContainerInstallStore.State(version=" + getVersion() + ", showNonRunning="
                    + isShowNonRunning() + ")";
        }

        @Override
        public final boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof AppleContainerInstallState)) return false;
            final AppleContainerInstallState other = (AppleContainerInstallState) o;
            // canEqual lets a subclass refuse equality with this type, which keeps equals
            // symmetric.
            if (!other.canEqual((Object) this)) return false;
            if (!super.equals(o)) return false;
            if (this.isShowNonRunning() != other.isShowNonRunning()) return false;
            final Object this$version = this.getVersion();
            final Object other$version = other.getVersion();
            if (this$version == null ? other$version != null : !this$version.equals(other$version)) return false;
            return true;
        }

        @Override
        protected final boolean canEqual(Object other) {
            return other instanceof AppleContainerInstallState;
        }

        @Override
        public final int hashCode() {
            final int PRIME = 59;
            int result = super.hashCode();
            // The boolean adds 79 for true and 97 for false; for example, a super hash of 1 with
            // showNonRunning true and a null version gives (1*59+79)*59+43 = 8185.
            result = result * PRIME + (this.isShowNonRunning() ? 79 : 97);
            final Object $version = this.getVersion();
            result = result * PRIME + ($version == null ? 43 : $version.hashCode());
            return result;
        }

        public abstract static class AppleContainerInstallStateBuilder<
                        C extends AppleContainerInstallState, B extends AppleContainerInstallStateBuilder<C, B>>
                extends DataStoreState.DataStoreStateBuilder<C, B> {

            @Override
            public String toString() {
                return "AppleContainerInstallStore.State.StateBuilder(super=" + super.toString() + ", version="
                        + version + ", showNonRunning=" + showNonRunning + ")";
            }
        }
    }
}
