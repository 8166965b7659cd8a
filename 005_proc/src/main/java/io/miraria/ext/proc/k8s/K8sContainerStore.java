/*
 * Describes one container inside a pod by a reference to the pod entry plus the container name,
 * keeping runtime details such as state, image and missing shell in a ContainerStoreState. Opening
 * a shell walks the reference chain pod → cluster → command store → host. The host's shell is the
 * parent, the cluster's kubectl view opens an exec sub-shell into this container, and startup
 * failures write back into the stored state. Jackson reads it under the type name "k8sContainer"
 * through the Lombok builder.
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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("k8sContainer")
@SuperBuilder
@Jacksonized
@Getter
@EqualsAndHashCode
@ToString
public final class K8sContainerStore implements ContainerImageStore, FixedChildStore, ShellStore, StatefulDataStore<ContainerStoreState> {

    /**
     * Reference to the owning pod entry; every shell and naming operation dereferences it, so it
     * must resolve to a K8sPodStore.
     */
    private final DataStoreEntryRef<K8sPodStore> pod;
    private final String containerName;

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
        // The id depends only on the container name, so rediscovering the same container gives the
        // same id: Objects.hash of one value is 31 plus the name's hash code, and a null name
        // yields 31.
        return OptionalInt.of(Objects.hash(containerName));
    }

    @Override
    public void checkComplete() throws Throwable {
        // Null is checked before the type and completeness checks so that a missing pod fails with
        // the validator's error rather than a NullPointerException.
        Validators.nonNull(pod);
        Validators.isType(pod, K8sPodStore.class);
        pod.checkComplete();
        Validators.nonNull(containerName);
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {

            @Override
            public ShellControl control(ShellControl shellControl) {
                // The cluster store's command view builds a sub-shell that runs kubectl exec
                // against this pod's name and this container.
                var sc = K8sContainerStore.this.pod.getStore().getCluster().getStore().commandView(shellControl).openShell(K8sContainerStore.this.pod.getStore().getPodName(), containerName);
                sc.withSourceStore(K8sContainerStore.this);
                sc.withShellStateInit(K8sContainerStore.this);
                // License errors are ignored here. A message containing "OCI runtime exec failed"
                // sets shellMissing in the state, which the provider then shows as "No shell
                // available".
                sc.onStartupFail(e -> {
                    if (e instanceof LicenseRequiredException) {
                        return;
                    }

                    if (e.getMessage() != null && e.getMessage().contains("OCI runtime exec failed")) {
                        setState(getState().toBuilder().shellMissing(true).build());
                    }
                });

                // Clusters whose state marks them as enterprise require the "k8sCommercial"
                // licensed feature before the shell can open.
                if (K8sContainerStore.this.getPod().getStore().getCluster().getStore().getState().isEnterprise()) {
                    sc.requireLicensedFeature(LicenseProvider.get().getFeature("k8sCommercial"));
                }
                return sc;
            }

            @Override
            public ShellStore getParentStore() {
                // The parent is the host behind the cluster's command store, which is the machine
                // where kubectl runs.
                return K8sContainerStore.this.getPod().getStore().getCluster().getStore().getCmd().getStore().getHost().getStore();
            }
        };
    }

    @Override
    public String getImageName() {
        // The image name comes from the stored state, which listContainers fills from the pod's
        // container images.
        return getState().getImageName();
    }
}
