/*
 * Registers an action that opens a data store's file in Windsurf. Both setup and launching go
 * through the shared EditorLauncher.windsurf instance.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.hub.action.ActionProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.ext.DataStore;
import io.miraria.core.FilePath;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class SshWindsurfActionProvider implements ActionProvider {

    @Override
    public void init() {
        EditorLauncher.windsurf.init();
    }

    @Jacksonized
    @SuperBuilder
    @JsonTypeName("openWindsurf")
    public static class Action extends StoreAction<DataStore> {

        /**
         * Path handed to the launcher. Jackson fills it when reading an action of type
         * "openWindsurf".
         */
        FilePath file;

        @Override
        public void executeImpl() throws Exception {
            EditorLauncher.windsurf.launch(ref.getStore(), file);
        }
    }
}
