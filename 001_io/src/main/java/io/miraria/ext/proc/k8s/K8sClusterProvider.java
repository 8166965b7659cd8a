/*
 * Adds the "k8sCluster" store type, backed by ClusterStore, to the connection hub. The hub row
 * shows a reachability indicator, a toggle for non-running children, and an information line built
 * from the cluster name, context and namespace. The creation dialog edits host, kubeconfig
 * location, context and namespace. Its bound supplier turns these into a new ClusterStore, and
 * when no kubectl command entry exists yet it finds or adds a K8sCmdStore entry for the chosen
 * host. That command entry becomes the cluster's parent in the hub, and defaultStore links to the
 * local machine's command entry when one is already stored.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.base.ContextualFileReferenceChoiceComp;
import io.miraria.app.comp.base.ContextualFileReferenceSync;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.core.FilePath;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public final class K8sClusterProvider implements DataStoreProvider {

    @Override
    public String getId() {
        return "k8sCluster";
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.KUBERNETES;
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(ClusterStore.class);
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection sec, boolean preferLarge) {
        // The toggle reads showNonRunning from each child's ClusterState and writes it back. Both
        // lambdas cast the state without a check, so every entry in this section must hold a
        // ClusterState.
        return StoreEntryComp.create(
                sec,
                StoreToggleComp.childrenToggle(
                        true,
                        sec,
                        s -> ((ClusterStore.ClusterState) s.getState()).isShowNonRunning(),
                        (s, b) -> {
                            // The state is immutable, so a copy with only showNonRunning changed
                            // replaces it and keeps reachable and the other fields.
                            s.setState(((ClusterStore.ClusterState) s.getState())
                                    .toBuilder()
                                    .showNonRunning(b)
                                    .build());
                        }),
                preferLarge);
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper wrapper) {
        // Recomputed on every persistent state change: reachable true gives SUCCESS, false gives
        // FAILURE, and null gives OTHER.
        var map = BindingsHelper.map(wrapper.getPersistentState(), s -> {
            var state = ((ClusterStore.ClusterState) s);
            if (state.getReachable() != null) {
                return state.getReachable() ? SystemStateComp.State.SUCCESS : SystemStateComp.State.FAILURE;
            } else {
                return SystemStateComp.State.OTHER;
            }
        });
        return new SystemStateComp(map);
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.CLUSTER;
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // Yields "<module name>:k8sCluster_icon.svg". K8sCmdProvider names the same file with a
        // fixed "proc" prefix.
        return getModuleName() + ":" + getId() + "_icon.svg";
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // Nests the cluster under the kubectl command entry its cmd reference points to. The
        // reference is read with no null check, so cmd must be set.
        var cluster = store.getStore().<ClusterStore>asNeeded();
        return cluster.getCmd().get();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        // The store is fetched again inside the mapping, so each state change formats the current
        // context and namespace. For example, context "prod" with no namespace formats as the
        // cluster name, "prod" and "default".
        return BindingsHelper.map(sec.getWrapper().getPersistentState(), s -> {
            var cluster = sec.getWrapper().getEntry().getStore().<ClusterStore>asNeeded();
            var state = ((ClusterStore.ClusterState) s);
            var formattter = new StoreStateFormat(
                    List.of(),
                    state.getClusterName(),
                    cluster.getContextName(),
                    cluster.getNamespaceName() != null ? cluster.getNamespaceName() : "default");
            return formattter.format();
        });
    }

    @Override
    public boolean isSyncableFromLocalMachine() {
        return true;
    }

    @Override
    public boolean isSyncable(DataStoreEntry store) {
        var cluster = store.getStore().<ClusterStore>asNeeded();
        // Only a config file held inside the data directory counts as syncable. A missing file or
        // one stored elsewhere returns false.
        if (cluster.getConfigFile() != null && cluster.getConfigFile().isInDataDirectory()) {
            return true;
        }
        return false;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        // Dialog fields are seeded from the current store value. The host comes from the existing
        // cmd entry, whose store is cast to K8sCmdStore.
        var propStore = p.getValue().<ClusterStore>asNeeded();
        var host = new SimpleObjectProperty<>(
                propStore.getCmd() != null
                        ? ((K8sCmdStore) propStore.getCmd().getStore()).getHost()
                        : null);
        var context = new SimpleStringProperty(propStore.getContextName());
        var namespace = new SimpleStringProperty(propStore.getNamespaceName());
        // The dialog edits an absolute path, which bind wraps back into a ContextualFileReference.
        var configFile = new SimpleObjectProperty<FilePath>(
                propStore.getConfigFile() != null
                        ? propStore.getConfigFile().toAbsoluteFilePath(null)
                        : null);
        // Synced kubeconfig files go into the "kubectl" folder under the data directory and keep
        // their own file name.
        var sync = ContextualFileReferenceSync.of(
                DataStorage.get().getDataDir().resolve("kubectl"),
                path -> path.getFileName().toString(),
                () -> false);
        // Host is locked once a cmd entry exists, because bind then keeps that entry and ignores
        // the host field.
        return new OptionsBuilder()
                .name("host")
                .description("k8sClusterHostDescription")
                .addComp(
                        new StoreChoiceComp<>(
                                store, host, ShellStore.class, null, StoreViewState.get().getAllConnectionsCategory()),
                        host)
                .disable(propStore.getCmd() != null)
                .name("k8sConfigLocation")
                .description("k8sConfigLocationDescription")
                .addComp(
                        new ContextualFileReferenceChoiceComp(
                                host, configFile, sync, List.of(), r -> {
                                    // True only when a host is selected and r equals the entry
                                    // that host reference resolves to. With no host it is always
                                    // false.
                                    if (host.get() != null
                                            && r.equals(host.get().get())) {
                                        return true;
                                    }
                                    return false;
                                }, false),
                        configFile)
                .name("k8sClusterContext")
                .description("k8sClusterContextDescription")
                .addString(context)
                .nonNull()
                .name("k8sClusterNamespace")
                .description("k8sClusterNamespaceDescription")
                .addString(namespace)
                .bind(
                        () -> {
                            // Runs each time the supplier is evaluated. With no existing cmd and a
                            // chosen host, it reuses a stored K8sCmdStore equal to one for that
                            // host, and otherwise adds a new entry named "Kubernetes". With no
                            // host it stays null.
                            var cmdEntry = propStore.getCmd() == null && host.get() != null
                                    ? DataStorage.get()
                                            .getStoreEntryIfPresent(
                                                    K8sCmdStore.builder().host(host.get()).build(), false)
                                            .orElseGet(() -> DataStorage.get()
                                                    .addStoreEntryIfNotPresent(DataStoreEntry.createNew(
                                                            "Kubernetes",
                                                            K8sCmdStore.builder().host(host.get()).build())))
                                    : null;
                            // Cmd precedence: the store's existing cmd first, then the entry
                            // resolved above, else null while no host is picked.
                            return ClusterStore.builder()
                                    .cmd(propStore.getCmd() != null
                                            ? propStore.getCmd()
                                            : cmdEntry != null ? cmdEntry.ref() : null)
                                    .configFile(ContextualFileReference.of(configFile.get()))
                                    .contextName(context.getValue())
                                    .namespaceName(namespace.getValue())
                                    .build();
                        },
                        p)
                .buildDialog();
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // This K8sCmdStore only serves as a lookup key and is never added to storage. If no local
        // entry exists, the default cluster has a null cmd.
        var host = K8sCmdStore.builder()
                .host(DataStorage.get().local().ref())
                .build();
        var entry = DataStorage.get().getStoreEntryIfPresent(host, false).orElse(null);
        var store = ClusterStore.builder().cmd(entry != null ? entry.ref() : null).build();
        return store;
    }
}
