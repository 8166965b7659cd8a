/*
 * Models one named hcloud context that belongs to an install store. listChildren asks the
 * install's command view, scoped to this context, for its servers. It builds one HcloudServerStore
 * entry per server with fixed SSH settings and seeds that entry's persistent state with the
 * server's state and addresses. The host comes from the install, and the nested State holds the
 * showNonRunning display flag.
 */
package io.miraria.ext.proc.hcloud;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.InternalCacheDataStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.cloud.CloudHostSshStoreState;
import io.miraria.ext.proc.cloud.CloudHostStore;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("hcloudContext")
@SuperBuilder
@Jacksonized
@Getter
@ToString
@EqualsAndHashCode
public final class HcloudContextStore implements FixedChildStore, FixedHierarchyStore, InternalCacheDataStore, SelfReferentialStore, StatefulDataStore<HcloudContextStore.State>, CloudHostStore {

    /**
     * Parent install; it supplies both the command view and the host.
     */
    private final DataStoreEntryRef<HcloudInstallStore> install;

    /**
     * Context name; it scopes the command view and is the only input to the fixed id.
     */
    private final String name;

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        var view = install.getStore().view().forContext(name);
        // Each server maps to a present Optional, and flatMap unwraps it, so every listed server
        // yields exactly one child entry.
        return view.listServers().stream().map(hcloudServer -> {
            // The child uses port 22, the local machine as gateway, and no proxy jump. Its parent
            // and its breakout identity both come from this context's own entry.
            var serverStore = HcloudServerStore.builder()
                    .id(hcloudServer.getId())
                    .parent(getSelfEntry().ref())
                    .name(hcloudServer.getName())
                    .port(22)
                    .gateway(DataStorage.get().local().ref())
                    .identity(IdentityValue.ofBreakout(getSelfEntry()))
                    .useGatewayWithProxyJump(false)
                    .build();

            var e = DataStoreEntry.createNew(hcloudServer.getName(), serverStore);
            // IPv4 is the primary address, and the candidate list holds both IPv4 and IPv6.
            e.setStorePersistentState(CloudHostSshStoreState.builder().state(hcloudServer.getState()).address(HostAddress.of(hcloudServer.getIpv4(), List.of(hcloudServer.getIpv4(), hcloudServer.getIpv6()))).build());
            return Optional.of(e.ref());
        }).flatMap(Optional::stream).toList();
    }

    @Override
    public void checkComplete() throws Throwable {
        // Install is checked for null before its type check and its own completeness check run on
        // it.
        Validators.nonNull(install);
        Validators.isType(install, HcloudInstallStore.class);
        install.checkComplete();
        Validators.nonNull(name);
    }

    @Override
    public OptionalInt getFixedId() {
        // The id depends only on the name, so the same context gets the same id across refreshes.
        // For example, Objects.hash("a") is 31 + 97 = 128.
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHost() {
        // There is no host of its own; it delegates to the install's host.
        return install.getStore().getHost();
    }

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Getter
    @ToString
    @EqualsAndHashCode(callSuper = true)
    public static final class State extends DataStoreState {

        /**
         * This is a primitive, so it is false unless it is set.
         */
        private final boolean showNonRunning;

        @Override
        public DataStoreState mergeCopy(DataStoreState o) {
            // Throws ClassCastException if o is not a State. Otherwise it returns a copy of this
            // state carrying the incoming flag, so the other state's value wins.
            var state = (State) o;
            return toBuilder().showNonRunning(state.showNonRunning).build();
        }
    }
}
