/*
 * Base plan card that stacks these parts from top to bottom: name, description, price, separator,
 * bulleted items, a vertical spacer, and an optional button. Subclasses supply the price and
 * button parts through the two protected hooks. The card is fixed at 380 wide and 520 high so that
 * cards placed side by side line up.
 */
package io.miraria.ext.uacc.card;

import atlantafx.base.controls.Spacer;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.SimpleComp;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.comp.base.VerticalComp;
import io.miraria.app.core.AppFontSizes;
import io.miraria.app.core.AppI18n;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.layout.Region;
import javafx.scene.shape.Circle;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString
public class LicenseCardComp extends SimpleComp {

    /**
     * Kept observable so a subclass can change the title when the license changes, as
     * UpgradeCardComp does.
     */
    protected ObservableValue<String> name;
    protected String descriptionKey;
    protected List<String> itemKeys;
    /**
     * Each entry is added as a style class before "plan-card", which sets the card's color scheme.
     */
    protected String[] styleName;

    @Override
    protected Region createSimple() {
        // This local shadows the field, so getName() is what reads the stored title.
        var name = new LabelComp(getName()).styleClass("name");

        var price = createPriceComp();

        var description = new LabelComp(AppI18n.observable(descriptionKey))
                .apply(structure -> structure.get().setWrapText(true))
                .styleClass("description");

        // Each item key becomes a wrapping label with a small dot as its graphic. The right
        // padding of 10 keeps the text away from the card edge.
        var items = new VerticalComp(itemKeys.stream()
                        .map(s -> {
                            return new LabelComp(AppI18n.observable(s))
                                    .apply(structure -> {
                                        var dot = new Circle(3);
                                        dot.getStyleClass().add("dot");
                                        structure.get().setGraphicTextGap(11);
                                        structure.get().setGraphic(dot);
                                        structure.get().setWrapText(true);
                                        // TOP_LEFT keeps the dot beside the first line when the
                                        // text wraps.
                                        structure.get().setAlignment(Pos.TOP_LEFT);
                                    })
                                    .padding(new Insets(0, 10, 0, 0));
                        })
                        .collect(Collectors.toList()))
                .apply(struc -> struc.get().setSpacing(16))
                .styleClass("items");

        var button = createButtonComp();

        // The elements are copied into an ArrayList because List.of is immutable and the button
        // may still need to be appended. The vertical Spacer pushes the button to the bottom of
        // the fixed-height card.
        var elements = new ArrayList<Comp<?>>(List.of(
                name,
                Comp.vspacer(10),
                description,
                Comp.vspacer(16),
                price,
                Comp.vspacer(9),
                Comp.hseparator(),
                Comp.vspacer(8),
                items,
                Comp.of(() -> new Spacer(Orientation.VERTICAL))));
        if (button != null) {
            elements.add(button);
        }

        var layout = new VerticalComp(elements);
        Arrays.stream(styleName).forEach(layout::styleClass);
        layout.styleClass("plan-card");
        layout.prefWidth(380);
        // Setting the min, pref and max heights to the same value locks the height, whatever the
        // item text length.
        layout.minHeight(520);
        layout.prefHeight(520);
        layout.maxHeight(520);
        layout.apply(s -> {
            AppFontSizes.lg(s.get());
        });

        return layout.createRegion();
    }

    /**
     * Hooks for subclasses. CommunityCardComp and UpgradeCardComp both override them.
     */
    protected Comp<?> createPriceComp() {
        return null;
    }

    protected Comp<?> createButtonComp() {
        return null;
    }
}
