/*
 * Shows a modal form that creates a vault user, or a group when vault authentication is set to
 * group mode. The name, secret and repeated secret feed properties that both the OK button's
 * enabled state and the final addUser call read. Group mode adds a required strategy sub-form
 * below a separator. Nothing is stored until OK is pressed.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppI18n;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.prefs.VaultAuthentication;
import io.miraria.app.storage.DataStorageGroupStrategy;
import io.miraria.core.InPlaceSecretValue;

import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class UserAddDialog {

    public static void showAddDialog() {
        // Captured before the dialog opens, so OK adds to the handler that was current at that
        // moment.
        var user = VaultUserHandler.current();
        // Read once, so the labels don't change if the preference changes while the dialog is
        // open.
        var group = AppPrefs.get().vaultAuthentication().getValue() == VaultAuthentication.GROUP;
        var name = new SimpleStringProperty();
        var password = new SimpleObjectProperty<InPlaceSecretValue>();
        var repeat = new SimpleObjectProperty<InPlaceSecretValue>();
        // Stays null in user mode, so addUser then receives a null strategy.
        var strategy = new SimpleObjectProperty<DataStorageGroupStrategy>();
        var optionsBuilder = new OptionsBuilder()
                .name(AppI18n.observable(group ? "groupName" : "username"))
                .addString(name)
                .nonNull()
                .name(AppI18n.observable(group ? "groupSecret" : "passphrase"))
                .addSecret(password, false)
                .nonNull()
                .name(AppI18n.observable(group ? "repeatGroupSecret" : "repeatPassphrase"))
                .addSecret(repeat, false)
                .nonNull();
        if (group) {
            optionsBuilder
					.addComp(RegionBuilder.hseparator())
					.sub(VaultUserState.getInstance().createGroupStrategyOptions(strategy), strategy)
					.nonNull();
        }

        var modal = ModalOverlay.of(
				group ? "groupAddDialogTitle" : "userAddDialogTitle",
				optionsBuilder.buildComp().prefWidth(600));
        modal.addButton(ModalButton.cancel());
        modal.addButton(ModalButton.ok(() -> {
                    user.addUser(name.get(), password.get(), strategy.get());
                })
                .augment(
                        button -> button.disableProperty().bind(Bindings.createBooleanBinding(
                                () -> {
                                    // Group mode needs a chosen strategy before the other fields
                                    // are checked.
                                    if (group && strategy.get() == null) {
                                        return true;
                                    }

                                    // OK is enabled only for a non-blank name and matching
                                    // non-null secrets. For example, two empty secrets are equal,
                                    // but the last null check still disables the button. The
                                    // binding is recomputed whenever any of the four listed
                                    // properties changes.
                                    return name.get() == null
                                            || name.get().isBlank()
                                            || !Objects.equals(password.getValue(), repeat.getValue())
                                            || password.getValue() == null;
                                },
                                name,
                                password,
                                repeat,
                                strategy))));
        modal.show();
    }
}
