/*
 * Edits an InPlaceSecretValue property through a PasswordField, with two listeners keeping the
 * field and the property in step in both directions. An optional copy button and any extra button
 * regions follow the field in an HBox. ofString adapts a plain String property by bridging it to a
 * secret property, and both bridge listeners compare values before writing so updates do not echo
 * back and forth. Extra buttons are read only when the region is built, so addButton must be
 * called before that.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.Comp;
import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.platform.ClipboardHelper;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.platform.PlatformThread;
import io.miraria.core.InPlaceSecretValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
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
    private final List<BaseRegionBuilder<?, ?>> buttons = new ArrayList<>();

    public SecretFieldComp(Property<InPlaceSecretValue> value, boolean allowCopy) {
        this.value = value;
        this.allowCopy = allowCopy;
    }

    public static SecretFieldComp ofString(Property<String> s) {
        var prop = new SimpleObjectProperty<InPlaceSecretValue>(s.getValue() != null ? InPlaceSecretValue.of(s.getValue()) : null);
        // Writes only when the decoded text differs, which ends the round trip. Typing "ab" sets
        // prop, prop sets s to "ab", and the s listener then finds "ab" already in prop and does
        // not write it back.
        prop.addListener((obs, o, n) -> {
            var text = n != null ? new String(n.getSecret()) : null;
            if (!Objects.equals(text, s.getValue())) {
                s.setValue(text);
            }
        });
        s.addListener((obs, o, n) -> {
            var current = prop.getValue() != null ? new String(prop.getValue().getSecret()) : null;
            if (!Objects.equals(current, n)) {
                prop.setValue(n != null ? InPlaceSecretValue.of(n) : null);
            }
        });
        // Fields backed by a String never get a copy button.
        return new SecretFieldComp(prop, false);
    }

    public SecretFieldComp addButton(BaseRegionBuilder<?, ?> button) {
        buttons.add(button);
        return this;
    }

    public <S extends Structure> Comp<Structure> applyStructure(Consumer<S> consumer) {
        // Runs the consumer on the built Structure, typed as the subtype the caller asks for.
        return apply(s -> {
            @SuppressWarnings("unchecked")
            var cast = (S) s;
            consumer.accept(cast);
        });
    }

    @Override
    protected Structure createBase() {
        var field = new PasswordField();
        // A null property value leaves the field empty.
        field.setText(value.getValue() != null ? value.getValue().getSecretValue() : null);
        field.textProperty().addListener((c, o, n) -> {
            // A cleared field stores null rather than an empty secret.
            value.setValue(n != null && !n.isEmpty() ? InPlaceSecretValue.of(n.toCharArray()) : null);
        });
        value.addListener((c, o, n) -> {
            // External changes are moved onto the FX thread. A change is skipped when the field
            // already shows the same text, or when the value is null and the field is empty. This
            // covers the echo of the field's own listener, so the field is not rewritten with text
            // it already holds.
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
                // Copies whatever value the property holds at the moment of the press.
                ClipboardHelper.copyPassword(value.getValue());
                e.consume();
            });
            structure.getChildren().add(copy);
        }
        for (var button : buttons) {
            structure.getChildren().add(button.build());
        }
        return structure;
    }
}
