/*
 * Hooks Windsurf into the action system: init initializes SshActions.WINDSURF, and WindsurfAction,
 * serialized under the type name openWindsurf, passes its store and file to
 * SshActions.WINDSURF.open.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.action.ActionProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.core.FilePath;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class WindsurfProvider implements ActionProvider {

    @Override
    public void init() {
        SshActions.WINDSURF.init();
    }

    @Jacksonized
    @SuperBuilder
    @JsonTypeName("openWindsurf")
    public static class WindsurfAction extends StoreAction<DataStore> {

        /**
         * Handed unchanged to open, together with the referenced store.
         */
        FilePath file;

        @Override
        public void executeImpl() throws Exception {
            SshActions.WINDSURF.open(ref.getStore(), file);
        }
    }
}
