/*
 * Builds Text nodes: chained methods record text, binding, position, font and wrapping settings
 * through apply, and the two of methods build a node and then set values on it directly.
 */
package org.rallalia.fx.builders.shape;

import javafx.beans.value.ObservableValue;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import org.rallalia.fx.builders.common.AbstractShapeBuilder;

/**
 * Builder for {@link Text} instances.
 */
public final class TextBuilder extends AbstractShapeBuilder<Text, TextBuilder> {

    public TextBuilder(String... styleClasses) {
        super(Text::new, styleClasses);
    }

    public TextBuilder text(String text) {
        return apply(c -> c.setText(text));
    }

    public TextBuilder text(ObservableValue<String> value) {
        // Binds the text property to value, so the node's text tracks later changes of value
        // instead of taking a single copy.
        return apply(c -> c.textProperty().bind(value));
    }

    public TextBuilder x(double x) {
        return apply(t -> t.setX(x));
    }

    public TextBuilder y(double y) {
        return apply(t -> t.setY(y));
    }

    /**
     * Sets both coordinates in one step, the same as calling x and then y.
     */
    public TextBuilder position(double x, double y) {
        return apply(t -> {
            t.setX(x);
            t.setY(y);
        });
    }

    public TextBuilder font(Font font) {
        return apply(t -> t.setFont(font));
    }

    public TextBuilder wrappingWidth(double width) {
        return apply(t -> t.setWrappingWidth(width));
    }

    public Text of(String text) {
        var t = build();
        t.setText(text);

        return t;
    }

    /**
     * Text, font, fill and position are set after build returns, so they are applied last on the
     * new node.
     */
    public Text of(String text, Font font, Paint fill, double x, double y) {
        var t = build();
        t.setText(text);
        t.setFont(font);
        t.setFill(fill);

        t.setX(x);
        t.setY(y);

        return t;
    }
}
