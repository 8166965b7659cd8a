/*
 * Provides the store action serialized as "openAntigravity". init prepares the antigravity editor
 * launcher, and executing an action hands the referenced store and its file path to that same
 * launcher.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.hub.action.ActionProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.ext.DataStore;
import io.miraria.core.FilePath;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public class SshAntigravityActionProvider implements ActionProvider {

    @Override
    public void init() {
        EditorLauncher.antigravity.init();
    }

    @JsonTypeName("openAntigravity")
    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<DataStore> {

        FilePath file;

        @Override
        public void executeImpl() throws Exception {
            EditorLauncher.antigravity.launch(ref.getStore(), file);
        }
    }
}
