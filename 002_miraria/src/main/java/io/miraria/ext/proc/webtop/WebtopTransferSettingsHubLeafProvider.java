/*
 * Registers a hub action for webtop stores that asks for confirmation in a modal and then
 * transfers the store's settings in the background. The provider supplies the action's name, icon,
 * category, id and applicable store class, and the nested Action builds and shows the dialog. One
 * boolean property holds the busy state: it disables the cancel button, swaps the confirm button's
 * label for a loading icon, and stops a second click while a transfer runs. After a successful
 * transfer the overlay closes and an information dialog appears whose text depends on whether git
 * storage sync is configured.
 */
package io.miraria.ext.proc.webtop;

import io.miraria.app.comp.base.LoadingIconComp;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppFontSizes;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.action.StoreActionCategory;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.BooleanScope;
import io.miraria.app.util.ThreadHelper;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class WebtopTransferSettingsHubLeafProvider implements HubLeafProvider<WebtopStore> {

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public StoreActionCategory getCategory() {
        return StoreActionCategory.CUSTOM;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<WebtopStore> store) {
        return AppI18n.observable("transferSettings");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<WebtopStore> store) {
        return new LabelGraphic.IconGraphic("mdi2e-export");
    }

    @Override
    public Class<?> getApplicableClass() {
        return WebtopStore.class;
    }

    @Override
    public String getId() {
        return "transferWebtopSettings";
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<WebtopStore> {

        @Override
        public void executeImpl() {
            // Busy flag shared by both buttons and the background task; it is held through a
            // BooleanScope for the length of the transfer.
            var tt = new SimpleBooleanProperty();
            ModalOverlay overlay = ModalOverlay.of(
                    "webtopSettingsApplyTitle",
                    AppDialog.dialogTextKey("webtopSettingsApplyContent"));
            overlay.addButton(ModalButton.cancel()).augment(b -> {
                // tt is changed from the async worker, so it is wrapped with PlatformThread.sync
                // before being bound to a control property.
                b.disableProperty().bind(PlatformThread.sync(tt));
            });
            overlay.addButton(new ModalButton("transferSettings", () -> {
                // Clicks while a transfer is already running are ignored, so two transfers never
                // overlap from this dialog.
                if (tt.get()) {
                    return;
                }

                ThreadHelper.runFailableAsync(() -> {
                    // The try-with-resources scope spans the whole transfer and is closed even if
                    // transferSettings throws; the exception then propagates to runFailableAsync.
                    try (var ignored = new BooleanScope(tt).start()) {
                        ref.getStore().transferSettings();
                        // The overlay is closed only after transferSettings returns normally; on
                        // failure it stays open so the user can retry or cancel.
                        overlay.close();
                        // This code runs on the worker thread, so the result dialog is posted to
                        // the JavaFX application thread.
                        Platform.runLater(() -> {
                            // The sync message is chosen only when git storage is enabled and a
                            // remote is set; enabled with a null remote gives the NoSync key.
                            var key =
                                    AppPrefs.get().enableGitStorage.get()
                                                    && AppPrefs.get()
                                                                    .storageGitRemote()
                                                                    .get()
                                                            != null
                                            ? "webtopSettingsApplyDone"
                                            : "webtopSettingsApplyDoneNoSync";
                            AppDialog.information(key);
                        });
                    }
                });
            }, false, true).augment(b -> {
                b.textProperty()
                        .bind(Bindings.createStringBinding(
                                () -> {
                                    // While busy the label is null so only the loading icon shows;
                                    // the binding also re-evaluates when the active language
                                    // changes.
                                    if (tt.get()) {
                                        return null;
                                    }

                                    return AppI18n.get("transferSettings");
                                },
                                PlatformThread.sync(tt),
                                AppI18n.activeLanguage()));
                b.graphicProperty()
                        .bind(Bindings.createObjectBinding(
                                () -> {
                                    if (tt.get()) {
                                        // A new loading icon is built each time tt turns true; it
                                        // is cleared to null again when the flag drops.
                                        return new LoadingIconComp(tt, AppFontSizes::base)
                                                .style("busy-loading-icon")
                                                .build();
                                    }

                                    return null;
                                },
                                PlatformThread.sync(tt)));
            }));
            overlay.showAndWait();
        }
    }
}
