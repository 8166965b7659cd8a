/*
 * Renders one vault role as a tile whose title shows the role name with its state, plus an enable
 * checkbox, an edit button and a delete button on the right. The checkbox writes to
 * RoleManager.setRoleEnabled, while edit and delete open RoleEditDialog and RoleDeletionDialog for
 * the same role. The state text is computed once, from RoleManager's unlocked and enabled roles,
 * when the tile is built.
 */
package io.miraria.ext.auth.vault;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.RegionDescriptor;
import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.comp.base.IconButtonComp;
import io.miraria.app.comp.base.TileButtonComp;
import io.miraria.app.core.AppFontSizes;
import io.miraria.app.core.AppI18n;
import io.miraria.app.platform.LabelGraphic;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

public final class RoleTileBuilder extends SimpleRegionBuilder {

    private final Role role;

    public RoleTileBuilder(Role role) {
        this.role = role;
    }

    @Override
    protected Region createSimple() {
        var rm = RoleManager.getInstance();
        var toggle = RegionBuilder.of(() -> {
            var t = new CheckBox();
            RegionDescriptor.builder().nameKey("enabled").build().apply(t);
            // The initial selection is set before the listener is attached, so building the tile
            // does not call setRoleEnabled.
            t.setSelected(rm.getEnabledRoles().contains(role));
            // The role whose isAll is true cannot be toggled.
            t.setDisable(role.isAll());
            // Every selection change, including those made by the press filter below, is pushed to
            // RoleManager.
            t.selectedProperty().addListener((observable, oldValue, newValue) -> {
                rm.setRoleEnabled(role, newValue);
            });
            t.setAlignment(Pos.BOTTOM_CENTER);
            t.setPadding(new Insets(0, 0, 1, 0));
            AppFontSizes.sm(t);
            // Toggle on press and keep the event from reaching the surrounding tile
            t.addEventFilter(MouseEvent.MOUSE_PRESSED, mouseEvent -> {
                t.setSelected(!t.isSelected());
                mouseEvent.consume();
            });
            return t;
        });
        var edit = new IconButtonComp(new LabelGraphic.IconGraphic("mdal-edit"), () -> {
            RoleEditDialog.showEditDialog(null, role);
        });
        edit.describe(d -> d.nameKey("edit"));
        // This is read once at build time, so unlike delete it does not react to later changes.
        edit.disable(!role.isAccessible());
        var delete = new IconButtonComp(new LabelGraphic.IconGraphic("mdal-delete_outline"), () -> {
            RoleDeletionDialog.showDeleteDialog(role);
        });
        // Delete is disabled for an inaccessible role, and also for the isAll role while any other
        // role exists. For example, with roles [all, ops] the size is 2, so the isAll role cannot
        // be deleted, but with only [all] it can. The binding re-evaluates whenever the
        // RoleListState role list changes.
        delete.disable(Bindings.createBooleanBinding(() -> !role.isAccessible()
                || (RoleListState.getInstance().getRoles().size() > 1 && role.isAll()),
                RoleListState.getInstance().getRoles()));
        delete.describe(d -> d.nameKey("delete"));
        var right = new HorizontalComp(List.of(toggle, edit, delete));
        right.spacing(7);
        // Unlocked takes precedence: an unlocked role shows active, an enabled role that is not
        // unlocked shows inaccessible, and any other role shows disabled.
        var roleState =
                rm.getUnlockedRoles().contains(role)
                        ? AppI18n.get("active")
                        : rm.getEnabledRoles().contains(role) ? AppI18n.get("inaccessible") : AppI18n.get("disabled");
        var tile = new TileButtonComp(
                new ReadOnlyStringWrapper(role.getName() + " (" + roleState + ")"),
                AppI18n.observable("vaultRole"),
                new ReadOnlyObjectWrapper("mdi2a-account-group"),
                null);
        tile.setRight(right);
        tile.setIconSize(1);
        tile.maxWidth(2000);
        return tile.build();
    }
}
