/*
 * Builds a VBox with a combo of entries on top and the region of the selected entry below it.
 * Every entry's region is built once up front and then swapped in and out as the selected property
 * changes. Picking an entry in the combo writes back to that property.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.platform.PlatformThread;

import java.util.List;
import java.util.function.Function;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import lombok.Setter;

/**
 * A choice of several entries, showing the content of the chosen one below it.
 */
public class ChoicePaneComp extends RegionBuilder<VBox> {

    private final List<Entry> entries;
    private final Property<Entry> selected;

    @Setter
    private Function<ComboBox<Entry>, Region> transformer = c -> c;

    public ChoicePaneComp(List<Entry> entries, Property<Entry> selected) {
        this.entries = entries;
        this.selected = selected;
    }

    public record Entry(ObservableValue<String> name, BaseRegionBuilder<?, ?> comp) {}

    @Override
    protected VBox createBase() {
        var combo = new ComboBox<Entry>();
        combo.getItems().setAll(entries);
        combo.setCellFactory(l -> cell());
        combo.setButtonCell(cell());
        combo.getSelectionModel().select(selected.getValue());
        combo.valueProperty().addListener((obs, o, n) -> selected.setValue(n));

        var box = new VBox();
        box.setSpacing(7);
        var top = transformer.apply(combo);
        box.getChildren().add(top);
        var built = entries.stream().map(e -> e.comp().build()).toList();
        PlatformThread.sync(selected).subscribe(s -> {
            // A selection that is not found in entries, such as null, leaves only the top row in
            // the box.
            var index = entries.indexOf(s);
            box.getChildren().setAll(top);
            if (index >= 0) {
                box.getChildren().add(built.get(index));
            }
        });
        return box;
    }

    private static ListCell<Entry> cell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(Entry item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused, and a bound text property cannot be set, so the old binding is
                // removed before the text is set to null or bound to the new name.
                textProperty().unbind();
                if (empty || item == null) {
                    setText(null);
                } else {
                    textProperty().bind(PlatformThread.sync(item.name()));
                }
            }
        };
    }
}
