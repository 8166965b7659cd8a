/*
 * Asks for the user's or role's passphrase and keeps asking until UserAccessHandler.unlock accepts
 * one, or until the user quits, which halts the application. Each pass of the loop first tries an
 * automatic source: a configured development password or the selected password manager entry. Only
 * when that source is unavailable or fails does it show a modal built from the same content, with
 * a failure message once an attempt has failed. The password manager toggle disables the
 * passphrase field, shows an entry key chooser and moves focus between the two.
 */
package io.miraria.ext.auth.vault;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.RegionDescriptor;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.InputGroupComp;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.comp.base.SecretFieldComp;
import io.miraria.app.comp.base.TextFieldComp;
import io.miraria.app.comp.base.VerticalComp;
import io.miraria.app.core.AppCache;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppProperties;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.prefs.DataStorageAccessType;
import io.miraria.app.pwman.PasswordManagerTestComp;
import io.miraria.core.InPlaceSecretValue;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class UserLoginDialog {

    public static void showLoginDialog(String user) {
        var handler = UserAccessHandler.getInstance();
        var pass = new SimpleObjectProperty<InPlaceSecretValue>();

        // Role mode changes only the labels and the failure text, and turns off the password
        // manager option.
        var isRole = handler.getType() == DataStorageAccessType.ROLE;
        var failed = new SimpleBooleanProperty(false);

        // The password manager option is only offered for users, not for roles
        var passwordManager = AppPrefs.get().passwordManager().getValue();
        var shouldHavePasswordManager = passwordManager != null && !isRole;
        var selectedPasswordManagerKey = new SimpleStringProperty(
                AppCache.getNonNull("vaultPasswordManagerKey", String.class, () -> null));
        // Starts in password manager mode only when a manager is offered and an entry key was
        // cached by an earlier successful login.
        var usePasswordManager =
                new SimpleBooleanProperty(shouldHavePasswordManager && selectedPasswordManagerKey.getValue() != null);

        var comp = new LabelComp(AppI18n.observable(isRole ? "roleName" : "username"));
        var nameFieldComp = new TextFieldComp(new ReadOnlyObjectWrapper<>(user));
        nameFieldComp.disable();
        nameFieldComp.describe(s -> s.nameKey(isRole ? "roleName" : "username"));
        var passphraseLabel = new LabelComp(AppI18n.observable(isRole ? "roleSecret" : "passphrase"));
        var passwordFieldComp = new SecretFieldComp(pass, false);
        passwordFieldComp.apply(struc -> RegionDescriptor.builder()
                .nameKey(isRole ? "roleSecret" : "passphrase")
                .build()
                .apply(struc));
        // While password manager mode is on, the passphrase field is disabled through this
        // binding.
        if (shouldHavePasswordManager) {
            passwordFieldComp.apply(struc -> {
                struc.getStyleClass().add("left-pill");
                struc.disableProperty().bind(usePasswordManager);
            });
        }
        passwordFieldComp.hgrow();
        passwordFieldComp.apply(s -> {
            // Turning password manager mode off focuses the passphrase field; the focus request is
            // deferred with runLater rather than made inside the listener.
            usePasswordManager.subscribe(val -> {
                if (!val) {
                    Platform.runLater(() -> {
                        s.requestFocus();
                    });
                }
            });
        });
        // The toggle clears any typed passphrase, so when the modal closes in password manager
        // mode the direct unlock is skipped and a later pass can query the selected entry.
        var pwManager = new ButtonComp(null, new SimpleObjectProperty<>(new LabelGraphic.IconGraphic("mdomz-settings")), () -> {
            pass.set(null);
            usePasswordManager.set(!usePasswordManager.get());
        });
        pwManager.style("right-pill");
        pwManager.apply(s -> s.getStyleClass().remove("flat"));
        pwManager.describe(s -> s.nameKey("passwordManager"));
        var fields = new ArrayList<RegionBuilder<?>>();
        fields.add(passwordFieldComp);
        if (shouldHavePasswordManager) {
            fields.add(pwManager);
            passwordFieldComp.applyStructure(struc -> struc.getField().getStyleClass().add("left-pill"));
        }
        var fieldGroupComp = new InputGroupComp(fields);
        fieldGroupComp.setMainReference(passwordFieldComp);

        var pwManagerComp = new LabelComp(AppI18n.observable("passwordManager"));
        var pwManagerChoiceComp = new PasswordManagerTestComp(selectedPasswordManagerKey, false, true, false);
        pwManagerChoiceComp.describe(s -> s.nameKey("passwordManagerKey"));
        pwManagerChoiceComp.apply(s -> {
            usePasswordManager.subscribe(val -> {
                if (val) {
                    Platform.runLater(() -> {
                        s.requestFocus();
                    });
                }
            });
        });
        // The chooser block is hidden whenever password manager mode is off.
        var pwManagerSelectionComp = new VerticalComp(List.of(
                        RegionBuilder.vspacer(15),
                        pwManagerComp,
                        pwManagerChoiceComp))
                .spacing(5)
                .hide(usePasswordManager.not());

        var list = List.of(comp, nameFieldComp, RegionBuilder.vspacer(15), passphraseLabel, fieldGroupComp, pwManagerSelectionComp);
        var content = new VerticalComp(list).spacing(5);
        content.prefWidth(450);
        // Each pass builds a new modal but reuses the same fields and properties, so the typed
        // text and toggle state carry over between attempts.
        while (true) {
            // A development login password is tried first if one is configured
            if (pass.getValue() == null && AppProperties.get().getDevLoginPassword() != null) {
                pass.set(InPlaceSecretValue.of(AppProperties.get().getDevLoginPassword()));
                if (handler.unlock(pass.get())) {
                    return;
                }
                failed.set(true);
            } else if (usePasswordManager.get() && selectedPasswordManagerKey.get() != null) {
                var result = passwordManager.query(selectedPasswordManagerKey.get());
                if (result != null
                        && result.getCredentials() != null
                        && result.getCredentials().getPassword() != null
                        && handler.unlock(result.getCredentials().getPassword())) {
                    AppCache.update("vaultPasswordManagerKey", selectedPasswordManagerKey.getValue());
                    return;
                } else {
                    AppCache.clear("vaultPasswordManagerKey");
                    failed.set(true);
                }
            }

            // The unlock button's action is ModalButton.toggle(showAgain). If the modal closes
            // with showAgain still false, as with quit, the application is halted with status 1.
            var showAgain =new SimpleBooleanProperty(false);
            var modal = ModalOverlay.of("loginAlertTitle", content);
            modal.persist();
            if (failed.get()) {
                var failMessage = new LabelComp(isRole
                        ? AppI18n.observable("roleAuthFailed")
                        : AppI18n.observable("userAuthFailed"));
                failMessage.style("danger");
                modal.addButtonBarComp(failMessage);
                modal.addButtonBarComp(RegionBuilder.hspacer());
            }
            modal.addButton(ModalButton.quit());
            modal.addButton(new ModalButton(
                    "unlock",
                    ModalButton.toggle(showAgain),
                    true,
                    true));
            modal.showAndWait();

            if (!showAgain.get()) {
                AppOperationMode.halt(1);
                return;
            }

            // A null pass, as in password manager mode, counts as a failure and loops back to the
            // automatic attempts.
            if (pass.getValue() != null && handler.unlock(pass.get())) {
                return;
            }

            failed.set(true);
        }
    }
}
