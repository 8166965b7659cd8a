package io.miraria.app.comp.base;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.platform.ClipboardHelper;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.platform.PlatformThread;
import io.miraria.core.InPlaceSecretValue;

import java.util.function.Consumer;

import javafx.beans.property.Property;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import lombok.Getter;

/**
 * A password field editing a secret. The secret is only kept in memory in its protected form.
 */
public class SecretFieldComp extends RegionBuilder<SecretFieldComp.Structure> {

    @Getter
    public static class Structure extends HBox {

        private final PasswordField field;

        public Structure(PasswordField field) {
            this.field = field;
            getChildren().add(field);
            HBox.setHgrow(field, Priority.ALWAYS);
            getStyleClass().add("secret-field-comp");
        }

        public Structure get() {
            return this;
        }
    }

    private final Property<InPlaceSecretValue> value;
    private final boolean allowCopy;

    public SecretFieldComp(Property<InPlaceSecretValue> value, boolean allowCopy) {
        this.value = value;
        this.allowCopy = allowCopy;
    }

    public <S extends Structure> Comp<Structure> applyStructure(Consumer<S> consumer) {
        return apply(s -> {
            @SuppressWarnings("unchecked")
            var cast = (S) s;
            consumer.accept(cast);
        });
    }

    @Override
    protected Structure createBase() {
        var field = new PasswordField();
        field.setText(value.getValue() != null ? value.getValue().getSecretValue() : null);
        field.textProperty().addListener((c, o, n) -> {
            value.setValue(n != null && !n.isEmpty() ? InPlaceSecretValue.of(n.toCharArray()) : null);
        });
        value.addListener((c, o, n) -> {
            PlatformThread.runLaterIfNeeded(() -> {
                var text = n != null ? n.getSecretValue() : null;
                if (text == null && field.getText().isEmpty()) {
                    return;
                }
                if (text != null && text.equals(field.getText())) {
                    return;
                }
                field.setText(text);
            });
        });
        var structure = new Structure(field);
        if (allowCopy) {
            var copy = new Button();
            copy.getStyleClass().addAll("copy-button", "flat");
            copy.setGraphic(new LabelGraphic.IconGraphic("mdi2c-clipboard-multiple-outline").createGraphicNode());
            copy.setAccessibleText("copy");
            copy.setOnAction(e -> {
                ClipboardHelper.copyPassword(value.getValue());
                e.consume();
            });
            structure.getChildren().add(copy);
        }
        return structure;
    }
}
