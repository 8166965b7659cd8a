/*
 * Builds a Label whose text, and optionally its graphic, follow observable values passed through
 * PlatformThread.sync. The String constructors wrap fixed values in read-only wrappers, so those
 * labels never change after creation.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.platform.PlatformThread;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Label;

/**
 * A label showing a text that may change.
 */
public class LabelComp extends RegionBuilder<Label> {

    private final ObservableValue<String> text;
    private final ObservableValue<LabelGraphic> graphic;

    public LabelComp(String text) {
        this(new ReadOnlyStringWrapper(text));
    }

    public LabelComp(ObservableValue<String> text) {
        this(text, null);
    }

    public LabelComp(String text, LabelGraphic graphic) {
        this(new ReadOnlyStringWrapper(text), new ReadOnlyObjectWrapper<>(graphic));
    }

    public LabelComp(ObservableValue<String> text, ObservableValue<LabelGraphic> graphic) {
        this.text = text;
        this.graphic = graphic;
    }

    @Override
    protected Label createBase() {
        var label = new Label();
        label.textProperty().bind(PlatformThread.sync(text));
        // A null graphic observable skips graphic handling entirely, while a null value inside it
        // clears the graphic. Each new value creates a fresh node.
        if (graphic != null) {
            PlatformThread.sync(graphic).subscribe(g -> {
                label.setGraphic(g != null ? g.createGraphicNode() : null);
            });
        }
        // A minimum width of 0 lets the parent shrink the label below its text width, so the text
        // cannot force the layout wider.
        label.setMinWidth(0);
        return label;
    }
}
