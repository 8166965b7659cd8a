/*
 * Shows an ordered, editable list backed by the selected ListProperty, which is the only state.
 * The rows are rebuilt from it whenever it changes, and each remove button takes its ref out of
 * it. Picking an entry in the embedded StoreChoiceComp writes to a scratch property. Its listener
 * appends the pick to the list and then resets the scratch property.
 */
package io.miraria.app.hub.comp;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.ext.DataStore;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * An ordered list of chosen stored entries, with a drop-down to add one more and a button to remove each.
 *
 * @param <T> the type of the stores to choose from
 */
public class StoreListChoiceComp<T extends DataStore> extends RegionBuilder<VBox> {

    private final ListProperty<DataStoreEntryRef<T>> selected;
    private final Class<T> storeClass;
    private final Predicate<DataStoreEntryRef<T>> applicableCheck;
    private final DataStoreCategory initialCategory;

    public StoreListChoiceComp(
            ListProperty<DataStoreEntryRef<T>> selected,
            Class<T> storeClass,
            Predicate<DataStoreEntryRef<T>> applicableCheck,
            DataStoreCategory initialCategory) {
        this.selected = selected;
        this.storeClass = storeClass;
        this.applicableCheck = applicableCheck;
        this.initialCategory = initialCategory;
    }

    @Override
    protected VBox createBase() {
        var list = new VBox();
        list.setSpacing(5);
        // The refresh rebuilds every row from scratch, showing the entry's name and an x button
        // bound to that ref.
        Runnable refresh = () -> {
            list.getChildren().clear();
            for (var ref : selected) {
                var remove = new Button("x");
                remove.setOnAction(e -> selected.remove(ref));
                var row = new HBox(new Label(ref.get().getName()), remove);
                row.setSpacing(5);
                list.getChildren().add(row);
            }
        };
        refresh.run();
        // Any change to the selected list, including removals made by the row buttons, triggers a
        // full rebuild.
        selected.addListener((obs, o, n) -> refresh.run());

        var add = new SimpleObjectProperty<DataStoreEntryRef<T>>();
        add.addListener((obs, o, n) -> {
            if (n == null) {
                return;
            }

            // A pick already in the list is ignored, so the list never holds duplicates.
            if (!selected.contains(n)) {
                selected.add(n);
            }
            // Cleared, so that an entry removed from the list can be picked again
            Platform.runLater(() -> add.set(null));
        });
        var choice = new StoreChoiceComp<>(null, add, storeClass, applicableCheck, initialCategory).build();
        var pane = new VBox(list, choice);
        pane.setSpacing(7);
        pane.getStyleClass().add("store-list-choice-comp");
        return pane;
    }
}
