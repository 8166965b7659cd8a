/*
 * Builds one row of the user list: a tile with the user's name, plus edit and delete icon buttons
 * that open UserEditDialog and UserDeletionDialog for that user.
 */
package io.miraria.ext.auth.vault;

import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.comp.base.IconButtonComp;
import io.miraria.app.comp.base.TileButtonComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.platform.LabelGraphic;

import java.util.List;

import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.layout.Region;

public final class VaultUserRowBuilder extends SimpleRegionBuilder {

    private final VaultUser user;

    public VaultUserRowBuilder(VaultUser user) {
        this.user = user;
    }

    @Override
    protected final Region createSimple() {
        var handler = UserAccessHandler.getInstance();
        // True when this row's user is not the handler's current user. It is read once at build
        // time and disables both buttons, so only the current user's row can be edited or deleted.
        var current = !user.equals(handler.getUser());

        var edit = new IconButtonComp(new LabelGraphic.IconGraphic("mdal-edit"), () -> {
                    UserEditDialog.showEditDialog(user);
                })
                .describe(builder -> builder.nameKey("edit"));
        edit.disable(new ReadOnlyBooleanWrapper(current));

        var delete = new IconButtonComp(
                        new LabelGraphic.IconGraphic("mdal-delete_outline"), () -> UserDeletionDialog.showDeleteDialog(user))
                .disable(new ReadOnlyBooleanWrapper(current));
        delete.describe(builder -> builder.nameKey("delete"));

        var button = new HorizontalComp(List.of(edit, delete));
        button.spacing(7);

        var name = user.getName();
        // The tile has no action of its own; the buttons on its right do the work.
        var comp = new TileButtonComp(new ReadOnlyStringWrapper(name), AppI18n.observable("vaultUser"), new ReadOnlyObjectWrapper<>("mdi2a-account"), null);
        comp.setRight(button);
        comp.setIconSize(1.0);
        comp.maxWidth(2000);
        return comp.build();
    }
}
