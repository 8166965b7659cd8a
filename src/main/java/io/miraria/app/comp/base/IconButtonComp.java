/*
 * Builds a flat Button that shows only a graphic. The graphic follows an observable LabelGraphic,
 * and a new node is made on each change; the String constructors wrap the text as an IconGraphic.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.platform.PlatformThread;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Button;

/**
 * A flat button that only shows a graphic.
 */
public class IconButtonComp extends RegionBuilder<Button> {

    private final ObservableValue<? extends LabelGraphic> icon;
    private final Runnable listener;

    /**
     * Without a listener, the button does nothing when pressed.
     */
    public IconButtonComp(String icon) {
        this(new LabelGraphic.IconGraphic(icon), null);
    }

    public IconButtonComp(String icon, Runnable listener) {
        this(new LabelGraphic.IconGraphic(icon), listener);
    }

    public IconButtonComp(LabelGraphic icon, Runnable listener) {
        this(new SimpleObjectProperty<>(icon), listener);
    }

    public IconButtonComp(ObservableValue<? extends LabelGraphic> icon, Runnable listener) {
        this.icon = icon;
        this.listener = listener;
    }

    @Override
    protected Button createBase() {
        var button = new Button();
        button.getStyleClass().addAll("icon-button-comp", "flat");
        // A null graphic clears the button's graphic.
        PlatformThread.sync(icon).subscribe(g -> {
            button.setGraphic(g != null ? g.createGraphicNode() : null);
        });
        button.setOnAction(e -> {
            // The event is consumed only when a listener is set; with none, it is left unconsumed.
            if (listener != null) {
                listener.run();
                e.consume();
            }
        });
        return button;
    }
}
