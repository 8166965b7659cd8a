/*
 * Builds the role management panel: a list of role tiles backed by the shared observable role
 * list, a separator, and an "add role" tile button. Clicking the button first requires the team
 * license feature. With no roles yet it asks for confirmation and opens the edit dialog preset to
 * the name "all"; otherwise it opens an empty edit dialog.
 */
package io.miraria.ext.auth.vault;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.comp.base.ListBoxViewComp;
import io.miraria.app.comp.base.TileButtonComp;
import io.miraria.app.comp.base.VerticalComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.util.LicenseProvider;

import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.layout.Region;

public final class RoleListComp extends SimpleRegionBuilder {

    @Override
    protected Region createSimple() {
        var r = RoleListState.getInstance().getRoles();
        // The shared list serves as both arguments, so the tiles follow every refreshRoles call
        // made by the role manager.
        var listBox = new ListBoxViewComp<>(r, r, role -> new RoleTileBuilder(role), false);
        // Binding the minimum height to the content height keeps the list from shrinking below its
        // tiles inside the vertical layout.
        listBox.apply(struc -> struc.minHeightProperty()
                .bind(((Region) struc.getContent()).heightProperty()));

        var addComp = new TileButtonComp(
                AppI18n.observable("addRole"),
                AppI18n.observable("addRoleDescription"),
                new ReadOnlyObjectWrapper<>("mdi2a-account-plus"),
                e -> {
                    // This throws when the feature is unsupported, so no dialog opens.
                    LicenseProvider.get().getFeature("team").throwIfUnsupported();

                    // The first role must be "all", because RoleManager.addRole rejects that name
                    // once any role exists.
                    if (r.isEmpty()) {
                        if (AppDialog.confirm("roleAllAddDialog")) {
                            RoleEditDialog.showEditDialog("all", null);
                        }
                        return;
                    }

                    RoleEditDialog.showEditDialog(null, null);
                    e.consume();
                });
        // This is evaluated once when the region is built and is not bound, so later unlocks do
        // not re-enable the button.
        addComp.disable(!RoleManager.getInstance().isAccessible());
        addComp.setIconSize(1.0);
        addComp.maxWidth(2000);

        var all = new VerticalComp(List.of(listBox, RegionBuilder.hseparator(), addComp));
        all.spacing(10);
        return all.build();
    }
}
