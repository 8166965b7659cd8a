/*
 * Shows the given cards in one horizontal row, with a spacer of at least 10 wide inserted after
 * the first card.
 */
package io.miraria.ext.uacc.card;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.SimpleComp;
import io.miraria.app.comp.base.HorizontalComp;

import java.util.ArrayList;
import java.util.Arrays;

import javafx.scene.layout.Region;

import lombok.EqualsAndHashCode;
import lombok.Value;

@Value
@EqualsAndHashCode(callSuper = true)
public class LicenseCardsComp extends SimpleComp {

    LicenseCardComp[] cards;

    public LicenseCardsComp(LicenseCardComp... cards) {
        this.cards = cards;
    }

    @Override
    protected Region createSimple() {
        // The copy is needed because the list from Arrays.asList has a fixed size and cannot take
        // an insert. Inserting at index 1 requires at least one card, or it throws
        // IndexOutOfBoundsException.
        var list = new ArrayList<Comp<?>>(Arrays.asList(cards));
        // Spacer between the first and second card
        list.add(1, Comp.hspacer().minWidth(10));
        var layout = new HorizontalComp(list);
        return layout.createRegion();
    }
}
