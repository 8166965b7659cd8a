/*
 * Represents one container inside a Kubernetes pod. It is identified by a reference to its pod
 * entry plus the container name, and it carries a persisted ContainerStoreState. Opening a shell
 * walks from the pod to its cluster store and asks the cluster's command view for a kubectl exec
 * shell into this container. The outcome is written back into the state: a successful init clears
 * the missing-shell flag and detects a dialect, while an exec failure sets the flag. The parent
 * shell is the host store behind the cluster's kubectl command entry.
 */
package io.miraria.ext.proc.k8s;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellControlFunction;
import io.miraria.app.process.ShellControlParentStoreFunction;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.ContainerImageStore;
import io.miraria.app.store.ContainerStoreState;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.store.FixedChildStore;
import io.miraria.app.store.ShellStore;
import io.miraria.app.store.StatefulDataStore;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.Validators;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@Jacksonized
@SuperBuilder
@JsonTypeName("k8sContainer")
public final class K8sContainerStore implements ContainerImageStore, FixedChildStore, ShellStore, StatefulDataStore<ContainerStoreState> {

    DataStoreEntryRef<K8sPodStore> pod;
    String containerName;

    public K8sContainerStore(DataStoreEntryRef<K8sPodStore> pod, String containerName) {
        this.pod = pod;
        this.containerName = containerName;
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(pod);
    }

    @Override
    public Class<ContainerStoreState> getStateClass() {
        return ContainerStoreState.class;
    }

    @Override
    public OptionalInt getFixedId() {
        // The id depends only on the name, so listing the same container under the same pod again
        // reproduces the same fixed id.
        return OptionalInt.of(Objects.hash(containerName));
    }

    @Override
    public void checkComplete() throws Throwable {
        // The checks run in this order so that the type check and the pod's recursive completeness
        // check never see a null reference.
        Validators.nonNull(pod);
        Validators.isType(pod, K8sPodStore.class);
        pod.checkComplete();
        Validators.nonNull(containerName);
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {

            private K8sContainerStore store = K8sContainerStore.this;

            @Override
            public ShellControl control(ShellControl cc) {
                // The dialect passed here is the state's effective dialect at creation time,
                // before init has had a chance to detect one.
                var h = ((K8sClusterStore) store.pod.getStore().getCluster().getStore())
                        .commandView(cc)
                        .createShellControl(
                                store.pod.getStore().getPodName(),
                                store.containerName,
                                store.getState().getEffectiveDialect());
                h.withSourceStore(store);
                h.withShellStateInit(store);
                h.onInit(sc -> {
                    store.setState(store.getState().toBuilder()
                            .shellMissing(false)
                            .build());

                    // Detection runs only while no dialect is stored, so later opens reuse the
                    // dialect found on the first successful init.
                    if (store.getState().getAvailableShellDialect() == null) {
                        store.setState(store.getState().toBuilder()
                                .availableShellDialect(ContainerStoreState.findSuitableDialect(sc))
                                .build());
                    }
                    sc.setOriginalShellDialect(store.getState().getEffectiveDialect());
                });
                h.onStartupFail(throwable -> {
                    // License failures leave the state untouched, so they are not recorded as a
                    // missing shell.
                    if (throwable instanceof LicenseRequiredException) {
                        return;
                    }

                    // Only an exec failure carrying this message sets shellMissing, which the
                    // provider shows as a failure badge.
                    var invalid = throwable.getMessage() != null && throwable.getMessage().contains("OCI runtime exec failed");
                    if (invalid) {
                        store.setState(store.getState().toBuilder()
                                .shellMissing(true)
                                .build());
                    }
                });
                return h;
            }

            @Override
            public ShellStore getParentStore() {
                // Follows the pod, cluster and kubectl command entries to the host shell store on
                // which kubectl itself runs.
                return ((K8sCmdStore) ((K8sClusterStore) ((K8sPodStore) store.getPod().getStore()).getCluster().getStore()).getCmd().getStore()).getHost().getStore();
            }
        };
    }

    @Override
    public String getImageName() {
        return getState().getImageName();
    }
}
