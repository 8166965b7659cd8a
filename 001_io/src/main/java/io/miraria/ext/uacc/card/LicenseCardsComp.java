/*
 * Places the given plan cards side by side in a horizontal row. A spacer at least 10 wide sits
 * between the first and second card only.
 */
package io.miraria.ext.uacc.card;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.comp.base.HorizontalComp;

import java.util.ArrayList;
import java.util.Arrays;

import javafx.scene.layout.Region;

import lombok.EqualsAndHashCode;
import lombok.Value;

@Value
@EqualsAndHashCode(callSuper = true)
public class LicenseCardsComp extends SimpleRegionBuilder {

    LicenseCardComp[] cards;

    public LicenseCardsComp(LicenseCardComp... cards) {
        this.cards = cards;
    }

    @Override
    protected Region createSimple() {
        // At least one card is required, since inserting at index 1 into an empty list throws
        // IndexOutOfBoundsException.
        var all = new ArrayList<BaseRegionBuilder<?, ?>>(Arrays.asList(cards));
        // Gap between the first and the second card
        all.add(1, RegionBuilder.hspacer().minWidth(10));
        var comp = new HorizontalComp(all);
        return comp.build();
    }
}
