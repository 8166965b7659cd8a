/*
 * Holds one shared observable list of roles for the UI, which RoleManager refills after it loads
 * or changes roles.
 */
package io.miraria.ext.auth.vault;

import io.miraria.app.platform.PlatformThread;

import java.time.Instant;
import java.util.Comparator;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.Getter;

@Getter
public final class RoleListState {

    private static final RoleListState INSTANCE = new RoleListState();

    public static RoleListState getInstance() {
        return INSTANCE;
    }

    private final ObservableList<Role> roles = FXCollections.observableArrayList();

    final void refreshRoles() {
        // The refill runs on the platform thread and blocks the caller until it is done, so
        // observers are only touched on that thread. Roles are ordered by creation time, and a
        // null creation time counts as the epoch, which sorts those roles first.
        PlatformThread.runLaterIfNeededBlocking(() -> {
            var m = RoleManager.getInstance();
            roles.setAll(m.getRoles().stream()
                    .sorted(Comparator.comparing(r -> r.getCreated() != null ? r.getCreated() : Instant.EPOCH))
                    .toList());
        });
    }
}
