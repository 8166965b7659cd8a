/*
 * Builds the list row for one vault user: a tile with the name, marked as "me" for the current
 * user, and edit and delete buttons on its right.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.comp.SimpleComp;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.comp.base.IconButtonComp;
import io.miraria.app.comp.base.TileButtonComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.storage.DataStorageUserHandler;
import io.miraria.app.util.LabelGraphic;

import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.layout.Region;

public final class UserRowComp extends SimpleComp {

    private final User user;

    public UserRowComp(User user) {
        this.user = user;
    }

    @Override
    protected Region createSimple() {
        var store = (UserStorageHandler) DataStorageUserHandler.getInstance();
        var edit = new IconButtonComp(new LabelGraphic.IconGraphic("mdal-edit"), () -> {
            // Editing does nothing unless this row is the current user and that user authenticates
            // by password.
            if (user.equals(store.getCurrentUser()) && user.getAuthMethod() instanceof UserAuthMethod.Password) {
                UserDialog.changePassword();
            }
        });
        var delete = new IconButtonComp(new LabelGraphic.IconGraphic("mdal-delete_outline"), () -> {
            // Nothing is deleted unless the user confirms the dialog.
            if (!AppDialog.confirm("userDeletion")) {
                return;
            }

            store.deleteUser(UserStorageHandler.get().getCurrentUser());
        });

        var hbox = new HorizontalComp(List.of(edit, delete));
        hbox.spacing(5);

        var text = user.getName() + (user.equals(store.getCurrentUser()) ? " (" + AppI18n.get("me") + ")" : "");
        var container = new TileButtonComp(
                new SimpleStringProperty(text),
                AppI18n.observable(store.isLegacyUsers() ? "vaultUserLegacy" : "vaultUser"),
                new SimpleObjectProperty<>("mdi2a-account"),
                null
        );
        container.setRight(hbox);
        container.setIconSize(1);
        container.grow(true, false);
        // The tile is disabled for every user other than the current one.
        container.disable(new SimpleBooleanProperty(!user.equals(store.getCurrentUser())));
        return container.createRegion();
    }
}
