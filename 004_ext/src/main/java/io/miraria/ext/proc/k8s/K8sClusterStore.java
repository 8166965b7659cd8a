/*
 * Models one kubectl context, with an optional namespace and kubeconfig file, that is reached
 * through a command store entry; its pods are exposed as fixed children. listChildren gets a shell
 * on the command store's host and checks that any given kubeconfig exists. It then queries the
 * cluster, records its name, reachability and standard flag in the shared state, and lists the
 * pods. On any failure it marks the cluster unreachable and rethrows. The fixed id hashes only the
 * context fields, while equals and hashCode also compare cmd.
 */
package io.miraria.ext.proc.k8s;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@JsonTypeName("k8sCluster")
@Getter
public final class K8sClusterStore
        implements FixedChildStore,
                FixedHierarchyStore,
                SelfReferentialStore,
                StatefulDataStore<K8sClusterStore.K8sClusterState> {

    private final DataStoreEntryRef<K8sCmdStore> cmd;
    private final String contextName;
    private final String namespaceName;
    private final ContextualFileReference configFile;

    @Override
    public void checkComplete() throws Throwable {
        // Only cmd and contextName are required, and cmd must be a kubectl command store.
        // namespaceName and configFile may stay null. The check then also covers the referenced
        // command store.
        Validators.nonNull(cmd);
        Validators.isType(cmd, K8sCmdStore.class);

        Validators.nonNull(contextName);
        cmd.checkComplete();
    }

    /**
     * Each call builds a new KubectlCommandView on the given shell, scoped to this store's
     * kubeconfig, context and namespace.
     */
    public KubectlCommandView.ContextCommandView commandView(ShellControl shellControl) {
        return new KubectlCommandView(shellControl)
                .createContextView(configFile, contextName, namespaceName);
    }

    @Override
    public OptionalInt getFixedId() {
        // cmd is left out, so the same context reached through two command stores gets the same
        // id. Nulls hash to 0 here, so with all three fields null the id is 31*(31*(31*1)) =
        // 29791.
        return OptionalInt.of(Objects.hash(configFile, contextName, namespaceName));
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        // This resolves the same host shell as the pod actions, but through getCmd() instead of a
        // cast.
        var shell = getCmd().getStore().getHost().<ShellStore>getStore().getOrStartSession();
        var view = new KubectlCommandView(shell).createContextView(configFile, contextName, namespaceName);
        try {
            // A null configFile skips the check. A missing file is raised as an expected error
            // that names the absolute path and the host entry.
            if (configFile != null
                    && !shell.view().fileExists(configFile.toAbsoluteFilePath(shell))) {
                throw ErrorEventFactory.expected(new IllegalArgumentException("Kubeconfig file "
                        + (configFile.toAbsoluteFilePath(shell))
                        + " does not exist on host system "
                        + getCmd().getStore().getHost().get().getName()));
            }

            // The result of isStandardCluster is stored as the state's enterprise flag.
            var isStandard = view.isStandardCluster();
            var clusterName = view.getClusterNames();
            // toBuilder keeps showNonRunning and any other state fields, and overwrites only the
            // values just learned.
            setState(getState().toBuilder()
                    .clusterName(clusterName)
                    .reachable(true)
                    .enterprise(isStandard)
                    .build());
            // The store passes its own entry reference so that each listed pod can refer back to
            // this cluster.
            return view.listPods(getSelfEntry().ref());
        } catch (Exception e) {
            // Mark the cluster as unreachable before propagating the failure
            setState(getState().toBuilder().reachable(false).build());
            throw e;
        }
    }

    /**
     * This compares all four fields, cmd included, whereas getFixedId ignores cmd.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof K8sClusterStore)) return false;
        final K8sClusterStore other = (K8sClusterStore) o;
        final Object this$cmd = this.getCmd();
        final Object other$cmd = other.getCmd();
        if (this$cmd == null ? other$cmd != null : !this$cmd.equals(other$cmd)) return false;
        final Object this$contextName = this.getContextName();
        final Object other$contextName = other.getContextName();
        if (this$contextName == null ? other$contextName != null : !this$contextName.equals(other$contextName))
            return false;
        final Object this$namespaceName = this.getNamespaceName();
        final Object other$namespaceName = other.getNamespaceName();
        if (this$namespaceName == null ? other$namespaceName != null : !this$namespaceName.equals(other$namespaceName))
            return false;
        final Object this$configFile = this.getConfigFile();
        final Object other$configFile = other.getConfigFile();
        if (this$configFile == null ? other$configFile != null : !this$configFile.equals(other$configFile))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The fields are folded in the same order with factor 59, and a null field adds 43, which
        // keeps this consistent with equals.
        final int PRIME = 59;
        int result = 1;
        final Object $cmd = this.getCmd();
        result = result * PRIME + ($cmd == null ? 43 : $cmd.hashCode());
        final Object $contextName = this.getContextName();
        result = result * PRIME + ($contextName == null ? 43 : $contextName.hashCode());
        final Object $namespaceName = this.getNamespaceName();
        result = result * PRIME + ($namespaceName == null ? 43 : $namespaceName.hashCode());
        final Object $configFile = this.getConfigFile();
        result = result * PRIME + ($configFile == null ? 43 : $configFile.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "K8sClusterStore(cmd=" + this.getCmd() + ", contextName=" + this.getContextName() + ", namespaceName="
                + this.getNamespaceName() + ", configFile=" + this.getConfigFile() + ")";
    }

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Getter
    @EqualsAndHashCode(callSuper = true)
    public static final class K8sClusterState extends DataStoreState {

        private final String clusterName;
        /**
         * Boxed, so null can stand for a reachability that has not been determined yet.
         */
        private final Boolean reachable;
        /**
         * Only read here; neither listChildren nor mergeCopy derives it, as mergeCopy simply
         * copies the newer value.
         */
        private final boolean showNonRunning;
        private final boolean enterprise;

        @Override
        public DataStoreState mergeCopy(DataStoreState newer) {
            // The cast throws ClassCastException if the newer state is not a K8sClusterState.
            // clusterName and reachable go through useNewer, while showNonRunning and enterprise
            // always take the newer value.
            var s = (K8sClusterState) newer;
            return this.toBuilder()
                    .clusterName(useNewer(clusterName, s.clusterName))
                    .showNonRunning(s.showNonRunning)
                    .reachable(useNewer(reachable, s.reachable))
                    .enterprise(s.enterprise)
                    .build();
        }

        @Override
        public String toString() {
            return "K8sClusterStore.State(clusterName=" + getClusterName() + ", reachable=" + getReachable()
                    + ", showNonRunning=" + isShowNonRunning() + ", enterprise=" + isEnterprise() + ")";
        }
    }
}
