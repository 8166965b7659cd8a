/*
 * Builds an HBox from the built region of each entry, in order. The region at the main reference
 * index grows to take free width and receives the focus whenever the box itself gains it.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.RegionBuilder;

import java.util.List;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;


/**
 * Joins several inputs into one row that looks like a single control. The main reference is the input that grows
 * and takes the focus.
 */
public class InputGroupComp extends RegionBuilder<HBox> {

    private final List<? extends BaseRegionBuilder<?, ?>> entries;

    /**
     * Null, or an index that matches no entry, means no region is the main one.
     */
    private Integer mainReference;

    public InputGroupComp(List<? extends BaseRegionBuilder<?, ?>> entries) {
        this.entries = entries;
    }

    public void setMainReference(Integer index) {
        mainReference = index;
    }

    public InputGroupComp setMainReference(BaseRegionBuilder<?, ?> entry) {
        // An entry that is not in the list gives -1, which matches no index. Unlike the Integer
        // setter, this one returns this for chaining.
        mainReference = entries.indexOf(entry);
        return this;
    }

    @Override
    protected HBox createBase() {
        var box = new HBox();
        box.getStyleClass().add("input-group-comp");
        for (int i = 0; i < entries.size(); i++) {
            var region = entries.get(i).build();
            if (mainReference != null && mainReference == i) {
                HBox.setHgrow(region, Priority.ALWAYS);
                box.focusedProperty().subscribe(f -> {
                    if (f) {
                        region.requestFocus();
                    }
                });
            }
            box.getChildren().add(region);
        }
        return box;
    }
}
