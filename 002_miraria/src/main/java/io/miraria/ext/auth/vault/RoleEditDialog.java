/*
 * Builds one modal for both adding and editing a vault role, with a name field and an
 * authentication-method chooser bound to properties. The apply button stays disabled until the
 * name is non-blank and the chosen method reports itself complete. Applying runs off the UI thread
 * while a busy flag is held. It calls RoleManager.updateRole for an existing role or addRole
 * otherwise, and it closes the modal only when that call returns true.
 */
package io.miraria.ext.auth.vault;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppI18n;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.OptionsChoiceBuilder;
import io.miraria.app.util.BooleanScope;
import io.miraria.app.util.ThreadHelper;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class RoleEditDialog {

    public static void showEditDialog(String initName, Role existing) {
        var rm = RoleManager.getInstance();
        var busy = new SimpleBooleanProperty();
        // A given initName takes precedence over the existing role's name, and with neither the
        // field starts as null. For example, showEditDialog(null, role) prefills the role's
        // current name.
        var name = new SimpleStringProperty(initName != null ? initName : existing != null ? existing.getName() : null);
        // For a new role this starts as null, so apply stays disabled until a method is picked.
        var auth = new SimpleObjectProperty<>(existing != null ? existing.getAuthMethod() : null);
        // Only the classes listed by VaultAuthMethod.getTypes are offered, and the chosen,
        // configured method is written into auth.
        var options = OptionsChoiceBuilder.builder()
                .property(auth)
                .available(VaultAuthMethod.getTypes())
                .build()
                .build();
        // The name field is locked when a name was passed in, or when editing the role whose isAll
        // is true, so only the auth method can change in those cases.
        var modal = ModalOverlay.of(
                existing != null ? "roleEditDialogTitle" : "roleAddDialogTitle",
                new OptionsBuilder()
                        .nameAndDescription("roleAddUsername")
                        .addString(name)
                        .disable(initName != null || (existing != null && existing.isAll()))
                        .nonNull()
                        .nameAndDescription("roleAuthenticationType")
                        .sub(options, auth)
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
                            ThreadHelper.runAsync(() -> {
                                if (busy.get()) {
                                    return;
                                }

                                BooleanScope.executeExclusive(busy, () -> {
                                    // Existing roles are matched by UUID, so a renamed role
                                    // updates in place rather than being added again.
                                    boolean newRole =
                                            existing != null
                                                    ? rm.updateRole(existing.getUuid(), name.get(), auth.get())
                                                    : rm.addRole(name.get(), auth.get());
                                    // A false result keeps the modal open with the values entered
                                    // so far.
                                    if (newRole) {
                                        modal.close();
                                    }
                                });
                            });
                        },
                        false,
                        true))
                .loadingIndicator(busy)
                .disable(Bindings.createBooleanBinding(
                        () -> name.get() == null
                                || name.get().isBlank()
                                || auth.getValue() == null
                                || !auth.getValue().isComplete(),
                        name,
                        auth));
        // The apply binding is recomputed whenever the name or auth property changes. For example,
        // a name of "  " or an auth method whose isComplete is false keeps apply disabled.
        modal.show();
    }
}
