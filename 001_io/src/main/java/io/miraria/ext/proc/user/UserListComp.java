/*
 * Builds the user-management panel: a list with one row per user from the shared vault user state,
 * then a separator and an add button. The button's title, description and icon follow the
 * authentication preference live and switch to group wording under group authentication. Clicking
 * the button opens the add dialog.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.comp.base.ListBoxViewComp;
import io.miraria.app.comp.base.TileButtonComp;
import io.miraria.app.comp.base.VerticalComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.prefs.VaultAuthentication;
import io.miraria.app.storage.DataStorageUserHandler;
import io.miraria.app.util.LicenseProvider;

import java.util.List;

import javafx.scene.layout.Region;

public final class UserListComp extends SimpleRegionBuilder {

    @Override
    protected Region createSimple() {
        var prefs = AppPrefs.get();
        var d = (VaultUserHandler) DataStorageUserHandler.getInstance();
        var userList = VaultUserState.getInstance().getUserList();
        // The scroll pane's minimum height is bound to its content height, so the pane is at least
        // as tall as all its rows.
        var list = new ListBoxViewComp<User>(
                        userList, userList, user -> new UserRowComp(user), false)
                .apply(scrollPane -> scrollPane
                        .minHeightProperty()
                        .bind(((Region) scrollPane.getContent()).heightProperty()));

        var groupAuth = BindingsHelper.map(
                prefs.vaultAuthentication(), val -> val == VaultAuthentication.GROUP);
        var addButton = new TileButtonComp(
                        AppI18n.observable(groupAuth.map(b -> b ? "addGroup" : "addUser")),
                        AppI18n.observable(groupAuth.map(b -> b ? "addGroupDescription" : "addUserDescription")),
                        groupAuth.map(b -> b ? "mdi2p-plus" : "mdi2a-account-plus"),
                        event -> {
                            // Adding a user when at least one already exists requires the "team"
                            // license feature. If that check throws, the dialog never opens and
                            // the event is not consumed. With no users yet, the check is skipped.
                            if (d.getUsers().size() > 0) {
                                LicenseProvider.get().getFeature("team").throwIfUnsupported();
                            }

                            UserAddDialog.showAddDialog();
                            event.consume();
                        })
                .setIconSize(1.0);
        addButton.maxWidth(2000);
        return new VerticalComp(
                        List.of(list, RegionBuilder.hseparator(), addButton))
                .spacing(10)
                .build();
    }
}
