/*
 * Handles "sftp" URIs given to the launcher by wrapping each one in a serializable action. Running
 * that action forwards the address to the quick-connect launcher.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.action.LauncherUrlProvider;
import io.miraria.app.action.SerializableAction;
import io.miraria.app.hub.creation.StoreQuickConnect;

import java.net.URI;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
public class SftpUrlActionProvider implements LauncherUrlProvider {

    @Override
    public String getScheme() {
        return "sftp";
    }

    @Override
    public AbstractAction createAction(URI uri) {
        return Action.builder().uri(uri).build();
    }

    @Override
    public String getId() {
        return "openSftpUrl";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends SerializableAction {

        URI uri;

        @Override
        public void executeImpl() {
            // A deserialized action without a URI does nothing.
            if (uri == null) {
                return;
            }

            StoreQuickConnect.launchQuickConnect(uri.toString().replace("sftp://", "sftp "));
        }
    }
}
