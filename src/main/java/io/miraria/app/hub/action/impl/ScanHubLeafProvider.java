/*
 * Offers a scan item for shell stores that opens a modal dialog listing what each registered scan
 * provider could add to the connection. ALL_PROVIDERS fills the dialog's lists. On OK, the chosen
 * opportunities are applied on a background thread, errors are reported, and the hub's entry list
 * is redrawn.
 */
package io.miraria.app.hub.action.impl;

import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.ScanDialogAction;
import io.miraria.app.util.ScanDialogBase;
import io.miraria.app.util.ThreadHelper;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Scans a shell connection with the registered scan providers and adds what the chosen ones find as its children.
 */
public final class ScanHubLeafProvider implements HubLeafProvider<ShellStore> {

    /**
     * Offers each registered provider's opportunity for the connection; those that are not disabled, and whose feature
     * the licence includes, are chosen.
     */
    public static final ScanDialogAction ALL_PROVIDERS = (all, selected, entry, sc) -> {
        // A shell counts as full when no dialect is known or its dumb mode supports any
        // interaction; otherwise providers that need a full shell are skipped.
        var fullShell = sc.getShellDialect() == null
                || sc.getShellDialect().getDumbMode().supportsAnyPossibleInteraction();
        for (var provider : ScanProvider.getAll()) {
            if (!fullShell && provider.requiresFullShell()) {
                continue;
            }

            var opportunity = provider.create(entry, sc);
            // A provider may offer nothing for this connection.
            if (opportunity == null) {
                continue;
            }
            all.add(opportunity);
            // Every created opportunity is listed, but only enabled, licensed ones start selected.
            if (!opportunity.isDisabled() && opportunity.isLicensed()) {
                selected.add(opportunity);
            }
        }
        // Returns true once all providers were tried, also when none offered anything.
        return true;
    };

    @Override
    public String getId() {
        return "scan";
    }

    @Override
    public Class<?> getApplicableClass() {
        return ShellStore.class;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ShellStore> store) {
        return AppI18n.observable("scanConnection");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ShellStore> store) {
        return new LabelGraphic.IconGraphic("mdi2l-layers-search");
    }

    /**
     * Shows the scan dialog of a connection, with the opportunities of all providers.
     */
    public static void showDialog(DataStoreEntryRef<ShellStore> ref) {
        // The dialog starts with this connection as its only entry.
        var dialog = new ScanDialogBase(true, null, ALL_PROVIDERS, FXCollections.observableArrayList(ref), true);
        // The opportunities are gathered off the platform thread, while the overlay is built on
        // it.
        ThreadHelper.runAsync(dialog::onUpdate);
        PlatformThread.runLaterIfNeeded(() -> {
            var overlay = ModalOverlay.of("scanConnection", dialog.createComp().prefWidth(500));
            overlay.addButton(ModalButton.cancel());
            // Finishing runs off the platform thread; the redraw follows even when finishing
            // failed.
            overlay.addButton(ModalButton.ok(() -> ThreadHelper.runAsync(() -> {
                try {
                    dialog.finish();
                } catch (Exception ex) {
                    ErrorEventFactory.fromThrowable(ex).handle();
                }
                StoreViewState.get().triggerStoreListUpdate();
            })));
            overlay.show();
        });
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<ShellStore> {

        @Override
        public void executeImpl() {
            showDialog(ref);
        }
    }
}
