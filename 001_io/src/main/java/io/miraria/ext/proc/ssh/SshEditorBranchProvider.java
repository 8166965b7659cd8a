/*
 * Adds a hub menu branch that lists one entry for each external editor constant, eight in all.
 * Each leaf pairs an editor with a supplier that builds that editor's store action for the store
 * the branch was opened on. Whether a leaf is shown and what it is called both come from its
 * ExternalEditor, and the branch itself always uses one fixed label and icon.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;
import java.util.function.Supplier;

import javafx.beans.value.ObservableValue;

public final class SshEditorBranchProvider implements HubBranchProvider<DataStore> {

    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<DataStore> store) {
        return List.of(
                new SshEditorLeafProvider(
                        ExternalEditor.vsCode,
                        () -> SshVsCodeActionProvider.Action.builder()
                                .ref(store)
                                .build()),
                new SshEditorLeafProvider(
                        ExternalEditor.vsCodeInsiders,
                        () -> SshVsCodeInsidersActionProvider.Action.builder()
                                .ref(store)
                                .build()),
                new SshEditorLeafProvider(
                        ExternalEditor.cursor,
                        () -> SshCursorActionProvider.OpenCursorAction.builder()
                                .ref(store)
                                .build()),
                new SshEditorLeafProvider(
                        ExternalEditor.windsurf,
                        () -> SshWindsurfProvider.SshWindsurfAction.builder()
                                .ref(store)
                                .build()),
                new SshEditorLeafProvider(
                        ExternalEditor.kiro,
                        () -> SshKiroActionProvider.SshKiroAction.builder()
                                .ref(store)
                                .build()),
                new SshEditorLeafProvider(
                        ExternalEditor.trae,
                        () -> SshTraeActionProvider.OpenVsTraeAction.builder()
                                .ref(store)
                                .build()),
                new SshEditorLeafProvider(
                        ExternalEditor.vsCodium,
                        () -> SshVsCodiumActionProvider.SshVsCodiumAction.builder()
                                .ref(store)
                                .build()),
                new SshEditorLeafProvider(
                        ExternalEditor.antigravity,
                        () -> AntigravityActionProvider.OpenAntigravityAction.builder()
                                .ref(store)
                                .build()));
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DataStore> store) {
        // The branch label key is the same for every store, no matter which editors are installed.
        return AppI18n.observable("openInVsCode");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DataStore> store) {
        return new LabelGraphic.IconGraphic("mdi2m-microsoft-visual-studio-code");
    }

    @Override
    public Class<DataStore> getApplicableClass() {
        return DataStore.class;
    }

    /**
     * Adapts an ExternalEditor and an action supplier into a menu leaf, so eight editors share one
     * leaf class.
     */
    private static final class SshEditorLeafProvider implements HubLeafProvider<DataStore> {

        private final ExternalEditor editor;
        private final Supplier<AbstractAction> actionSupplier;

        private SshEditorLeafProvider(ExternalEditor editor, Supplier<AbstractAction> actionSupplier) {
            this.editor = editor;
            this.actionSupplier = actionSupplier;
        }

        @Override
        public AbstractAction createAction(DataStoreEntryRef<DataStore> ref) {
            return actionSupplier.get();
        }

        @Override
        public boolean isApplicable(DataStoreEntryRef<DataStore> entry) {
            return editor.isApplicable(entry.getStore());
        }

        @Override
        public ObservableValue<String> getName(DataStoreEntryRef<DataStore> store) {
            // The label key comes from the nameKey the editor constant was created with, for
            // example "cursor".
            return AppI18n.observable(editor.getNameKey());
        }

        @Override
        public LabelGraphic getIcon(DataStoreEntryRef<DataStore> store) {
            return LabelGraphic.none();
        }

        @Override
        public Class<DataStore> getApplicableClass() {
            return DataStore.class;
        }
    }
}
