/*
 * Builds a left-aligned row with one accent-styled button that opens the add dialog. Its label
 * switches between the addGroup and addUser text keys and follows the vault authentication
 * preference as it changes.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.prefs.VaultAuthentication;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.Region;

public final class AddUserButtonBuilder extends SimpleRegionBuilder {

    @Override
    public final Region createSimple() {
        // Derived binding so the label updates live: GROUP gives true and "addGroup", and any
        // other value gives false and "addUser".
        var isGroup = BindingsHelper.map(
                AppPrefs.get().vaultAuthentication(), v -> v == VaultAuthentication.GROUP);
        // The top padding of 10 separates the button from the content above it.
        return new HorizontalComp(List.of(new ButtonComp(
                        AppI18n.observable(isGroup.map(group -> group ? "addGroup" : "addUser")), UserAddDialog::showAddDialog)
                .style("accent")))
                .padding(new Insets(10, 0, 0, 0))
                .apply(r -> r.setAlignment(Pos.CENTER_LEFT))
                .build();
    }
}
