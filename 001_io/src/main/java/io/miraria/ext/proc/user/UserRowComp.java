/*
 * Renders one vault user as a tile with login, edit and delete icon buttons. The row compares its
 * user with the handler's current user to mark it active, to disable login for it and to decide
 * which actions apply. Removal also requires the user to be in the state's user list. Logging in
 * as another user schedules a background restart of the application under that user's name after
 * shutdown. Deletion asks for confirmation and then runs on a background thread. The tile's
 * subtitle and icon follow the vault authentication preference as it changes.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.comp.base.IconButtonComp;
import io.miraria.app.comp.base.TileButtonComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppProperties;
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

public final class UserRowComp extends SimpleRegionBuilder {

    private final User user;

    public UserRowComp(User user) {
        this.user = user;
    }

    @Override
    protected Region createSimple() {
        // Here user is the handler, while this.user is the row's record, and the this prefix keeps
        // the two apart throughout.
        var user = (VaultUserHandler) DataStorageUserHandler.getInstance();
        // A copy of the list, taken once when the row is built.
        var users = new ArrayList<>(VaultUserState.getInstance().getUserList());
        // True only for a listed user other than the active one. For the active user's own row it
        // is false.
        var removable = !this.user.equals(user.getCurrentUser()) && users.contains(this.user);
        var login = new IconButtonComp(new LabelGraphic.IconGraphic("mdi2l-login-variant"), () -> {
            // Already running as this user, so no restart is needed.
            if (this.user.equals(user.getCurrentUser())) {
                return;
            }

            // Restart the application in the background as the selected user
            AppOperationMode.executeAfterShutdown(() -> {
                // The shell is opened and closed inside the shutdown task, and the restart command
                // keeps the same data directory and passes this user's name.
                try (var proc = LocalShell.getShell().start()) {
                    proc.command(AppRestart.getBackgroundRestartCommand(
                                    AppProperties.get().getDataDir(), this.user.getName(), proc.getShellDialect()))
                            .execute();
                }
            });
        });
        login.describe(d -> d.nameKey("loginAs"));
        // Fixed at build time: the wrapper doesn't update if the current user changes later.
        login.disable(new ReadOnlyBooleanWrapper(this.user.equals(user.getCurrentUser())));
        var rename = new IconButtonComp(new LabelGraphic.IconGraphic("mdal-edit"), () -> {
            // Only the active user with a password method opens the secret change modal. Any other
            // click does nothing.
            if (this.user.equals(user.getCurrentUser())) {
                if (this.user.getAuthMethod() instanceof UserAuthMethod.PasswordAuthMethod) {
                    SecretChangeModal.showSecretChangeModal();
                }
            }
        });
        rename.describe(d -> d.nameKey("edit"));
        // Uses the same flag as delete, so editing is disabled exactly where deletion is enabled.
        rename.disable(new ReadOnlyBooleanWrapper(removable));
        var remove = new IconButtonComp(new LabelGraphic.IconGraphic("mdal-delete_outline"), () -> {
            // The preference decides which confirmation text appears.
            var group = AppPrefs.get().vaultAuthentication().getValue() == VaultAuthentication.GROUP;
            if (!AppDialog.confirm(group ? "groupDeletion" : "userDeletion")) {
                return;
            }

            // Removal runs off the FX thread, and only after confirmation.
            ThreadHelper.runAsync(() -> {
                user.removeUser(this.user);
            });
        });
        remove.disable(new ReadOnlyBooleanWrapper(removable));
        remove.describe(d -> d.nameKey("delete"));

        var buttons = new HorizontalComp(List.of(login, rename, remove));
        buttons.spacing(7.0);

        // The active user's name gets the localized active word appended in parentheses.
        var text = this.user.getName()
                + (this.user.equals(user.getCurrentUser()) ? " (" + AppI18n.get("active") + ")" : "");
        var group = BindingsHelper.map(
                        AppPrefs.get().vaultAuthentication(),
                        authentication -> authentication == VaultAuthentication.GROUP);

        var comp = new TileButtonComp(
                new ReadOnlyStringWrapper(text),
                AppI18n.observable(group.map(gr -> {
                    // Group mode wins. Otherwise the handler's legacy flag, not this row's user,
                    // chooses between the two user subtitles.
                    if (gr) {
                        return "vaultGroup";
                    }

                    if (user.isLegacy()) {
                        return "vaultUserLegacy";
                    }

                    return "vaultUser";
                })),
                group.map(aBoolean -> aBoolean ? "mdi2a-account-group" : "mdi2a-account"),
                null);
        comp.setRight(buttons);
        comp.setIconSize(1.0);
        // Caps how wide the tile can stretch inside its container.
        comp.maxWidth(2000);
        return comp.build();
    }
}
