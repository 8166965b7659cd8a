/*
 * Builds a toggle button styled as a switch and keeps it in step with a boolean property in both
 * directions. Toggle changes write straight to the property, and property changes reach the toggle
 * through runLaterIfNeeded. The label is the given name, or On/Off when no name is given. An
 * optional graphic is rebuilt each time its value changes.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.platform.PlatformThread;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ToggleButton;

/**
 * An on/off switch bound to a boolean property.
 */
public class ToggleSwitchComp extends RegionBuilder<ToggleButton> {

    private final Property<Boolean> selected;
    private final ObservableValue<String> name;
    private final ObservableValue<LabelGraphic> graphic;

    public ToggleSwitchComp(
            Property<Boolean> selected, ObservableValue<String> name, ObservableValue<LabelGraphic> graphic) {
        this.selected = selected;
        this.name = name;
        this.graphic = graphic;
    }

    @Override
    protected ToggleButton createBase() {
        var toggle = new ToggleButton();
        toggle.getStyleClass().add("toggle-switch");
        // A null property value counts as off.
        toggle.setSelected(Boolean.TRUE.equals(selected.getValue()));
        // Writing back does not loop, since each listener only fires on an actual change and the
        // values then agree.
        toggle.selectedProperty().addListener((c, o, n) -> selected.setValue(n));
        selected.addListener((c, o, n) -> PlatformThread.runLaterIfNeeded(() -> {
            toggle.setSelected(Boolean.TRUE.equals(n));
        }));
        if (name != null) {
            toggle.textProperty().bind(PlatformThread.sync(name));
        } else {
            // Without a name the switch shows its state
            toggle.textProperty().bind(toggle.selectedProperty().map(b -> b ? "On" : "Off"));
        }
        if (graphic != null) {
            // A new graphic node is created for each value, and a null value removes the graphic.
            PlatformThread.sync(graphic).subscribe(g -> toggle.setGraphic(g != null ? g.createGraphicNode() : null));
        }
        return toggle;
    }
}
