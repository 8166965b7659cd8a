/*
 * Builds one left-aligned accent button that opens the add dialog. Its label follows the vault
 * authentication preference, using the "addGroup" key in group mode and "addUser" in any other
 * mode.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.comp.SimpleComp;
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

public final class AddUserComp extends SimpleComp {

    @Override
    public Region createSimple() {
        // The mapped value is true only when the preference equals GROUP. A null preference maps
        // to false, so the label falls back to "addUser".
        var group = BindingsHelper.map(
                AppPrefs.get().vaultAuthentication(), val -> val == VaultAuthentication.GROUP);
        var b = new ButtonComp(AppI18n.observable(group.map(aBoolean -> aBoolean ? "addGroup" : "addUser")), () -> {
            AddUserDialog.show();
        });
        b.styleClass("accent");
        return new HorizontalComp(List.of(b))
                .padding(new Insets(10, 0, 0, 0))
                .apply(struc -> struc.get().setAlignment(Pos.CENTER_LEFT))
                .createRegion();
    }
}
