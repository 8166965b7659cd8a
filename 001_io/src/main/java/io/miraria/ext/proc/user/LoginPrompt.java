/*
 * Shows the vault login dialog and loops until a user unlocks or the user quits the application.
 * Before each display it tries at most one non-interactive unlock, in this priority: a development
 * login password from the application properties, then the secret queried from the user's group
 * strategy, then credentials that the configured password manager retrieves using a cached key.
 * Any failure sets loginFailed, which adds an error label to the next dialog. In group mode with a
 * strategy, it also enables the secret field, which is otherwise disabled. The layout is built
 * once and reused on every pass, so values typed earlier stay in the fields between attempts.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.comp.BaseRegionBuilder;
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
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.prefs.VaultAuthentication;
import io.miraria.app.pwman.PasswordManager;
import io.miraria.core.InPlaceSecretValue;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class LoginPrompt {

    /**
     * user preselects the name. When showUserSelection is false the name field is locked, which
     * the handler does when there is only one user.
     */
    public static void showLogin(String user, boolean showUserSelection) {
        var u = VaultUserHandler.current();
        var username = new SimpleStringProperty(user);
        var password = new SimpleObjectProperty<InPlaceSecretValue>();
        // Group mode relabels the fields as group name and group secret, and it rules out the
        // password manager.
        var group = u.getVaultAuthenticationType() == VaultAuthentication.GROUP;
        var loginFailed = new SimpleBooleanProperty(false);

        PasswordManager passwordManager = AppPrefs.get().passwordManager().getValue();
        // The password manager path starts active only when three things hold: a manager is
        // configured, the vault is not in group mode, and a key from an earlier successful login
        // is cached.
        var passwordManagerConfigured = passwordManager != null && !group;
        var passwordManagerStringKey = new SimpleStringProperty(AppCache.getNonNull(
                "vaultPasswordManagerKey", String.class, () -> null));
        var usePasswordManager =
                new SimpleBooleanProperty(passwordManagerConfigured && passwordManagerStringKey.getValue() != null);

        var usernameComp = new LabelComp(AppI18n.observable(group ? "groupName" : "username"));
        var usernameField = new TextFieldComp(username).disable(new SimpleBooleanProperty(!showUserSelection));
        usernameField.describe(builder -> {
            builder.nameKey(group ? "groupName" : "username");
        });
        var passwordComp = new LabelComp(AppI18n.observable(group ? "groupSecret" : "passphrase"));
        var passwordField = new SecretFieldComp(password, false);
        passwordField.apply(r -> {
            RegionDescriptor.builder()
                    .nameKey(group ? "groupSecret" : "passphrase")
                    .build()
                    .apply(r);
        });
        // With a manager, the passphrase field is disabled while the manager path is active. In
        // group mode with a strategy, the field stays disabled until an automatic group unlock has
        // failed.
        if (passwordManagerConfigured) {
            passwordField.apply(r -> {
                r.getStyleClass().add("left-pill");
                r.disableProperty().bind(usePasswordManager);
            });
        } else if (group && u.getGroupStrategy(username.get()) != null) {
            passwordField.apply(r -> {
                r.disableProperty().bind(loginFailed.not());
            });
        }

        passwordField.hgrow();
        // Focus returns to the passphrase field whenever the manager path is switched off.
        // runLater defers the request to a later pass of the FX thread.
        passwordField.apply(r -> {
            usePasswordManager.subscribe(b -> {
                if (!b) {
                    Platform.runLater(r::requestFocus);
                }
            });
        });

        InputGroupComp combinedPasswordField;
        // The icon button toggles between a typed passphrase and password manager retrieval. It is
        // added to the input group only when a manager is configured.
        var passwordManagerButton =
                new ButtonComp(null, new SimpleObjectProperty<>(new LabelGraphic.IconGraphic("mdomz-settings")), () -> {
                    usePasswordManager.set(!usePasswordManager.get());
                });
        passwordManagerButton.style("right-pill");
        passwordManagerButton.apply(r -> {
            r.getStyleClass().remove("flat");
        });
        passwordManagerButton.describe(builder -> {
            builder.nameKey("passwordManager");
        });

        var buttons = new ArrayList<BaseRegionBuilder<?, ?>>();
        buttons.add(passwordField);
        if (passwordManagerConfigured) {
            buttons.add(passwordManagerButton);
            passwordField.applyStructure(structure -> {
                structure.getField().getStyleClass().add("left-pill");
            });
        }

        combinedPasswordField = new InputGroupComp(buttons);
        combinedPasswordField.setMainReference(passwordField);

        var passwordManagerComp = new LabelComp(AppI18n.observable("passwordManager"));
        var passwordManagerField = new TextFieldComp(passwordManagerStringKey);
        passwordManagerField.describe(builder -> {
            builder.nameKey("passwordManagerKey");
        });
        passwordManagerField.apply(r -> {
            // The prompt text shows the manager's key format, or nothing when no manager is set.
            r.setPromptText(passwordManager != null ? passwordManager.getKeyPlaceholder() : null);
        });
        passwordManagerField.apply(r -> {
            // The key field takes focus when the manager path is switched on, but only if a key is
            // already filled in.
            usePasswordManager.subscribe(b -> {
                if (b && passwordManagerStringKey.get() != null) {
                    Platform.runLater(r::requestFocus);
                }
            });
        });
        // The key section is visible only while the manager path is active.
        BaseRegionBuilder<?, ?> passwordManagerSection = new VerticalComp(
                        List.of(RegionBuilder.vspacer(15), passwordManagerComp, passwordManagerField))
                .spacing(5)
                .hide(usePasswordManager.not());

        var contents = List.of(
                usernameComp,
                usernameField,
                RegionBuilder.vspacer(15),
                passwordComp,
                combinedPasswordField,
                passwordManagerSection);
        var content = new VerticalComp(contents).spacing(5);
        content.prefWidth(400);

        // Each pass tries one automatic unlock and then shows the dialog. The loop exits only on a
        // successful unlock or on quit.
        while (true) {
            // Attempt a non-interactive unlock before showing the dialog
            if (password.getValue() == null && AppProperties.get().getDevLoginPassword() != null) {
                // Because password is non-null afterwards, this branch runs on the first pass
                // only. Without a username it unlocks the first stored user.
                password.set(InPlaceSecretValue.of(AppProperties.get().getDevLoginPassword()));
                var success = u.unlock(
                        username.get() != null ? username.get() : u.getUsers().getFirst().getName(),
                        password.get());
                if (success) {
                    return;
                }
                loginFailed.set(true);
            } else if (password.getValue() == null && group && u.getGroupStrategy(username.get()) != null) {
                try {
                    // The strategy supplies the secret. Surrounding whitespace is stripped before
                    // unlocking so it cannot break the match. This branch repeats on every pass as
                    // long as no secret has been typed.
                    var v = u.getGroupStrategy(username.get()).queryEncryptionSecret();
                    if (v != null) {
                        var success = u.unlock(username.get(), InPlaceSecretValue.of(v.strip()));
                        if (success) {
                            return;
                        }
                    }

                    loginFailed.set(true);
                } catch (Exception ex) {
                    // A retrieval error is reported and counted as a failed login, so the dialog
                    // opens with the secret field enabled.
                    ErrorEventFactory.fromThrowable(ex)
                            .description("Group secret retrieval failed")
                            .handle();
                    loginFailed.set(true);
                }
            } else if (usePasswordManager.get() && passwordManagerStringKey.get() != null) {
                // Retrieved credentials are used to unlock. On success the key is cached for the
                // next start; on any failure the cached key is cleared.
                var retrieved = passwordManager.retrieveCredentials(passwordManagerStringKey.get());
                if (retrieved != null && retrieved.getPassword() != null) {
                    var success = u.unlock(username.get(), retrieved.getPassword().inPlace());
                    if (success) {
                        AppCache.update("vaultPasswordManagerKey", passwordManagerStringKey.getValue());
                        return;
                    }
                }

                // Clearing the cache leaves the field as it is, so the next pass retries the same
                // key unless the user edits it or switches the manager off.
                AppCache.clear("vaultPasswordManagerKey");
                loginFailed.set(true);
            }

            // Only the OK button's toggle sets shouldRetry to true; quitting leaves it false.
            var shouldRetry = new SimpleBooleanProperty(false);
            var modal = ModalOverlay.of("loginAlertTitle", content);
            modal.persist();
            if (loginFailed.get()) {
                var error = new LabelComp(group ? AppI18n.observable("groupAuthFailed") : AppI18n.observable("userAuthFailed"));
                error.style("danger");
                modal.addButtonBarComp(error);
                modal.addButtonBarComp(RegionBuilder.hspacer());
            }
            modal.addButton(ModalButton.quit());
            modal.addButton(ModalButton.ok(ModalButton.toggle(shouldRetry)));
            modal.showAndWait();
            if (!shouldRetry.get()) {
                // Declining to log in halts the application with status 1.
                AppOperationMode.halt(1);
                return;
            }

            // A typed passphrase is tried directly. If none was typed, the next pass repeats the
            // automatic attempts instead.
            if (password.getValue() != null) {
                var success = u.unlock(username.get(), password.get());
                if (success) {
                    return;
                }
            }

            loginFailed.set(true);
        }
    }
}
