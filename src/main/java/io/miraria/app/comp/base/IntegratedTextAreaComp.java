/*
 * Adds an edit button to a text area that opens the current text in an external editor, and the
 * edited text is written back into the same property. The button is attached through apply, so it
 * is placed into the area's structure when that structure is built. It is anchored in the
 * top-right corner.
 */
package io.miraria.app.comp.base;

import io.miraria.app.platform.PlatformThread;
import io.miraria.app.util.FileOpener;

import java.util.UUID;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * A text area that can also be edited in the external text editor, as a file with a name and file type.
 */
public class IntegratedTextAreaComp extends TextAreaComp {

    /**
     * Created once per component, so every open from this instance passes the same key to
     * FileOpener.
     */
    private final UUID editKey = UUID.randomUUID();

    public IntegratedTextAreaComp(
            Property<String> value, boolean lazy, String identifier, ObservableValue<String> fileType) {
        this(value, lazy, identifier, fileType, true);
    }

    public IntegratedTextAreaComp(
            Property<String> value,
            boolean lazy,
            String identifier,
            ObservableValue<String> fileType,
            boolean externalEdit) {
        super(value, lazy);
        // With external editing off, the component stays a plain TextAreaComp without a button.
        if (!externalEdit) {
            return;
        }

        apply(struc -> {
            var button = new Button(null, new FontIcon("mdal-edit"));
            button.getStyleClass().add("edit-button");
            button.setOnAction(e -> {
                var type = fileType != null ? fileType.getValue() : null;
                // The file name is built at click time, so the file type can change later:
                // identifier "script" with type "sh" gives "script.sh", and a null fileType or
                // null type value gives just "script".
                var fileName = identifier + (type != null ? "." + type : "");
                // The text is read at the moment of the click, and the callback's text is moved
                // onto the FX thread before it is written into the property.
                FileOpener.openString(fileName, editKey, value.getValue(), s -> PlatformThread.runLaterIfNeeded(() -> {
                    value.setValue(s);
                }));
                e.consume();
            });
            AnchorPane.setTopAnchor(button, 6.0);
            AnchorPane.setRightAnchor(button, 6.0);
            struc.getChildren().add(button);
        });
    }
}
