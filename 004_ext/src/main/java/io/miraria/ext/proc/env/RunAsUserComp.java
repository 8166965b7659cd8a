/*
 * Offers a combo box for choosing which user a shell runs as, and writes the choice into the user
 * and elevated properties passed in by the caller. The options follow the OS that the selected
 * host reports in its system state: Windows gets default and Administrator, while other systems
 * also get custom, which makes the box editable so a user name can be typed. Choosing the elevated
 * name sets elevated and clears user, choosing default clears both, and any other value becomes
 * the user with elevation off.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.comp.SimpleComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.SystemState;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.OsType;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;

public final class RunAsUserComp extends SimpleComp {

    private final Property<DataStoreEntryRef<ShellStore>> host;
    private final Property<String> user;
    private final BooleanProperty elevated;

    public RunAsUserComp(
            Property<DataStoreEntryRef<ShellStore>> host, Property<String> user, BooleanProperty elevated) {
        this.host = host;
        this.user = user;
        this.elevated = elevated;
    }

    @Override
    protected Region createSimple() {
        var defaultOption = AppI18n.get("default");
        var customOption = AppI18n.get("custom");

        // Placeholder shown while the host OS is unknown; the host subscription replaces it with
        // "root" or "Administrator" once an OS is reported.
        var cachedElevatedUsername = new SimpleStringProperty("root / Administrator");
        var supportsElevated = new SimpleBooleanProperty(true);
        var combo = new ComboBox<String>();
        // Initial selection: an explicit user wins, then the elevated name if elevated is set,
        // then default, so user "bob" shows "bob" even when elevated is true.
        combo.setValue(user.getValue() != null
                ? user.getValue()
                : (elevated.get() ? cachedElevatedUsername.getValue() : defaultOption));
        combo.setMaxWidth(Double.MAX_VALUE);
        // The box is editable only for a typed name: never while default or the elevated name is
        // selected, and never on Windows, where supportsElevated is false.
        combo.editableProperty()
                .bind(Bindings.createBooleanBinding(
                        () -> {
                            return !defaultOption.equals(combo.getValue())
                                    && !cachedElevatedUsername.get().equals(combo.getValue())
                                    && supportsElevated.get();
                        },
                        supportsElevated,
                        combo.valueProperty()));
        // Refocus the combo box once it becomes editable
        combo.editableProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                // Deferred to a later pulse so it runs after the switch to editable has been
                // applied; the parent takes focus first, then the combo.
                Platform.runLater(() -> {
                    combo.getParent().requestFocus();
                    combo.requestFocus();
                });
            }
        });
        // Commit the typed value on enter or escape
        combo.addEventFilter(KeyEvent.KEY_PRESSED, keyEvent -> {
            if (!combo.isEditable()) {
                return;
            }

            if (keyEvent.getCode() != KeyCode.ENTER && keyEvent.getCode() != KeyCode.ESCAPE) {
                return;
            }

            // commitValue copies the editor text into the value, which reaches the value listener
            // below and so updates user.
            combo.commitValue();
        });
        // subscribe runs at once with the current host and again on each change. matches is taken
        // before the elevated name is updated, so a selection of the old name follows it: "root /
        // Administrator" becomes "root" when a Linux host is chosen.
        host.subscribe(n -> {
            var matches =
                    cachedElevatedUsername.get() != null && cachedElevatedUsername.get().equals(combo.getValue());

            if (n != null
                    && n.getStore() instanceof StatefulDataStore s
                    && s.getState() instanceof SystemState systemState
                    && systemState.getOsType() != null) {
                cachedElevatedUsername.set(
                        systemState.getOsType() == OsType.WINDOWS ? "Administrator" : "root");
                supportsElevated.set(systemState.getOsType() != OsType.WINDOWS);

                if (systemState.getOsType() == OsType.WINDOWS) {
                    combo.getItems().setAll(defaultOption, cachedElevatedUsername.get());
                } else {
                    combo.getItems().setAll(defaultOption, cachedElevatedUsername.get(), customOption);
                }
            } else {
                cachedElevatedUsername.setValue("root / Administrator");
                // With the OS unknown, "custom" is listed and a custom name can be typed.
                supportsElevated.setValue(true);
                combo.getItems().setAll(defaultOption, cachedElevatedUsername.get(), customOption);
            }

            if (matches) {
                combo.setValue(cachedElevatedUsername.get());
            }
        });
        // Registered after the host subscription, so the initial selection set above is not
        // written back into user or elevated.
        combo.valueProperty().addListener((observable, oldValue, newValue) -> {
            // A custom selection is replaced by null on the next pulse. Null then falls into the
            // last branch, which clears user and elevation, and it leaves the box editable for
            // typing.
            if (customOption.equals(newValue)) {
                Platform.runLater(() -> {
                    combo.setValue(null);
                });
            } else if (cachedElevatedUsername.getValue().equals(newValue)) {
                elevated.set(true);
                user.setValue(null);
            } else if (defaultOption.equals(newValue)) {
                user.setValue(null);
                elevated.set(false);
            } else {
                user.setValue(newValue);
                elevated.set(false);
            }
        });
        return combo;
    }
}
