/*
 * Builds a Button whose text follows an observable name. Its graphic is either a fixed node or
 * follows an observable LabelGraphic, with a new node made on each change. The constructors fill
 * at most one of the two graphic fields, and createBase prefers the node. Pressing the button runs
 * the listener, if there is one, and always consumes the action event.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.platform.PlatformThread;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Button;

import lombok.Getter;

/**
 * A button with an optional text and graphic that runs an action when pressed.
 */
@Getter
public class ButtonComp extends RegionBuilder<Button> {

    private final ObservableValue<String> name;
    private final ObservableValue<LabelGraphic> graphic;
    private final Node graphicNode;
    private final Runnable listener;

    public ButtonComp(ObservableValue<String> name, Runnable listener) {
        // The cast makes the call pick the ObservableValue constructor instead of the Node one,
        // which leaves both graphic fields null.
        this(name, (ObservableValue<LabelGraphic>) null, listener);
    }

    public ButtonComp(ObservableValue<String> name, Node graphic, Runnable listener) {
        this.name = name;
        this.graphic = null;
        this.graphicNode = graphic;
        this.listener = listener;
    }

    public ButtonComp(ObservableValue<String> name, LabelGraphic graphic, Runnable listener) {
        this(name, new SimpleObjectProperty<>(graphic), listener);
    }

    public ButtonComp(ObservableValue<String> name, ObservableValue<LabelGraphic> graphic, Runnable listener) {
        this.name = name;
        this.graphic = graphic;
        this.graphicNode = null;
        this.listener = listener;
    }

    @Override
    protected Button createBase() {
        var button = new Button();
        button.getStyleClass().add("button-comp");
        if (name != null) {
            button.textProperty().bind(PlatformThread.sync(name));
        }
        // The given node itself is placed on the button, not a copy.
        if (graphicNode != null) {
            button.setGraphic(graphicNode);
        } else if (graphic != null) {
            PlatformThread.sync(graphic).subscribe(g -> {
                button.setGraphic(g != null ? g.createGraphicNode() : null);
            });
        }
        // Without a name the button gets the graphic-only style class, even if it has no graphic
        // either.
        if (name == null) {
            button.getStyleClass().add("graphic-only");
        }
        button.setOnAction(e -> {
            if (listener != null) {
                listener.run();
            }
            e.consume();
        });
        return button;
    }
}
