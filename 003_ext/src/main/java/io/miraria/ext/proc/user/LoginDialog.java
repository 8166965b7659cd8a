/*
 * Shows a blocking login prompt for a vault user or group and loops until a secret unlocks it or
 * the user quits. Each pass first tries an automatic source: the development login password, the
 * group strategy's encryption secret, or a password manager key. The modal is shown only if that
 * source fails, with an error line after a failed attempt. The password field, the manager toggle
 * button and the key field share properties, so turning manager mode on disables typing and
 * reveals the key field.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.CompDescriptor;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.HorizontalComp;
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
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.prefs.VaultAuthentication;
import io.miraria.core.InPlaceSecretValue;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.layout.Region;

public final class LoginDialog {

    /**
     * When canSelectUser is false, the name field is locked to defaultUser, which may be null.
     */
    public static void showLoginDialog(String defaultUser, boolean canSelectUser) {
        var u = UserStorageHandler.getHandler();

        var usernameProperty = new SimpleStringProperty(defaultUser);
        var secret = new SimpleObjectProperty<InPlaceSecretValue>();
        var isGroup = u.getVaultAuthenticationType() == VaultAuthentication.GROUP;
        var error = new SimpleBooleanProperty(false);

        var pm = AppPrefs.get().passwordManager().getValue();
        // The password manager option is offered only for user vaults and never for group vaults.
        var pmShow = pm != null && !isGroup;
        // The key from the last successful manager login is cached under
        // "vaultPasswordManagerKey". Manager mode starts switched on only when such a key exists.
        var pmKeyProperty = new SimpleStringProperty(
                AppCache.getNonNull("vaultPasswordManagerKey", String.class, () -> null));
        var pmShowProperty = new SimpleBooleanProperty(pmShow && pmKeyProperty.getValue() != null);

        var usernameLabel = new LabelComp(AppI18n.observable(isGroup ? "groupName" : "username"));
        var userNameField =
                new TextFieldComp(usernameProperty).disable(new SimpleBooleanProperty(!canSelectUser));
        userNameField.descriptor(d -> d.nameKey(isGroup ? "groupName" : "username"));

        var passwordLabel = new LabelComp(AppI18n.observable(isGroup ? "groupSecret" : "passphrase"));
        var passwordField = new SecretFieldComp(secret, false).apply(struc -> {
            CompDescriptor.builder()
                    .nameKey(isGroup ? "groupSecret" : "passphrase")
                    .build()
                    .apply(struc.getField());
        });
        // With a password manager, the field is styled as the left half of a pill with the toggle
        // button and is disabled while manager mode is on. For a group with a complete strategy,
        // the field stays disabled until an automatic retrieval has failed and set error.
        if (pmShow) {
            passwordField.apply(struc -> {
                struc.getField().getStyleClass().add("left-pill");
                struc.getField().disableProperty().bind(pmShowProperty);
            });
        } else if (isGroup && u.getGroupStrategy(usernameProperty.get()) != null) {
            passwordField.apply(struc -> {
                struc.getField().disableProperty().bind(error.not());
            });
        }
        passwordField.hgrow();
        passwordField.apply(struc -> {
            // Each time manager mode switches off, focus returns to the typed password field.
            // runLater defers the focus request to a later run of the FX thread.
            pmShowProperty.subscribe(aBoolean -> {
                if (aBoolean) {
                    return;
                }

                Platform.runLater(() -> {
                    struc.get().requestFocus();
                });
            });
        });

        var usePasswordManager = new ButtonComp(
                null, new SimpleObjectProperty<>(new LabelGraphic.IconGraphic("mdomz-settings")), () -> {
                    pmShowProperty.set(!pmShowProperty.get());
                });
        usePasswordManager.styleClass("right-pill");
        usePasswordManager.apply(struc -> struc.get().getStyleClass().remove("flat"));
        usePasswordManager.descriptor(d -> d.nameKey("passwordManager"));

        var passwordRow = new ArrayList<Comp<?>>();
        passwordRow.add(passwordField);
        if (pmShow) {
            passwordRow.add(usePasswordManager);
        }
        var passwordStack = new HorizontalComp(passwordRow);
        if (pmShow) {
            passwordStack.apply(struc -> {
                // Index 0 and index 1 are the field and the toggle button, added to passwordRow in
                // that order only when pmShow is true. The button's height is tied to the field's
                // height so the two pill halves line up.
                var passwordFieldButton = (Region) struc.get().getChildren().getFirst();
                var usePasswordManagerButton = (Region) struc.get().getChildren().get(1);
                usePasswordManagerButton.minHeightProperty().bind(passwordFieldButton.heightProperty());
                usePasswordManagerButton.prefHeightProperty().bind(passwordFieldButton.heightProperty());
                usePasswordManagerButton.maxHeightProperty().bind(passwordFieldButton.heightProperty());
            });
        }

        var usePasswordManagerKeyLabel =
                new LabelComp(AppI18n.observable("passwordManager"));
        var usePasswordManagerKeyField = new TextFieldComp(pmKeyProperty);
        usePasswordManagerKeyField.descriptor(d -> d.nameKey("passwordManagerKey"));
        usePasswordManagerKeyField.apply(struc -> {
            struc.get().setPromptText(pm != null ? pm.getKeyPlaceholder() : null);
        });
        usePasswordManagerKeyField.apply(struc -> {
            // Focuses the key field only when manager mode switches on and a key is already
            // present.
            pmShowProperty.subscribe(aBoolean -> {
                if (!aBoolean || pmKeyProperty.get() == null) {
                    return;
                }

                Platform.runLater(() -> {
                    struc.get().requestFocus();
                });
            });
        });

        var usePasswordManagerKeyStack = new VerticalComp(List.of(
                        Comp.vspacer(15), usePasswordManagerKeyLabel, usePasswordManagerKeyField))
                .spacing(5)
                .hide(pmShowProperty.not());

        var content = new VerticalComp(List.of(
                usernameLabel,
                userNameField,
                Comp.vspacer(15),
                passwordLabel,
                passwordStack,
                usePasswordManagerKeyStack));
        content.spacing(5);
        content.prefWidth(400);

        // The development password branch runs only while secret is null and fills secret itself,
        // so later passes skip it while a value stays set.
        while (true) {
            if (secret.getValue() == null && AppProperties.get().getDevLoginPassword() != null) {
                secret.set(InPlaceSecretValue.of(AppProperties.get().getDevLoginPassword()));
                var name = usernameProperty.get() != null
                        ? usernameProperty.get()
                        : u.getUsers().getFirst().getName();
                var authSuccess = u.unlockUser(name, secret.get());
                if (authSuccess) {
                    return;
                }
                error.set(true);
            } else if (secret.getValue() == null && isGroup && u.getGroupStrategy(usernameProperty.get()) != null) {
                try {
                    var s = u.getGroupStrategy(usernameProperty.get()).queryEncryptionSecret();
                    if (s != null) {
                        var authSuccess = u.unlockUser(usernameProperty.get(), InPlaceSecretValue.of(s.strip()));
                        if (authSuccess) {
                            return;
                        }
                    }
                    error.set(true);
                } catch (Exception ex) {
                    ErrorEventFactory.fromThrowable(ex)
                            .description("Group secret retrieval failed")
                            .handle();
                    error.set(true);
                }
            } else if (pmShowProperty.get() && pmKeyProperty.get() != null) {
                var val = pm.retrieveCredentials(pmKeyProperty.get());
                if (val != null && val.getPassword() != null) {
                    var authSuccess = u.unlockUser(
                            usernameProperty.get(), val.getPassword().inPlace());
                    if (authSuccess) {
                        AppCache.update("vaultPasswordManagerKey", pmKeyProperty.getValue());
                        return;
                    }
                }

                AppCache.clear("vaultPasswordManagerKey");
                error.set(true);
            }

            // toggle is handed to the OK button. If it is still false after the modal closes, the
            // pass is treated as quitting.
            var toggle = new SimpleBooleanProperty(false);
            var modal = ModalOverlay.of("loginAlertTitle", content);
            modal.persist();
            // The failure text and a spacer are placed in the button bar only after a failed
            // attempt.
            if (error.get()) {
                var text = new LabelComp(isGroup
                        ? AppI18n.observable("groupAuthFailed")
                        : AppI18n.observable("userAuthFailed"));
                text.styleClass("danger");
                modal.addButtonBarComp(text);
                modal.addButtonBarComp(Comp.hspacer());
            }
            modal.addButton(ModalButton.quit());
            modal.addButton(ModalButton.ok(ModalButton.toggle(toggle)));

            modal.showAndWait();

            if (!toggle.get()) {
                AppOperationMode.halt(1);
                return;
            }

            // A typed secret is tried against the current name. With no secret entered, the pass
            // counts as a failure and the next pass starts again with the automatic paths.
            if (secret.getValue() != null) {
                var authSuccess = u.unlockUser(usernameProperty.get(), secret.get());
                if (authSuccess) {
                    return;
                }
            }
            error.set(true);
        }
    }
}
