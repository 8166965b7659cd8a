/*
 * Builds one titled pane per entry, in list order. Each pane wraps the entry's built option form
 * in a scroll pane that fits its width, and is titled by the entry's observable name.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.PlatformThread;

import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.Accordion;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;

/**
 * Shows several option forms as sections of an accordion, with the first one expanded.
 */
public class OptionsAccordionComp extends RegionBuilder<Accordion> {

    public record Entry(ObservableValue<String> name, OptionsBuilder options) {}

    private final List<Entry> entries;

    public OptionsAccordionComp(List<Entry> entries) {
        this.entries = entries;
    }

    @Override
    protected Accordion createBase() {
        var accordion = new Accordion();
        accordion.getStyleClass().add("options-accordion-comp");
        for (var entry : entries) {
            // Every createBase call builds each options form again.
            var content = new ScrollPane(entry.options().build());
            content.setFitToWidth(true);
            var pane = new TitledPane();
            pane.textProperty().bind(PlatformThread.sync(entry.name()));
            pane.setContent(content);
            accordion.getPanes().add(pane);
        }
        // With an empty list no pane is expanded, and the check guards getFirst.
        if (!accordion.getPanes().isEmpty()) {
            accordion.setExpandedPane(accordion.getPanes().getFirst());
        }
        return accordion;
    }
}
