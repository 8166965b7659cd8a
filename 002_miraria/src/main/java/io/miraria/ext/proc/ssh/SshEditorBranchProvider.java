/*
 * Builds the hub menu branch that groups the per-editor remote-open actions for a store.
 * getChildren returns eight leaves, each tying one shared EditorLauncher to a supplier of its
 * action bound to the same entry ref. The branch itself has one fixed name and icon. A leaf is
 * shown only when its launcher's isSupported accepts the store, takes its label from the
 * launcher's name key, and builds its action only when createAction is called.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;

import java.util.List;
import java.util.function.Supplier;

import javafx.beans.value.ObservableValue;

public final class SshEditorBranchProvider implements HubBranchProvider<DataStore> {

    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<DataStore> ref) {
        // The actions are built with only the ref, so their file stays unset and launch receives a
        // null file, which toUnixPath passes on as null.
        return List.of(
                new SshEditorLeafProvider(EditorLauncher.vsCode, () -> SshVsCodeActionProvider.Action.builder()
                        .ref(ref)
                        .build()),
                new SshEditorLeafProvider(
                        EditorLauncher.vsCodeInsiders,
                        () -> SshVsCodeInsidersActionProvider.Action.builder()
                                .ref(ref)
                                .build()),
                new SshEditorLeafProvider(EditorLauncher.cursor, () -> SshCursorActionProvider.Action.builder()
                        .ref(ref)
                        .build()),
                new SshEditorLeafProvider(EditorLauncher.windsurf, () -> SshWindsurfActionProvider.Action.builder()
                    .ref(ref)
                    .build()),
                new SshEditorLeafProvider(EditorLauncher.kiro, () -> SshKiroActionProvider.Action.builder()
                        .ref(ref)
                        .build()),
                new SshEditorLeafProvider(EditorLauncher.trae, () -> SshTraeActionProvider.Action.builder()
                        .ref(ref)
                        .build()),
                new SshEditorLeafProvider(EditorLauncher.vsCodium, () -> SshVsCodiumActionProvider.Action.builder()
                        .ref(ref)
                        .build()),
                new SshEditorLeafProvider(EditorLauncher.antigravity, () -> SshAntigravityActionProvider.Action.builder()
                        .ref(ref)
                        .build()));
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DataStore> store) {
        return AppI18n.observable("openInVsCode");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DataStore> store) {
        return new LabelGraphic.IconGraphic("mdi2m-microsoft-visual-studio-code");
    }

    @Override
    public Class<DataStore> getApplicableClass() {
        // Applies to every store type; filtering happens per leaf through isApplicable.
        return DataStore.class;
    }

    /**
     * Adapts one launcher to the leaf interface and holds no state beyond that launcher and its
     * action supplier.
     */
    private static final class SshEditorLeafProvider implements HubLeafProvider<DataStore> {

        private final EditorLauncher launcher;
        private final Supplier<AbstractAction> actionSupplier;

        private SshEditorLeafProvider(EditorLauncher launcher, Supplier<AbstractAction> actionSupplier) {
            this.launcher = launcher;
            this.actionSupplier = actionSupplier;
        }

        @Override
        public AbstractAction createAction(DataStoreEntryRef<DataStore> ref) {
            // Each call yields a fresh action from the supplier; the ref argument goes unused
            // because the supplier already captured it.
            return actionSupplier.get();
        }

        @Override
        public boolean isApplicable(DataStoreEntryRef<DataStore> ref) {
            // Runs the cached path lookup on first use if init has not run yet.
            return launcher.isSupported(ref.getStore());
        }

        @Override
        public ObservableValue<String> getName(DataStoreEntryRef<DataStore> ref) {
            return AppI18n.observable(launcher.getNameKey());
        }

        @Override
        public LabelGraphic getIcon(DataStoreEntryRef<DataStore> ref) {
            return LabelGraphic.none();
        }

        @Override
        public Class<DataStore> getApplicableClass() {
            return DataStore.class;
        }
    }
}
