/*
 * Builds a full-width button whose graphic is a row made of an icon, a text column holding a name
 * and an optional description, and an optional control pushed to the right edge by a growing
 * spacer. Name, description and icon are observable values passed through PlatformThread.sync. The
 * action, description, icon and right control may each be null. The two setters return this so
 * they can be chained, and they must be called before the button is built.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.platform.PlatformThread;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * A wide button showing an icon, a name and a description, with room for further controls on its right.
 */
public class TileButtonComp extends RegionBuilder<Button> {

    private final ObservableValue<String> name;
    private final ObservableValue<String> description;
    private final ObservableValue<String> icon;
    private final EventHandler<ActionEvent> action;
    /**
     * Optional. It is only read in createBase, so it must be set before building.
     */
    private BaseRegionBuilder<?, ?> right;
    /**
     * Multiplies the base icon size of 24 in createBase.
     */
    private double iconSize = 1.0;

    public TileButtonComp(
            ObservableValue<String> name,
            ObservableValue<String> description,
            ObservableValue<String> icon,
            EventHandler<ActionEvent> action) {
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.action = action;
    }

    public TileButtonComp setRight(BaseRegionBuilder<?, ?> right) {
        this.right = right;
        return this;
    }

    public TileButtonComp setIconSize(double iconSize) {
        this.iconSize = iconSize;
        return this;
    }

    @Override
    protected Button createBase() {
        var button = new Button();
        button.getStyleClass().add("tile-button-comp");
        // An unbounded maximum width lets the button stretch to fill its container.
        button.setMaxWidth(Double.MAX_VALUE);
        button.setAlignment(Pos.CENTER_LEFT);
        if (action != null) {
            button.setOnAction(action);
        }

        var fontIcon = new FontIcon();
        if (icon != null) {
            PlatformThread.sync(icon).subscribe(i -> {
                // A null icon name keeps the last icon instead of clearing it.
                if (i != null) {
                    fontIcon.setIconLiteral(i);
                }
            });
        }
        // The size is truncated to whole pixels. For example, iconSize 1.5 gives 36, and 0.9 gives
        // 21 because 21.6 is cut down.
        fontIcon.setIconSize((int) (24 * iconSize));

        var title = new Label();
        title.getStyleClass().add("name");
        title.textProperty().bind(PlatformThread.sync(name));
        var text = new VBox(title);
        if (description != null) {
            var desc = new Label();
            desc.getStyleClass().add("description");
            // The description is dimmed to 80 percent opacity so it stands below the name.
            desc.setOpacity(0.8);
            desc.textProperty().bind(PlatformThread.sync(description));
            text.getChildren().add(desc);
        }
        text.setSpacing(2);
        // The text column grows into free width. When a right control is present, the spacer grows
        // as well and shares that room.
        HBox.setHgrow(text, Priority.ALWAYS);

        var content = new HBox(fontIcon, text);
        content.setSpacing(12);
        content.setAlignment(Pos.CENTER_LEFT);
        if (right != null) {
            var r = right.build();
            var spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            content.getChildren().addAll(spacer, r);
        }
        // The content's preferred width follows the button minus 20. For example, a 300 pixel wide
        // button gives the content 280.
        content.prefWidthProperty().bind(button.widthProperty().subtract(20));
        button.setGraphic(content);
        // Screen readers get the name, because the visible text sits in the graphic rather than in
        // the button's own text.
        button.accessibleTextProperty().bind(PlatformThread.sync(name));
        return button;
    }
}
