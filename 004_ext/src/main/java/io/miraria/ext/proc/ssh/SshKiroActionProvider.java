/*
 * Registers an action that opens a store's file in the Kiro editor. init prepares
 * EditorLauncher.kiro, and the Action, stored under the type name "openKiro", hands its store and
 * file to that launcher.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.hub.action.ActionProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.core.FilePath;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class SshKiroActionProvider implements ActionProvider {

    @Override
    public void init() {
        EditorLauncher.kiro.init();
    }

    @SuperBuilder
    @Jacksonized
    @JsonTypeName("openKiro")
    public static class Action extends StoreAction<DataStore> {

        /**
         * Filled in by the generated builder or on Jackson deserialization.
         */
        FilePath file;

        @Override
        public void executeImpl() throws Exception {
            EditorLauncher.kiro.launch(ref.getStore(), file);
        }
    }
}
