/*
 * Builds the plan overview page: the plan cards stacked above the license key panel, centered in a
 * padded stack.
 */
package io.miraria.ext.uacc;

import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.comp.base.StackComp;
import io.miraria.app.comp.base.VerticalComp;
import io.miraria.ext.uacc.card.CommunityCardComp;
import io.miraria.ext.uacc.card.LicenseCardsComp;
import io.miraria.ext.uacc.card.UpgradeCardComp;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.Region;

public final class PlanOverviewComp extends SimpleRegionBuilder {

    @Override
    protected Region createSimple() {
        var keyComp = new LicenseKeyComp();
        var content = new VerticalComp(List.of(new LicenseCardsComp(new CommunityCardComp(null, () -> {}), new UpgradeCardComp()), keyComp))
                .apply(v -> v.setSpacing(15))
                .apply(v -> ((Region) v.getChildren().get(1)).prefWidthProperty().bind(((Region) v.getChildren().getFirst()).widthProperty().add(-10)))
                .apply(struc -> struc.setMaxWidth(Double.NEGATIVE_INFINITY))
                .apply(struc -> struc.setMaxHeight(Double.NEGATIVE_INFINITY));

        return new StackComp(List.of(content)).apply(s -> s.setAlignment(Pos.CENTER)).padding(new Insets(10)).style("plan-overview").build();
    }
}
