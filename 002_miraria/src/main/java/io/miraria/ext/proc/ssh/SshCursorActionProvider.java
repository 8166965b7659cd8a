/*
 * Registers an action that opens a file of a store through EditorLauncher.cursor, serialized under
 * the type name openCursor. The launcher is initialized when this provider is initialized.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.hub.action.ActionProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.ext.DataStore;
import io.miraria.core.FilePath;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class SshCursorActionProvider implements ActionProvider {

    @Override
    public void init() {
        EditorLauncher.cursor.init();
    }

    @JsonTypeName("openCursor")
    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<DataStore> {

        /**
         * Passed unchanged to the launcher. The action does not check it for null.
         */
        FilePath file;

        @Override
        public void executeImpl() throws Exception {
            EditorLauncher.cursor.launch(ref.getStore(), file);
        }
    }
}
