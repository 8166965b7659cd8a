/*
 * Builds the license overview page: a card stack with an activation card and an info card sits
 * above the license key panel. The column is centered inside a padded stack. The activation card
 * is hidden in portrait mode.
 */
package io.miraria.ext.uacc;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.comp.base.StackComp;
import io.miraria.app.comp.base.VerticalComp;
import io.miraria.app.core.AppSizeBreakpoints;
import io.miraria.ext.uacc.card.ActivationCard;
import io.miraria.ext.uacc.card.CardStack;
import io.miraria.ext.uacc.card.InfoCard;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.Region;

public class PlanOverviewComp extends SimpleRegionBuilder {

    @Override
    protected Region createSimple() {
        var key = new LicenseKeyComp();
        var status = new CardStack(
                new ActivationCard(null, () -> {}).hide(AppSizeBreakpoints.portraitMode()),
                new InfoCard());

        var list = new VerticalComp(List.of(status, key))
                .apply(struc -> struc.setSpacing(15))
                // The key section follows the width of the cards above it
                .apply(struc -> ((Region) struc.getChildren().get(1)).prefWidthProperty().bind(((Region) struc.getChildren().getFirst()).widthProperty().add(-10)))
                .apply(struc -> struc.setMaxWidth(Region.USE_PREF_SIZE))
                .apply(struc -> struc.setMaxHeight(Region.USE_PREF_SIZE));

        return new StackComp(List.of(list))
                .apply(struc -> struc.setAlignment(Pos.CENTER))
                .padding(new Insets(10))
                .style("plan-overview")
                .build();
    }
}
