/*
 * Builds the user management panel: the list from VaultUserStore, a separator, and a tile button
 * that opens the edit dialog with no user in order to create one.
 */
package io.miraria.ext.auth.vault;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.comp.base.ListBoxViewComp;
import io.miraria.app.comp.base.TileButtonComp;
import io.miraria.app.comp.base.VerticalComp;
import io.miraria.app.core.AppI18n;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.layout.Region;

public final class UserListBuilder extends SimpleRegionBuilder {

    @Override
    protected final Region createSimple() {
        var users = VaultUserStore.getInstance().getUsers();
        // The list's minimum height is bound to the height of its content region.
        var listComp = new ListBoxViewComp<>(users, users, vaultUser -> new VaultUserRowBuilder(vaultUser), false)
                .apply(v -> v.minHeightProperty().bind(((Region) v.getContent()).heightProperty()));

        var addButton = new TileButtonComp(
                AppI18n.observable("addUser"),
                AppI18n.observable("addUserDescription"),
                new SimpleObjectProperty<>("mdi2a-account-plus"),
                ac -> {
                    UserEditDialog.showEditDialog(null);
                    ac.consume();
                });
        addButton.setIconSize(1.0);
        addButton.maxWidth(2000);
        // Adding is disabled while any user exists, since only one is kept, or when the handler
        // was not accessible at build time. The second condition is a fixed value read once, not a
        // live binding.
        addButton.disable(Bindings.size(users)
                .greaterThan(0)
                .or(new ReadOnlyBooleanWrapper(!UserAccessHandler.getInstance().isAccessible())));

        var vertical = new VerticalComp(List.of(listComp, RegionBuilder.hseparator(), addButton));
        return vertical.spacing(10).build();
    }
}
