/*
 * Describes the Kubernetes cluster store type to the application: its list entry and child toggle,
 * status icon, information line, edit dialog, sharing rules, icon name and default instance. Every
 * cluster store references a K8sCmdStore entry. That entry serves as its display parent, and the
 * dialog and the default store reach the shell host through it. Status and information text are
 * derived from the persistent K8sClusterState, and the child toggle writes back to it.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.comp.Comp;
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
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.proc.k8s.K8sClusterStore.K8sClusterState;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public final class KubernetesClusterProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.KUBERNETES;
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection section, boolean preferLarge) {
        // The toggle reads showNonRunning from the cluster state. A change builds a new state with
        // toBuilder, because the state object is only ever replaced, never modified.
        var toggle = StoreToggleComp.childrenToggle(
                null,
                true,
                section,
                s -> ((K8sClusterState) s.getState()).isShowNonRunning(),
                (store, aBoolean) -> {
                    store.setState(
                            ((K8sClusterState) store.getState()).toBuilder().showNonRunning(aBoolean).build());
                });
        return StoreEntryComp.create(section, toggle, preferLarge);
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // Maps the persistent state to an icon: reachable true gives SUCCESS, false gives FAILURE,
        // and null, meaning never set, gives OTHER.
        var shown = BindingsHelper.map(w.getPersistentState(), o -> {
            var k = (K8sClusterState) o;
            // The null check has to come first, because unboxing a null Boolean in the next test
            // would throw.
            if (k.getReachable() != null) {
                if (k.getReachable()) {
                    return SystemStateComp.State.SUCCESS;
                } else {
                    return SystemStateComp.State.FAILURE;
                }
            }

            return SystemStateComp.State.OTHER;
        });
        return new SystemStateComp(shown);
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
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var typed = store.getStore().<K8sClusterStore>asNeeded();
        // Clusters are displayed beneath the kubectl command entry they reference.
        return typed.getCmd().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> pr) {
        var k = (K8sClusterStore) pr.getValue().asNeeded();

        SimpleObjectProperty<DataStoreEntryRef<ShellStore>> cmd;
        // When the cluster already has a command store, the host field starts with that store's
        // host; otherwise it starts empty.
        if (k.getCmd() != null) {
            var cmdStore = k.getCmd().getStore().<K8sCmdStore>asNeeded();
            cmd = new SimpleObjectProperty<>(cmdStore.getHost());
        } else {
            cmd = new SimpleObjectProperty<>(null);
        }

        var context = new SimpleStringProperty(k.getContextName());
        var namespace = new SimpleStringProperty(k.getNamespaceName());
        // The stored config reference is turned into an absolute path for the file chooser; a
        // missing config stays null.
        var config = new SimpleObjectProperty<>(k.getConfigFile() != null ? k.getConfigFile().toAbsoluteFilePath(null) : null);

        // Files synced by the chooser go to the kubectl folder inside the data directory and keep
        // their own file names.
        var sync = ContextualFileReferenceSync.of(
                DataStorage.get().getDataDir().resolve("kubectl"), p -> p.getFileName().toString(), () -> false);

        // The host chooser is disabled whenever a command store is already set. The config chooser
        // only accepts a reference whose host equals the selected host, and it rejects everything
        // while no host is selected. Context is required, while namespace may stay empty.
        return new OptionsBuilder()
                .name("host")
                .description("k8sClusterHostDescription")
                .addComp(StoreChoiceComp.host(
                        cmd, StoreViewState.get().getAllConnectionsCategory()))
                .disable(k.getCmd() != null)
                .name("k8sConfigLocation")
                .description("k8sConfigLocationDescription")
                .addComp(new ContextualFileReferenceChoiceComp(
                        cmd,
                        config,
                        sync,
                        List.of(),
                        r -> cmd.get() != null && r.equals(cmd.get().get())),
                        config)
                .name("k8sClusterContext")
                .description("k8sClusterContextDescription")
                .addString(context)
                .nonNull()
                .name("k8sClusterNamespace")
                .description("k8sClusterNamespaceDescription")
                .addString(namespace)
                .bind(
                        () -> {
                            // The result keeps the command reference of the edited store. The host
                            // property only feeds the config file chooser.
                            return K8sClusterStore.builder()
                                    .cmd(k.getCmd())
                                    .configFile(ContextualFileReference.of(config.get()))
                                    .contextName(context.getValue())
                                    .namespaceName(namespace.getValue())
                                    .build();
                        },
                        pr)
                .buildDialog();
    }

    @Override
    public boolean isShareableFromLocalMachine() {
        return true;
    }

    @Override
    public boolean isShareable(DataStoreEntry store) {
        // A config file is required for sharing; without one the store is not shareable.
        var typed = store.getStore().<K8sClusterStore>asNeeded();
        var file = typed.getConfigFile();
        return file != null && file.isInDataDirectory();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        // Cluster name comes from the state, while context and namespace come from the store. A
        // null namespace is shown as default.
        return BindingsHelper.map(sec.getWrapper().getPersistentState(), o -> {
            var store = sec.getWrapper().getEntry().getStore().<K8sClusterStore>asNeeded();
            var state = (K8sClusterState) o;
            return new StoreStateFormat(
                            List.of(),
                            state.getClusterName(),
                            store.getContextName(),
                            store.getNamespaceName() != null ? store.getNamespaceName() : "default")
                    .format();
        });
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // For example, module name m gives "m:k8sCluster_icon.svg", because the id below is
        // k8sCluster.
        return getModuleName() + ":" + getId() + "_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // This K8sCmdStore for the local machine only serves as a lookup key for an existing
        // entry.
        var localMachineShell = K8sCmdStore.builder()
                .host(DataStorage.get().local().ref())
                .build();
        var entry =
                DataStorage.get().getStoreEntryIfPresent(localMachineShell, false).orElse(null);

        // If no matching local command entry exists, the default cluster store has no command
        // reference.
        return K8sClusterStore.builder()
                .cmd(entry != null ? entry.ref() : null)
                .build();
    }

    @Override
    public String getId() {
        return "k8sCluster";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(K8sClusterStore.class);
    }
}
