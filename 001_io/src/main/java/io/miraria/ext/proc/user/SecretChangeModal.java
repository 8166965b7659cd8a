/*
 * Shows a modal dialog in which the current vault user enters a new secret twice, and passes it to
 * the user handler once both entries agree. The two secret properties are shared by the two input
 * fields and by the OK button's disable binding, so the button updates as the user types. All
 * wording switches between group secret and personal passphrase according to the vault's
 * authentication type.
 */
package io.miraria.ext.proc.user;

import atlantafx.base.controls.Spacer;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.comp.base.SecretFieldComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.prefs.VaultAuthentication;
import io.miraria.core.InPlaceSecretValue;

import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.layout.VBox;

public final class SecretChangeModal {

    public static void showSecretChangeModal() {
        var d = VaultUserHandler.current();
        // Group authentication selects the group-secret texts for the title and both labels. Every
        // other authentication type uses the passphrase texts.
        var group = d.getVaultAuthenticationType() == VaultAuthentication.GROUP;

        var secret = new SimpleObjectProperty<InPlaceSecretValue>();
        var repeat = new SimpleObjectProperty<InPlaceSecretValue>();

        var buttonClass = group ? "groupChangeSecretAlertTitle" : "userChangePasswordAlertTitle";
        var modal = ModalOverlay.of(
                buttonClass,
                RegionBuilder.of(() -> {
                            var pass = new LabelComp(AppI18n.observable(group ? "groupSecret" : "passphrase")).build();
                            var pfield = new SecretFieldComp(secret, false).build();
                            var ppass = new LabelComp(
                                            AppI18n.observable(group ? "repeatGroupSecret" : "repeatPassphrase"))
                                    .build();
                            var repeatField = new SecretFieldComp(repeat, false).build();
                            var pe = new VBox(pass, pfield, new Spacer(15), ppass, repeatField);
                            pe.setSpacing(5);
                            return pe;
                        })
                        .prefWidth(500));
        modal.addButton(ModalButton.cancel());
        // Only the first entry is passed on, because the disable binding already ensures that the
        // repeat matches it and that it is not null.
        modal.addButton(ModalButton.ok(() -> {
                    d.changePassword(secret.get());
                })
                .augment(button -> {
                    button.disableProperty()
                            .bind(Bindings.createBooleanBinding(() -> {
                                // The button stays disabled while the two values differ under
                                // Objects.equals or while the first is null. This blocks the case
                                // where both are still null. For example, "a" and "a" enable the
                                // button, while "a" with an empty repeat field disables it.
                                return !Objects.equals(secret.getValue(), repeat.getValue()) || secret.getValue() == null;
                            }, secret, repeat));
                }));
        modal.show();
    }
}
