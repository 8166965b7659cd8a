/*
 * Registers the "k8sCluster" store type: a default store, an icon path, its categories, a display
 * parent, info badges and a toggle for showing non-running children. The parent of a cluster is
 * the kubectl command entry it references. The creation dialog keeps JavaFX properties for the
 * selected host, that host's command entry, the config file, the context and the namespace. The
 * options builder's bind step turns them back into a K8sClusterStore. A listener on the host
 * property swaps the command entry: it reuses a stored one for the same host or creates and
 * registers a new one, which it deletes again when the host changes later.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.comp.base.ContextualFileReferenceChoiceComp;
import io.miraria.app.comp.base.ContextualFileReferenceSync;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreAccessScope;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FilePath;
import io.miraria.app.ext.GuiDialog;

import java.nio.file.Path;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class K8sClusterProvider implements DataStoreProvider {

    @Override
    public String getId() {
        return "k8sCluster";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(K8sClusterStore.class);
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // Joins the module name and the id, giving "<module>:k8sCluster_icon.svg".
        return getModuleName() + ":" + getId() + "_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // The default store has no command entry and no config file, and uses "default" for both
        // the context and the namespace; the category argument is ignored.
        return K8sClusterStore.builder()
                .contextName("default")
                .namespaceName("default")
                .build();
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
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        // Clusters are shown nested under their kubectl command entry, so a store without a
        // command has no display parent.
        var k8sClusterStore = store.getStore().<K8sClusterStore>asNeeded();
        return k8sClusterStore.getCmd();
    }

    @Override
    public boolean isSyncable(DataStoreEntry entry) {
        var k8sClusterStore = entry.getStore().<K8sClusterStore>asNeeded();
        // Only stores whose config file reference lies inside the data directory can be synced; a
        // missing file or one stored elsewhere makes the entry non-syncable.
        return k8sClusterStore.getConfigFile() != null && k8sClusterStore.getConfigFile().isInDataDirectory();
    }

    @Override
    public boolean isSyncableFromLocalMachine() {
        return true;
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        // The host starts as the host of the existing command entry. The command starts as that
        // entry itself. createdCmd records an entry this dialog made, so the listener can tell it
        // apart from one found in storage.
        var initialStore = store.getValue().<K8sClusterStore>asNeeded();
        var selectedHost = new SimpleObjectProperty<DataStoreEntryRef<ShellStore>>(
                initialStore.getCmd() != null
                        ? initialStore.getCmd().getStore().getHost()
                        : null);
        var cmd = new SimpleObjectProperty<>(initialStore.getCmd() != null ? initialStore.getCmd().get() : null);
        var createdCmd = new SimpleObjectProperty<DataStoreEntry>();
        // Swap the kubectl command entry whenever the selected host changes
        selectedHost.addListener((observable, oldValue, newValue) -> {
            // Each host change deletes the entry held so far from storage only if it was created
            // here. Looked-up entries stay.
            if (cmd.getValue() != null && cmd.getValue() == createdCmd.getValue()) {
                DataStorage.get().deleteStoreEntry(cmd.getValue());
            }

            // A cleared host leaves no command entry, after any entry created here has been
            // deleted above.
            if (newValue == null) {
                cmd.setValue(null);
                return;
            }

            var cmdStore =
                    K8sCmdStore.builder().host(newValue).build();
            // Looks for an already stored command with the same host, so choosing the same host
            // twice does not create a second entry.
            var found = DataStorage.get().getStoreEntryIfPresent(cmdStore, false);
            if (found.isPresent()) {
                cmd.setValue(found.get());
            } else {
                // The new entry is added to storage at once under the name "Kubernetes" and
                // remembered in createdCmd, so the next host change deletes it.
                var e = DataStoreEntry.createNew("Kubernetes", cmdStore);
                DataStorage.get().addStoreEntryIfNotPresent(e);
                createdCmd.setValue(e);
                cmd.setValue(e);
            }
        });
        var contextName = new SimpleStringProperty(initialStore.getContextName());
        var namespaceName = new SimpleStringProperty(initialStore.getNamespaceName());
        // The stored reference is resolved to an absolute path for the file chooser; it stays null
        // when no file was set.
        var configFile = new SimpleObjectProperty<FilePath>(
                initialStore.getConfigFile() != null ? initialStore.getConfigFile().toAbsoluteFilePath(null) : null);
        // Synced config files go into the "kubectl" folder of the data directory, are keyed by
        // their file name and use the encryption access scope.
        var fileSync = ContextualFileReferenceSync.<Path>of(
                DataStorage.get().getDataDir().resolve("kubectl"), p -> p.getFileName()
                        .toString(), () -> DataStoreAccessScope.encryption());

        // The host chooser is disabled when the store already has a command entry, so for such
        // stores the host listener never fires. The context must be non-null, while the namespace
        // may stay empty.
        return new OptionsBuilder()
                .name("host")
                .description("k8sClusterHostDescription")
                .addComp(
                        new StoreChoiceComp<>(
                                model.getExistingEntry(),
                                selectedHost,
                                ShellStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory(),
                                DataStoreCreationCategory.HOST),
                        selectedHost)
                .disable(initialStore.getCmd() != null)
                .name("k8sConfigLocation")
                .description("k8sConfigLocationDescription")
                .addComp(
                        new ContextualFileReferenceChoiceComp(
                                selectedHost,
                                configFile,
                                fileSync,
                                List.of(),
                                entry -> {
                                    // True only for the entry of the currently selected host, and
                                    // false for every entry while no host is chosen.
                                    return (selectedHost.get() != null
                                            && entry.equals(selectedHost.get().get()));
                                },
                                false),
                        configFile)
                .name("k8sClusterContext")
                .description("k8sClusterContextDescription")
                .addString(contextName)
                .nonNull()
                .name("k8sClusterNamespace")
                .description("k8sClusterNamespaceDescription")
                .addString(namespaceName)
                .bind(
                        () -> {
                            var cmdRef = cmd.get();
                            var cf = ContextualFileReference.of(configFile.get());
                            // Rebuilt from the current property values each time the bind step
                            // runs, and written into the store property; with no host chosen the
                            // command reference is null.
                            var cluster = K8sClusterStore.builder()
                                    .cmd(cmdRef != null ? cmdRef.ref() : null)
                                    .configFile(cf)
                                    .contextName(contextName.getValue())
                                    .namespaceName(namespaceName.getValue())
                                    .build();
                            return cluster;
                        },
                        store)
                .buildDialog();
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.KUBERNETES;
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        var store = section.getEntry().getStore().<K8sClusterStore>asNeeded();
        var state = store.getState();
        // Shows the cluster name from state as a success badge, and the context and namespace as
        // setting badges; a null namespace is displayed as "default", matching defaultStore.
        return StoreEntryInformation.of(
                StoreEntryBadge.ofSuccess(state.getClusterName()),
                StoreEntryBadge.ofSetting(store.getContextName()),
                StoreEntryBadge.ofSetting(store.getNamespaceName() != null ? store.getNamespaceName() : "default"));
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection section, boolean preferLarge) {
        // The toggle reads showNonRunning from the state. When flipped, it replaces the state with
        // a toBuilder copy that has only that flag changed, instead of mutating the existing state
        // object.
        var b = StoreToggleComp.childrenToggle(
                true,
                section,
                (K8sClusterStore store) -> store.getState().isShowNonRunning(),
                (K8sClusterStore storeEntryStore, Boolean showNonRunning) -> {
                    var newState = storeEntryStore
                            .getState()
                            .toBuilder()
                            .showNonRunning(showNonRunning)
                            .build();
                    storeEntryStore.setState(newState);
                });
        return StoreEntryComp.create(section, b, preferLarge);
    }
}
