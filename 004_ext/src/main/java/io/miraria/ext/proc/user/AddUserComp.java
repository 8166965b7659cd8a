/*
 * Builds the prompt shown while no vault users exist. It is a single accent-styled button that
 * opens the add-user dialog, placed in a horizontal row with ten pixels of top padding and aligned
 * to the centre left.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.comp.SimpleComp;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.core.AppI18n;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.Region;

public final class AddUserComp extends SimpleComp {

    @Override
    public Region createSimple() {
        var add = new ButtonComp(AppI18n.observable("addUser"), () -> {
            UserAddDialog.show();
        });
        add.styleClass("accent");
        var hc = new HorizontalComp(List.of(add));
        hc.padding(new Insets(10, 0, 0, 0));
        hc.apply(struc -> {
            struc.get().setAlignment(Pos.CENTER_LEFT);
        });
        return hc.createRegion();
    }
}
