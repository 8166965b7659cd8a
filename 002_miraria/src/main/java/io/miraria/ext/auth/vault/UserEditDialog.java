/*
 * Shows a modal for adding a vault user, or for editing one when a user is given. The form has a
 * username and two passphrase fields. The apply button stays disabled until the input is valid,
 * then creates or updates the user through UserAccessHandler in the background. The busy flag
 * shows a progress label and a loading indicator, and blocks overlapping applies.
 */
package io.miraria.ext.auth.vault;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppI18n;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.util.BooleanScope;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.app.util.ThreadHelper;

import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class UserEditDialog {

    public static void showEditDialog(VaultUser user) {
        var vault = UserAccessHandler.getInstance();
        var busy = new SimpleBooleanProperty();
        // Only the name is prefilled when editing. Both passphrase fields start empty, so every
        // edit must supply a passphrase again.
        var usernameProp = new SimpleStringProperty(user != null ? user.getName() : null);
        var passwordProp = new SimpleObjectProperty<InPlaceSecretValue>();
        var repeatPasswordProp = new SimpleObjectProperty<InPlaceSecretValue>();

        // The title is chosen by whether a user was passed in.
        var modal = ModalOverlay.of(
                user != null ? "userEditDialogTitle" : "userAddDialogTitle",
                new OptionsBuilder()
                        .nameAndDescription("userAddUsername")
                        .addString(usernameProp)
                        .nonNull()
                        .nameAndDescription("userAddPassphrase")
                        .addSecret(passwordProp, false)
                        .nonNull()
                        .nameAndDescription("userAddRepeatPassphrase")
                        .addSecret(repeatPasswordProp, false)
                        .nonNull()
                        .buildComp()
                        .prefWidth(600));
        modal.addButtonBarComp(new LabelComp(AppI18n.observable("applyingVaultChanges"))
                .visible(busy));
        modal.addButtonBarComp(RegionBuilder.hspacer());
        modal.addButton(ModalButton.cancel());
        modal.addButton(new ModalButton(
                        "apply",
                        () -> {
                            // The vault change runs off the UI thread. The busy check drops a
                            // second click while one apply is still in progress.
                            ThreadHelper.runAsync(() -> {
                                if (busy.get()) {
                                    return;
                                }

                                BooleanScope.executeExclusive(busy, () -> {
                                    // An existing user is updated by UUID. Otherwise a new user is
                                    // created from the same inputs.
                                    var success = user != null
                                            ? vault.updateUser(user.getUuid(), usernameProp.get(), passwordProp.get())
                                            : vault.createUser(usernameProp.get(), passwordProp.get());
                                    // The dialog closes only on success, so a rejected change
                                    // keeps the entered values for another try.
                                    if (success) {
                                        modal.close();
                                    }
                                });
                            });
                        },
                        false,
                        true))
                .loadingIndicator(busy)
                .augment(button -> button.disableProperty()
                        .bind(Bindings.createBooleanBinding(
                                () -> {
                                    // Disabled when the name is null or blank, the passphrase is
                                    // missing, or the repeat differs. For example, passphrase set
                                    // and repeat still null gives not-equal, so the button is
                                    // disabled. The comparison uses Objects.equals, so it relies
                                    // on InPlaceSecretValue's equals.
                                    return usernameProp.get() == null
                                            || usernameProp.get().isBlank()
                                            || passwordProp.getValue() == null
                                            || !Objects.equals(passwordProp.getValue(), repeatPasswordProp.getValue());
                                },
                                usernameProp,
                                passwordProp,
                                repeatPasswordProp)));
        modal.show();
    }
}
