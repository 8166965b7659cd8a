/*
 * Builds one tile in the user list: the name with an active marker, a subtitle and icon that
 * follow the vault authentication preference, and three icon buttons. Login restarts the
 * application as the selected user after shutdown. Edit opens the edit dialog only for the active
 * user authenticated by password. Delete asks for confirmation, then removes the user on a
 * background thread. The disabled states and the name text are computed once, when the tile is
 * built, from the handler's active user and the group settings' user list.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.SimpleComp;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.comp.base.IconButtonComp;
import io.miraria.app.comp.base.TileButtonComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppRestart;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.prefs.VaultAuthentication;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorageUserHandler;
import io.miraria.app.util.ThreadHelper;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.layout.Region;

public final class UserEntryComp extends SimpleComp {

    private final UserEntry user;

    public UserEntryComp(UserEntry user) {
        this.user = user;
    }

    @Override
    protected Region createSimple() {
        // The cast requires the registered handler to be this package's UserStorageHandler; any
        // other handler throws ClassCastException here.
        var storage = (UserStorageHandler) DataStorageUserHandler.getInstance();
        var known = new ArrayList<>(GroupSettings.get().getUsers());
        // True for a user in the group settings list who is not the active user. Such entries get
        // edit and delete disabled.
        var isLegacy = !user.equals(storage.getActiveUser()) && known.contains(user);

        Comp<?> connect;
        {
            connect = new IconButtonComp(new LabelGraphic.IconGraphic("mdi2l-login-variant"), () -> {
                        // Matches the disabled state set below, so clicking on the active user
                        // does nothing.
                        if (user.equals(storage.getActiveUser())) {
                            return;
                        }

                        // The restart runs only after the application has shut down. The command
                        // is built from the user's name and the local shell's dialect, so the new
                        // instance starts as that user.
                        AppOperationMode.executeAfterShutdown(() -> {
                            try (var sc = LocalShell.getShell().start()) {
                                sc.command(
                                                AppRestart.getBackgroundRestartCommand(
                                                        user.getName(), sc.getShellDialect()))
                                        .execute();
                            }
                        });
                    })
                    .descriptor(d -> d.nameKey("loginAs"));
            // A fixed wrapper, evaluated once, so it does not follow later changes of the active
            // user.
            connect.disable(new ReadOnlyBooleanWrapper(user.equals(storage.getActiveUser())));
        }
        Comp<?> edit;
        {
            edit = new IconButtonComp(new LabelGraphic.IconGraphic("mdal-edit"), () -> {
                        // Only the active user can be edited, and only with password
                        // authentication; otherwise the click does nothing.
                        if (!user.equals(storage.getActiveUser())) {
                            return;
                        }

                        if (user.getAuthMethod() instanceof UserAuthMethod.Password) {
                            UserEditDialog.show();
                        }
                    })
                    .descriptor(d -> d.nameKey("edit"));
            edit.disable(new ReadOnlyBooleanWrapper(isLegacy));
        }
        Comp<?> delete;
        {
            delete = new IconButtonComp(new LabelGraphic.IconGraphic("mdal-delete_outline"), () -> {
                        // The confirmation key depends on group mode as read at click time, not at
                        // build time.
                        if (!AppDialog.confirm(
                                AppPrefs.get().vaultAuthentication().getValue() == VaultAuthentication.GROUP
                                        ? "groupDeletion"
                                        : "userDeletion")) {
                            return;
                        }

                        // Deletion runs on a background thread after confirmation, so the storage
                        // work does not block the UI thread.
                        ThreadHelper.runAsync(() -> {
                            storage.deleteUser(user);
                        });
                    })
                    .disable(new ReadOnlyBooleanWrapper(isLegacy))
                    .descriptor(d -> d.nameKey("delete"));
        }

        var controls = new HorizontalComp(List.of(connect, edit, delete));
        controls.spacing(7);

        // For the active user "alice", the text becomes "alice (" followed by the translated
        // "active" word and ")"; any other user shows the bare name.
        var name = user.getName() + (user.equals(storage.getActiveUser()) ? (" (" + AppI18n.get("active") + ")") : "");
        // A live mapping of the preference, so the subtitle and icon below update when the mode
        // changes.
        var vaultAuth = BindingsHelper.map(
                AppPrefs.get().vaultAuthentication(), val -> val == VaultAuthentication.GROUP);
        var comp = new TileButtonComp(
                new ReadOnlyStringWrapper(name),
                AppI18n.observable(vaultAuth.map(b -> b ? "vaultGroup" : (storage.isLegacy() ? "vaultUserLegacy" : "vaultUser"))),
                vaultAuth.map(b -> b ? "mdi2a-account-group" : "mdi2a-account"),
                null);
        comp.setRight(controls);
        comp.setIconSize(1.0);
        comp.maxWidth(2000);
        return comp.createRegion();
    }
}
