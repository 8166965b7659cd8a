/*
 * Opens a modal that shows one switch port's interface output, read through the view of the port's
 * group store, with buttons to clear the port's counters, refresh the output and close. Each
 * remote call runs inside BooleanScope.executeExclusive on the shared running flag. That same flag
 * drives the loading icon and disables every button. All remote work is started through
 * ThreadHelper.runFailableAsync, so the dialog itself never waits on the switch. The first load
 * starts only after the modal is shown.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.base.LoadingIconComp;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.comp.base.StackComp;
import io.miraria.app.comp.base.TextAreaComp;
import io.miraria.app.core.AppFontSizes;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.BooleanScope;
import io.miraria.app.util.ThreadHelper;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class SwitchPortDialog {

    /**
     * Reference to the port entry; its store supplies the port name and the group entry whose
     * store provides the switch view.
     */
    private final DataStoreEntryRef<SwitchPortStore> entryRef;
    private final StringProperty output = new SimpleStringProperty();
    /**
     * Feeds the loading icon and the buttons' disabled state.
     */
    private final BooleanProperty running = new SimpleBooleanProperty();

    /**
     * Asks the group's switch view for the port's interface text and stores it in output. It is
     * always called from a background task.
     */
    private void loadOutput() {
        BooleanScope.executeExclusive(running, () -> {
            String info = this.entryRef.getStore().getGroup().getStore()
                    .view()
                    .showInterface(this.entryRef.getStore().getName());
            this.output.setValue(info);
        });
    }

    public void show() {
        var textArea = new TextAreaComp(output).applyStructure(area -> {
            area.getTextArea().setEditable(false);
        });
        var loading = new LoadingIconComp(running, AppFontSizes::xl);
        var stack = new StackComp(List.of(loading, textArea));
        stack.prefWidth(600);
        stack.prefHeight(700);
        var modal = ModalOverlay.of("portStatus", stack);

        modal.addButton(new ModalButton("clearCounters", () -> {
            ThreadHelper.runFailableAsync(() -> {
                // The counters are cleared in their own scope, and loadOutput runs only after that
                // scope closes, because loadOutput opens a scope on the same flag.
                BooleanScope.executeExclusive(running, () -> {
                    this.entryRef.getStore().getGroup().getStore()
                            .view()
                            .clearCounters(this.entryRef.getStore().getName());
                });
                loadOutput();
            });
        }, false, false).augment(button -> {
            // Bound through PlatformThread.sync because running is changed from background threads
            // while the button lives in the UI.
            button.disableProperty().bind(PlatformThread.sync(running));
        }));
        modal.addButton(new ModalButton("refresh", () -> {
            ThreadHelper.runFailableAsync(() -> {
                loadOutput();
            });
        }, false, false).augment(button -> {
            button.disableProperty().bind(PlatformThread.sync(running));
        }));

        // Spacer that separates the OK button from the two action buttons.
        modal.addButtonBarComp(RegionBuilder.hspacer());
        modal.addButton(ModalButton.ok().augment(button -> {
            button.disableProperty().bind(PlatformThread.sync(running));
        }));
        modal.show();

        // The initial load is asynchronous, so the modal appears at once with the loading icon
        // shown.
        ThreadHelper.runFailableAsync(this::loadOutput);
    }
}
