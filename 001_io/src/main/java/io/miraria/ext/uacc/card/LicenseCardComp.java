/*
 * Lays out one fixed-size plan card as a vertical stack: title, wrapped description, price,
 * separator, bulleted feature list, and an optional button pinned at the bottom. Subclasses supply
 * the price and the button through the two hook methods, which the layout calls once per build.
 * All visible text is looked up from translation keys through AppI18n.
 */
package io.miraria.ext.uacc.card;

import atlantafx.base.controls.Spacer;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.SimpleRegionBuilder;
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
@ToString
@EqualsAndHashCode(callSuper = true)
public class LicenseCardComp extends SimpleRegionBuilder {

    protected ObservableValue<String> name;
    protected String descriptionKey;
    protected List<String> itemKeys;
    /**
     * CSS classes such as a tier name and a color. They are added to the card before the common
     * "plan-card" class.
     */
    protected String[] styleName;

    @Override
    protected Region createSimple() {
        var name = new LabelComp(getName()).style("name");
        var price = buildPrice();

        var description =
                new LabelComp(AppI18n.observable(descriptionKey))
                        .apply(s -> s.setWrapText(true))
                        .style("description");

        // Each item key becomes a wrapped, top-aligned label with a radius-3 dot as its graphic,
        // 11 from the text, so a multi-line item keeps its dot beside the first line.
        var itemList = new VerticalComp(itemKeys.stream()
                .map(key -> new LabelComp(AppI18n.observable(key)).apply(struc -> {
                    var dot = new Circle(3);
                    dot.getStyleClass().add("dot");
                    struc.setGraphicTextGap(11);
                    struc.setGraphic(dot);
                    struc.setWrapText(true);
                    struc.setAlignment(Pos.TOP_LEFT);
                }).padding(new Insets(0, 10, 0, 0)))
                .collect(Collectors.toList()))
                .apply(struc -> struc.setSpacing(16))
                .style("items");

        var button = buildButton();

        // List.of rejects null elements, so buildPrice must return a non-null builder or this line
        // throws NullPointerException. The button is added separately below because it may be
        // null.
        var list = new ArrayList<BaseRegionBuilder<?, ?>>(List.of(
                name,
                RegionBuilder.vspacer(10),
                description,
                RegionBuilder.vspacer(16),
                price,
                RegionBuilder.vspacer(9),
                RegionBuilder.hseparator(),
                RegionBuilder.vspacer(8),
                itemList,
                RegionBuilder.of(() -> new Spacer(Orientation.VERTICAL))));

        // The vertical Spacer just before this takes up the leftover height, which pushes the
        // button to the bottom edge of the card.
        if (button != null) {
            list.add(button);
        }

        var comp = new VerticalComp(list);

        Arrays.stream(styleName).forEach(comp::style);
        comp.style("plan-card");
        // Min, preferred and max heights are all 520, which fixes every card at the same height
        // regardless of content so cards in a row line up.
        comp.prefWidth(380).minHeight(520).prefHeight(520).maxHeight(520);
        comp.apply(struc -> AppFontSizes.lg(struc));
        return comp.build();
    }

    protected BaseRegionBuilder<?, ?> buildPrice() {
        return null;
    }

    protected BaseRegionBuilder<?, ?> buildButton() {
        return null;
    }
}
