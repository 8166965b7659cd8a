/*
 * Holds one container of a Kubernetes pod as a store entry. Its identity is the pod reference plus
 * the container name, and its last known state is kept in ContainerStoreState. Its shell function
 * gets the cluster's kubectl view from the pod and opens a subshell that execs into the container.
 * When starting that shell fails with an OCI runtime exec error, the state is marked as having no
 * shell. The parent store is found by following pod, cluster, command and host.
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
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("k8sContainer")
@Getter
@Jacksonized
@SuperBuilder
@EqualsAndHashCode
public final class KubernetesContainerStore
        implements ContainerImageStore, FixedChildStore, ShellStore, StatefulDataStore<ContainerStoreState> {

    private final DataStoreEntryRef<PodStore> pod;
    private final String containerName;

    public KubernetesContainerStore(DataStoreEntryRef<PodStore> pod, String containerName) {
        this.pod = pod;
        this.containerName = containerName;
    }

    @Override
    public Class<ContainerStoreState> getStateClass() {
        return ContainerStoreState.class;
    }

    @Override
    public OptionalInt getFixedId() {
        // The id depends only on the container name. A container with the same name under the same
        // pod therefore keeps the same fixed id across listings.
        var name = Objects.hash(containerName);
        return OptionalInt.of(name);
    }

    @Override
    public void checkComplete() throws Throwable {
        // The pod reference is checked for null and type before its own completeness is checked.
        // The container name is checked last.
        Validators.nonNull(pod);
        Validators.isType(pod, PodStore.class);
        pod.checkComplete();
        Validators.nonNull(containerName);
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {
            // The outer store is kept explicitly so the anonymous function can reach its fields
            // and state.
            private KubernetesContainerStore outer = KubernetesContainerStore.this;

            @Override
            public ShellControl control(ShellControl parent) {
                var shell = outer.pod
                        .getStore()
                        .getCluster()
                        .getStore()
                        .commandView(parent)
                        .containerShell(outer.pod.getStore().getPodName(), containerName);
                shell.withSourceStore(outer);
                shell.withShellStateInit(outer);
                // A failing exec into the container means that no usable shell is available
                shell.onStartupFail(t -> {
                    // License failures are left alone, so they never mark the shell as missing.
                    if (t instanceof LicenseRequiredException) {
                        return;
                    }

                    // Only an OCI exec failure sets shellMissing. The provider then shows "No
                    // shell available".
                    if (t.getMessage() != null && t.getMessage().contains("OCI runtime exec failed")) {
                        outer.setState(outer.getState().toBuilder().shellMissing(true).build());
                    }
                });
                // Containers of clusters whose state is enterprise need the licensed k8sCommercial
                // feature before the shell opens.
                if (outer.pod.getStore().getCluster().getStore().getState().isEnterprise()) {
                    shell.requireLicensedFeature(LicenseProvider.get().getFeature("k8sCommercial"));
                }
                return shell;
            }

            @Override
            public ShellStore getParentStore() {
                // Walks pod, cluster, command and host to reach the shell store that kubectl runs
                // on.
                return outer.pod
                        .getStore()
                        .getCluster()
                        .getStore()
                        .getCmd()
                        .getStore()
                        .getHost()
                        .getStore();
            }
        };
    }

    @Override
    public String getImageName() {
        // The image name comes from the stored state, which listContainers fills, and not from a
        // field of this store.
        return getState().getImageName();
    }

    @Override
    public String toString() {
        return "K8sContainerStore(pod=" + getPod() + ", containerName=" + getContainerName() + ")";
    }
}
