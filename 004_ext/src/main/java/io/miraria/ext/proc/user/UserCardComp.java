/*
 * Renders one stored user as a tile with edit and delete icon buttons. The title is the user name,
 * with a translated "me" suffix when the user equals the handler's current user. The subtitle
 * switches to legacy wording when the only stored user is the legacy one. Tiles of other users are
 * disabled, and the edit action only opens the dialog for the logged-in user with a password
 * method. Deleting asks for confirmation and then passes the handler's current user to removeUser.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.comp.SimpleComp;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.comp.base.IconButtonComp;
import io.miraria.app.comp.base.TileButtonComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStorageUserHandler;

import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.layout.Region;

public final class UserCardComp extends SimpleComp {

    private final StoredUser user;

    public UserCardComp(StoredUser user) {
        this.user = user;
    }

    @Override
    protected Region createSimple() {
        // The handler is looked up once per render, and both button actions and the label logic
        // share it.
        var u = (UserStorageHandler) DataStorageUserHandler.getInstance();
        var edit = new IconButtonComp(new LabelGraphic.IconGraphic("mdal-edit"), () -> {
            if (!user.equals(u.getCurrentUser())) {
                return;
            }

            if (!(user.getAuthMethod() instanceof UserAuthMethod.Password)) {
                return;
            }

            UserEditDialog.show();
        });
        var delete = new IconButtonComp(new LabelGraphic.IconGraphic("mdal-delete_outline"), () -> {
            var confirmed = AppDialog.confirm("userDeletion");
            if (!confirmed) {
                return;
            }

            u.removeUser(UserStorageHandler.getHandler().getCurrentUser());
        });
        var buttons = new HorizontalComp(List.of(edit, delete));
        buttons.spacing(5);
        var name = user.getName() + (user.equals(u.getCurrentUser()) ? " (" + AppI18n.get("me") + ")" : "");

        var tile = new TileButtonComp(new SimpleStringProperty(name), u.isLegacyOnly() ? AppI18n.observable("vaultUserLegacy") : AppI18n.observable("vaultUser"), new SimpleObjectProperty<>("mdi2a-account"), null);
        tile.setRight(buttons);
        tile.setIconSize(1);
        tile.grow(true, false);
        tile.disable(new SimpleBooleanProperty(!user.equals(u.getCurrentUser())));
        return tile.createRegion();
    }
}
