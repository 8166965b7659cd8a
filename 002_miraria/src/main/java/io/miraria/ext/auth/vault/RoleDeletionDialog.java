/*
 * Shows a confirmation modal for deleting a vault role. Confirming runs RoleManager.deleteRole off
 * the UI thread while a busy flag is held, and that flag drives both the status label and the
 * delete button's loading indicator.
 */
package io.miraria.ext.auth.vault;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.util.BooleanScope;
import io.miraria.app.util.ThreadHelper;

import javafx.beans.property.SimpleBooleanProperty;

public final class RoleDeletionDialog {

    public static void showDeleteDialog(Role role) {
        var rm = RoleManager.getInstance();
        var busy = new SimpleBooleanProperty();
        var modal = ModalOverlay.of(
                "roleDeletionTitle", AppDialog.dialogTextKey("roleDeletionContent").prefWidth(600));
        modal.addButtonBarComp(new LabelComp(AppI18n.observable("applyingVaultChanges"))
                .visible(busy));
        modal.addButtonBarComp(RegionBuilder.hspacer());
        modal.addButton(ModalButton.cancel());
        modal.addButton(new ModalButton(
                        "delete",
                        () -> {
                            ThreadHelper.runAsync(() -> {
                                // Clicks that arrive while a deletion is still running return here
                                // instead of starting a second delete.
                                if (busy.get()) {
                                    return;
                                }

                                BooleanScope.executeExclusive(busy, () -> {
                                    rm.deleteRole(role);
                                    // The modal is hidden only when deleteRole returns normally;
                                    // if it throws, the modal stays open.
                                    modal.hide();
                                });
                            });
                        },
                        false,
                        true))
                .loadingIndicator(busy);
        modal.show();
    }
}
