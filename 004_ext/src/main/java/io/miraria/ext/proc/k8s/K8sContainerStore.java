/*
 * Models one container inside a Kubernetes pod as a data store that can open a shell and keeps a
 * ContainerStoreState, including the image name and the running flag. To open a shell it goes from
 * the pod to its cluster. The cluster's command view then opens a kubectl exec sub-shell for the
 * pod name and container name, and the shell's parent is the host of the cluster's cmd store.
 * Shell startup failures are written back into the store state, and the fixed child id comes only
 * from the container name.
 */
package io.miraria.ext.proc.k8s;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ContainerImageStore;
import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.Validators;

import java.util.Objects;
import java.util.OptionalInt;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Represents a fixed child with a static container id.
 */
@Value
@Jacksonized
@SuperBuilder
@JsonTypeName("k8sContainer")
public class K8sContainerStore implements ContainerImageStore, FixedChildStore, ShellStore, StatefulDataStore<ContainerStoreState> {

    /**
     * Owning pod entry; checkComplete requires it to hold a K8sPodStore, and shell opening walks
     * from it to the cluster.
     */
    DataStoreEntryRef<K8sPodStore> pod;
    /**
     * Passed to kubectl exec as --container and the only input to the fixed id.
     */
    String containerName;

    public K8sContainerStore(DataStoreEntryRef<K8sPodStore> pod, String containerName) {
        this.pod = pod;
        this.containerName = containerName;
    }

    @Override
    public Class<ContainerStoreState> getStateClass() {
        return ContainerStoreState.class;
    }

    @Override
    public OptionalInt getFixedId() {
        // The id depends on nothing but the name, so a container called "web" gets the same id in
        // every pod; Objects.hash wraps the value in an array, giving 31 +
        // containerName.hashCode() rather than the plain hash code.
        return OptionalInt.of(Objects.hash(containerName));
    }

    @Override
    public void checkComplete() throws Throwable {
        // The null check runs first so isType and pod.checkComplete never see a missing reference.
        Validators.nonNull(pod);
        Validators.isType(pod, K8sPodStore.class);
        pod.checkComplete();
        Validators.nonNull(containerName);

    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {
            // Captures the outer store so the nested function can read and replace its state.
            private K8sContainerStore store = K8sContainerStore.this;

            @Override
            public ShellControl control(ShellControl parent) {
                var cluster = store.getPod().getStore().getCluster().getStore();
                var base = cluster.commandView(parent);
                var p = base.openShell(store.getPod().getStore().getPodName(), store.getContainerName());
                p.withSourceStore(store);
                p.withShellStateInit(store);
                // Licensing failures leave the state untouched; a failure whose message contains
                // the OCI runtime exec text sets shellMissing to true in the store's state, while
                // a null message or any other text changes nothing.
                p.onStartupFail(error -> {
                    if (error instanceof LicenseRequiredException) {
                        return;
                    }

                    var isOciError = error.getMessage() != null
                            && error.getMessage().contains("OCI runtime exec failed");
                    if (isOciError) {
                        store.setState(store.getState().toBuilder().shellMissing(true).build());
                    }
                });
                var clusterStore = store.getPod().getStore().getCluster().getStore();
                // Enterprise clusters add a licensed-feature requirement to the shell before it is
                // handed back.
                if (clusterStore.getState().isEnterprise()) {
                    p.requireLicensedFeature(LicenseProvider.get().getFeature("k8sCommercial"));
                }
                return p;
            }

            @Override
            public ShellStore getParentStore() {
                // The parent is the host of the K8sCmdStore behind the cluster's cmd
                // reference.
                var cluster = store.getPod().getStore().getCluster().getStore();
                var ref = cluster.getCmd();
                var hostStore = ref.getStore().getHost();
                return hostStore.getStore();
            }
        };
    }

    @Override
    public String getImageName() {
        return getState().getImageName();
    }
}
