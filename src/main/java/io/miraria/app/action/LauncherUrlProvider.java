package io.miraria.app.action;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.hub.action.ActionProvider;

import java.net.URI;
import java.util.Optional;

/**
 * Handles the URLs of one scheme that the program is opened with, for example {@code ssh://user@host}.
 */
public interface LauncherUrlProvider extends ActionProvider {

    static Optional<LauncherUrlProvider> byScheme(String scheme) {
        return ActionProvider.getAll().stream()
                .filter(p -> p instanceof LauncherUrlProvider l && l.getScheme().equalsIgnoreCase(scheme))
                .map(p -> (LauncherUrlProvider) p)
                .findFirst();
    }

    String getScheme();

    AbstractAction createAction(URI uri);
}
