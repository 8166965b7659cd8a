/*
 * Holds the observable user list that the UI binds to; it holds either no entries or the handler's
 * one user.
 */
package io.miraria.ext.auth.vault;

import io.miraria.app.platform.PlatformThread;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.Getter;

public final class VaultUserStore  {

    private static final VaultUserStore INSTANCE = new VaultUserStore();

    public static VaultUserStore getInstance() {
        return INSTANCE;
    }

    @Getter
    private final ObservableList<VaultUser> users = FXCollections.observableArrayList();

    /**
     * Rebuilds the list from UserAccessHandler's user through
     * PlatformThread.runLaterIfNeededBlocking; the handler calls this after each change to that
     * user.
     */
    final void refresh() {
        PlatformThread.runLaterIfNeededBlocking(() -> {
            var dh = UserAccessHandler.getInstance();
            if (dh.getUser() != null) {
                users.setAll(dh.getUser());
            } else {
                users.clear();
            }
        });
    }
}
