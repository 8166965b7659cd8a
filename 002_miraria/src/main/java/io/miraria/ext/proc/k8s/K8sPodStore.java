/*
 * Describes one pod inside a cluster entry, keyed by a cluster reference and a pod name. It
 * carries a state made of a run flag, the status text and showNonRunning. Its children, the
 * containers, are fetched live: the cluster leads through its command store to a host, and that
 * host's shell session feeds the cluster's command view. The cluster is the only declared
 * dependency.
 */
package io.miraria.ext.proc.k8s;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.InternalCacheDataStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.util.Validators;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@EqualsAndHashCode
@ToString
@Jacksonized
@SuperBuilder
@JsonTypeName("k8sPod")
public final class K8sPodStore
        implements FixedChildStore,
                FixedHierarchyStore,
                InternalCacheDataStore,
                SelfReferentialStore,
                StatefulDataStore<K8sPodStore.K8sPodStoreState> {

    private final DataStoreEntryRef<K8sClusterStore> cluster;
    private final String podName;

    @Override
    public void enableShowAll() {
        // Sets the same showNonRunning flag that the provider's toggle writes, keeping running and
        // podState as they are.
        setState(getState().toBuilder().showNonRunning(true).build());
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(cluster);
    }

    public K8sPodStore(DataStoreEntryRef<K8sClusterStore> cluster, String podName) {
        this.cluster = cluster;
        this.podName = podName;
    }

    @Override
    public void checkComplete() throws Throwable {
        // Order matters here: the null and type checks run before the cluster is dereferenced,
        // then the cluster's own completeness is checked, then the pod name.
        Validators.nonNull(cluster);
        Validators.isType(cluster, K8sClusterStore.class);
        cluster.checkComplete();
        Validators.nonNull(podName);
    }

    @Override
    public OptionalInt getFixedId() {
        // Objects.hash of a single value is 31 plus its hashCode, so the id depends only on the
        // pod name. Equal names give equal ids, and distinct names can collide.
        return OptionalInt.of(Objects.hash(podName));
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var host = cluster.getStore().getCmd().getStore().getHost();
        var shell = host.getStore().getOrStartSession();
        var view = cluster.getStore().commandView(shell);
        // The pod's own entry reference is passed as the parent for the listed containers.
        return view.listContainers(getSelfEntry().ref());
    }

    @EqualsAndHashCode(callSuper = true)
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Getter
    public static final class K8sPodStoreState extends DataStoreState {

        private final boolean running;
        private final String podState;
        private final boolean showNonRunning;

        @Override
        public DataStoreState mergeCopy(DataStoreState other) {
            // The cast is unchecked, so merging a state of another type throws ClassCastException.
            var o = (K8sPodStoreState) other;
            // Running and showNonRunning are taken from the other state as they are. Only podState
            // goes through useNewer, and any other field comes from this state's builder.
            return this.toBuilder()
                    .running(o.running)
                    .podState(useNewer(podState, o.podState))
                    .showNonRunning(o.showNonRunning)
                    .build();
        }

        @Override
        public String toString() {
            // Prints the three fields in a fixed form, for example K8sPodStore.State(running=true,
            // podState=Running, showNonRunning=false).
            return "K8sPodStore.State(running=" + isRunning() + ", podState=" + getPodState() + ", showNonRunning="
                    + isShowNonRunning() + ")";
        }
    }
}
