/*
 * Builds a hub menu branch that groups one leaf per external editor, where each leaf opens the
 * selected store entry in that editor. getChildren pairs each editor with a supplier that builds
 * that editor's own action for the given ref. Each leaf is shown only when its editor supports the
 * entry's store. The branch label and icon are fixed and do not depend on the entry.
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

/**
 * Branch node whose children are the editor leaves; it applies to every DataStore, so filtering
 * happens per leaf.
 */
public final class SshEditorsBranchProvider implements HubBranchProvider<DataStore> {

    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<DataStore> ref) {
        // List.of gives an immutable list. Each supplier captures this method's ref and builds its
        // action only when createAction is called, so no action is created just to render the
        // menu. The builders never set a file, so the actions run with a null file.
        return List.of(
                new EditorLeafProvider(ExternalEditor.vsCode, () -> SshVsCodeActionProvider.Action
                        .builder()
                        .ref(ref)
                        .build()),
                new EditorLeafProvider(ExternalEditor.vsCodeInsiders, () -> SshVsCodeInsidersActionProvider.Action
                        .builder()
                        .ref(ref)
                        .build()),
                new EditorLeafProvider(ExternalEditor.cursor, () -> SshCursorActionProvider.Action
                        .builder()
                        .ref(ref)
                        .build()),
                new EditorLeafProvider(ExternalEditor.windsurf, () -> SshWindsurfActionProvider.Action
                        .builder()
                        .ref(ref)
                        .build()),
                new EditorLeafProvider(ExternalEditor.kiro, () -> SshKiroActionProvider.Action
                        .builder()
                        .ref(ref)
                        .build()),
                new EditorLeafProvider(ExternalEditor.trae, () -> SshTraeActionProvider.Action
                        .builder()
                        .ref(ref)
                        .build()),
                new EditorLeafProvider(ExternalEditor.vsCodium, () -> SshVsCodiumActionProvider.Action
                        .builder()
                        .ref(ref)
                        .build()),
                new EditorLeafProvider(ExternalEditor.antigravity, () -> SshAntigravityActionProvider.Action
                        .builder()
                        .ref(ref)
                        .build()));
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DataStore> ref) {
        // The branch label uses one fixed translation key for every entry, whichever editors end
        // up listed under it.
        return AppI18n.observable("openInVsCode");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DataStore> ref) {
        // The icon is a fixed icon name and does not vary with the editors that are shown.
        return new LabelGraphic.IconGraphic("mdi2m-microsoft-visual-studio-code");
    }

    @Override
    public Class<DataStore> getApplicableClass() {
        return DataStore.class;
    }

    /**
     * Leaf pairing an editor with the action factory for one entry. Instances live only inside the
     * list built by getChildren.
     */
    private record EditorLeafProvider(ExternalEditor editor, Supplier<AbstractAction> actionSupplier)
            implements HubLeafProvider<DataStore> {

        @Override
        public AbstractAction createAction(DataStoreEntryRef<DataStore> ref) {
            // The ref argument is ignored. The returned action is bound to the ref captured when
            // getChildren built this leaf.
            return actionSupplier.get();
        }

        @Override
        public boolean isApplicable(DataStoreEntryRef<DataStore> ref) {
            // Visibility is delegated to the editor's own check against the entry's store, so
            // unsupported editors drop out of the branch.
            return editor.supports(ref.getStore());
        }

        @Override
        public ObservableValue<String> getName(DataStoreEntryRef<DataStore> ref) {
            // The leaf label comes from the editor's name key rather than a fixed key.
            return AppI18n.observable(editor.getNameKey());
        }

        @Override
        public LabelGraphic getIcon(DataStoreEntryRef<DataStore> ref) {
            // Leaves carry no icon of their own.
            return LabelGraphic.none();
        }

        @Override
        public Class<DataStore> getApplicableClass() {
            return DataStore.class;
        }
    }
}
