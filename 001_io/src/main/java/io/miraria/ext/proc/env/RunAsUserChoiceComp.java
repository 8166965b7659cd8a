/*
 * A combo box for choosing who a shell environment runs as: the default user, the elevated account
 * (root or Administrator), or a typed custom name. Each choice is written back into the shared
 * userName and elevated properties. Picking the elevated account sets elevated and clears the
 * name; picking the default clears both; any other value becomes the name and turns elevation off.
 * Once the selected host's OS is known, the elevated label and the list of choices follow that OS.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.platform.MenuHelper;
import io.miraria.app.process.SystemState;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.OsType;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;

public final class RunAsUserChoiceComp extends SimpleRegionBuilder {

    private final Property<DataStoreEntryRef<ShellStore>> hostRef;
    private final Property<String> userName;
    private final BooleanProperty elevated;

    public RunAsUserChoiceComp(
            Property<DataStoreEntryRef<ShellStore>> hostRef, Property<String> userName, BooleanProperty elevated) {
        this.hostRef = hostRef;
        this.userName = userName;
        this.elevated = elevated;
    }

    @Override
    protected Region createSimple() {
        var defaultString = AppI18n.get("default");
        var customString = AppI18n.get("custom");
        // This combined label stays until the host's OS is known, when it becomes either "root" or
        // "Administrator".
        var rootName = new SimpleStringProperty("root / Administrator");
        // This is cleared for Windows hosts, which keeps the box from becoming editable, so no
        // custom name can be typed there.
        var changeAble = new SimpleBooleanProperty(true);
        var box = MenuHelper.<String>createComboBox();
        // An explicit user name takes priority. Otherwise an elevated store shows the elevated
        // label and anything else shows the default entry.
        box.setValue(userName.getValue() != null ? userName.getValue() : (elevated.get() ? rootName.getValue() : defaultString));
        box.setMaxWidth(Double.MAX_VALUE);
        box.editableProperty()
                .bind(Bindings.createBooleanBinding(
                        () -> {
                            // The box is editable only when its value is neither the default entry
                            // nor the elevated label. Because choosing custom sets the value to
                            // null, both checks pass and the box becomes a text field.
                            return !defaultString.equals(box.getValue())
                                    && !rootName.get().equals(box.getValue())
                                    && changeAble.get();
                        },
                        changeAble,
                        box.valueProperty()));

        // Auto focus text field if it opens
        box.editableProperty().addListener((c, o, n) -> {
            if (n) {
                // Focus is requested later, after the field has switched to editable.
                Platform.runLater(() -> {
                    box.getParent().requestFocus();
                    box.requestFocus();
                });
            }
        });
        box.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // Enter or Escape commits the typed text into the value, which the value listener then
            // stores as the user name.
            if (box.isEditable() && (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.ESCAPE)) {
                box.commitValue();
            }
        });

        hostRef.subscribe(entry -> {
            // This is captured before the label changes so that a selected elevated account
            // survives relabeling. For example, if "root / Administrator" is selected and a Linux
            // host arrives, the value becomes "root".
            var wasRootSelected = rootName.get() != null && rootName.get().equals(box.getValue());
            // Only a stateful store whose SystemState reports an OS adjusts the choices. Every
            // other case, including a null host, falls through to the generic setup below.
            if (entry != null && entry.getStore() instanceof StatefulDataStore<?> store) {
                var s = ((StatefulDataStore<?>) store).getState();
                if (s instanceof SystemState state && state.getOsType() != null) {
                    rootName.set(state.getOsType() == OsType.WINDOWS ? "Administrator" : "root");
                    changeAble.set(state.getOsType() != OsType.WINDOWS);

                    if (state.getOsType() == OsType.WINDOWS) {
                        // Windows hosts get no custom option.
                        box.getItems().setAll(defaultString, rootName.get());
                    } else {
                        box.getItems().setAll(defaultString, rootName.get(), customString);
                    }
                    if (wasRootSelected) {
                        box.setValue(rootName.get());
                    }
                    return;
                }
            }

            rootName.setValue("root / Administrator");
            changeAble.setValue(true);
            box.getItems().setAll(defaultString, rootName.get(), customString);
            if (wasRootSelected) {
                box.setValue(rootName.get());
            }
        });
        box.valueProperty().addListener((c, o, n) -> {
            if (customString.equals(n)) {
                Platform.runLater(() -> {
                    // The value is cleared later, outside this change notification. A null value
                    // makes the box editable and, through the final branch, clears the user name
                    // and elevation until a name is typed.
                    box.setValue(null);
                });
            } else if (rootName.getValue().equals(n)) {
                elevated.set(true);
                userName.setValue(null);
            } else if (defaultString.equals(n)) {
                userName.setValue(null);
                elevated.set(false);
            } else {
                // Any other value, including typed text or null, becomes the user name, and
                // elevation is turned off.
                userName.setValue(n);
                elevated.set(false);
            }
        });
        return box;
    }
}
