/*
 * Holds the process-wide observable list of vault users and builds the user settings content from
 * it. refresh copies the handler's users into the list on the platform thread, blocking the caller
 * until done, and can flag that a restart is required. createContent shows the add prompt while
 * the list is empty and the user list otherwise; both bindings track the same list, so exactly one
 * is visible at a time.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.MultiContentComp;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.prefs.AppPrefs;

import java.util.LinkedHashMap;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.Getter;

@Getter
public final class UserManager {

    private static final UserManager INSTANCE = new UserManager();

    public static UserManager getInstance() {
        return INSTANCE;
    }

    private final ObservableList<StoredUser> observableUsers = FXCollections.observableArrayList();

    void refresh(boolean restart) {
        PlatformThread.runLaterIfNeededBlocking(() -> {
            var u = UserStorageHandler.getHandler();
            observableUsers.setAll(u.getUsers());
            if (restart) {
                AppPrefs.get().getRequiresRestart().set(true);
            }
        });
    }

    public Comp<?> createContent() {
        var map = new LinkedHashMap<Comp<?>, ObservableValue<Boolean>>();
        map.put(new AddUserComp(), Bindings.isEmpty(observableUsers));
        map.put(new UserListComp(), Bindings.isNotEmpty(observableUsers));
        return new MultiContentComp(false, map, false);
    }

}
