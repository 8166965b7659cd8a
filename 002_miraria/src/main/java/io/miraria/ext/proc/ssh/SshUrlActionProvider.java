/*
 * Handles ssh-scheme launcher URLs by turning each one into a serializable action that opens a
 * quick connect for the address.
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
public class SshUrlActionProvider implements LauncherUrlProvider {

    @Override
    public AbstractAction createAction(URI uri) {
        // The URI is stored as is; conversion waits until the action runs.
        return Action.builder().uri(uri).build();
    }

    @Override
    public String getScheme() {
        return "ssh";
    }

    @Override
    public String getId() {
        return "openSshUrl";
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends SerializableAction {

        URI uri;

        @Override
        public void executeImpl() {
            // Does nothing when no URI was set.
            if (uri == null) {
                return;
            }

            // Turn the URL into a quick connect string, e.g. ssh://user@host -> ssh user@host
            StoreQuickConnect.launchQuickConnect(uri.toString().replace("ssh://", "ssh "));
        }
    }
}
