/*
 * Builds and shows a modal form that collects a name, a secret typed twice and, in group vault
 * mode, group strategy settings, then passes them to the user storage handler when OK is pressed.
 * The form fields write into local JavaFX properties. The OK button reads those same properties,
 * and its disabled state is bound to them, so the storage call is reachable only once the inputs
 * pass the check. Labels and the dialog title switch between user and group wording based on one
 * flag that is read when the dialog opens.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.comp.Comp;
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

public final class AddUserDialog {

    public static void show() {
        var storage = UserStorageHandler.get();
        // The mode is read only once, when the dialog opens. Changing the preference while the
        // dialog is showing neither relabels the form nor changes the group check in the OK
        // binding.
        var isGroup = AppPrefs.get().vaultAuthentication().getValue() == VaultAuthentication.GROUP;
        var usernameProperty = new SimpleStringProperty();
        var passphraseProperty = new SimpleObjectProperty<InPlaceSecretValue>();
        var repeatedPassphraseProperty = new SimpleObjectProperty<InPlaceSecretValue>();
        // Nothing sets this in user mode, so addUser then receives null as its third argument.
        var groupSettings = new SimpleObjectProperty<DataStorageGroupStrategy>();
        var formBuilder = new OptionsBuilder()
                .name(AppI18n.observable(isGroup ? "groupName" : "username"))
                .addString(usernameProperty)
                .nonNull()
                .name(AppI18n.observable(isGroup ? "groupSecret" : "passphrase"))
                .addSecret(passphraseProperty, false)
                .nonNull()
                .name(AppI18n.observable(isGroup ? "repeatGroupSecret" : "repeatPassphrase"))
                .addSecret(repeatedPassphraseProperty, false)
                .nonNull();
        // The strategy options exist only in group mode. The separator sets them apart from the
        // credential fields.
        if (isGroup) {
            formBuilder.addComp(Comp.hseparator())
                    .sub(GroupSettings.get().createOptions(groupSettings), groupSettings)
                    .nonNull();
        }

        var form = formBuilder.buildComp().prefWidth(600);
        var modal = ModalOverlay.of(isGroup ? "groupAddDialogTitle" : "userAddDialogTitle", form);
        modal.addButton(ModalButton.cancel());
        // Reads the current property values when OK is pressed. The disable binding below keeps
        // this from running unless the name is non-blank and both secrets are non-null and equal.
        modal.addButton(ModalButton.ok(() -> {
                    storage.addUser(
                            usernameProperty.get(), passphraseProperty.get(), groupSettings.get());
                })
                .augment(button -> {
                    // All four properties are passed as dependencies, so the binding is
                    // re-evaluated whenever any field changes.
                    button.disableProperty()
                            .bind(Bindings.createBooleanBinding(
                                    () -> {
                                        // Because && binds tighter than ||, the null
                                        // group-settings check counts only in group mode. Example:
                                        // in user mode, with name "alice" and two equal non-null
                                        // secrets, this yields false and OK is enabled; a blank
                                        // name or differing secrets yields true. Objects.equals
                                        // treats two nulls as equal, which is why the final null
                                        // check is needed.
                                        return (isGroup && groupSettings.get() == null
                                                || usernameProperty.get() == null
                                                || usernameProperty.get().isBlank()
                                                || !Objects.equals(
                                                        passphraseProperty.getValue(),
                                                        repeatedPassphraseProperty.getValue())
                                                || passphraseProperty.getValue() == null);
                                    },
                                    usernameProperty,
                                    passphraseProperty,
                                    repeatedPassphraseProperty,
                                    groupSettings));
                }));
        modal.show();
    }
}
