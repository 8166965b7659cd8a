/*
 * Shows a test button next to a status label for a group storage strategy taken from an observable
 * value. A click checks that the current strategy is complete, then queries its encryption secret
 * on a background thread and writes progress and the result into a string property that the label
 * displays. Every label update goes through Platform.runLater, so the property changes only on the
 * JavaFX thread. A retrieved value is cleared again after five seconds.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.comp.SimpleComp;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.storage.DataStorageGroupStrategy;
import io.miraria.app.util.GlobalTimer;
import io.miraria.app.util.ThreadHelper;

import java.time.Duration;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

import org.kordamp.ikonli.javafx.FontIcon;

public final class StrategyTestComp extends SimpleComp {

    /**
     * Read at click time, not at construction, so each click tests whichever strategy is selected
     * at that moment.
     */
    private final ObservableValue<DataStorageGroupStrategy> strategy;

    public StrategyTestComp(ObservableValue<DataStorageGroupStrategy> strategy) {
        this.strategy = strategy;
    }

    @Override
    protected Region createSimple() {
        var result = new SimpleStringProperty();

        var testButton = new ButtonComp(AppI18n.observable("test"), new FontIcon("mdi2p-play"), () -> {
                    var vs = strategy.getValue();
                    // A null or incomplete strategy makes the click do nothing, and no message is
                    // shown.
                    if (vs == null) {
                        return;
                    }

                    try {
                        vs.checkComplete();
                    } catch (Exception ex) {
                        return;
                    }

                    ThreadHelper.runFailableAsync(() -> {
                        Platform.runLater(() -> {
                            // The leading spaces pad the status text away from the button.
                            result.set("    " + AppI18n.get("querying"));
                        });

                        // Runs off the FX thread because the query may block. A null result clears
                        // the "querying" text instead of showing a value.
                        var r = vs.queryEncryptionSecret();
                        if (r == null) {
                            Platform.runLater(() -> {
                                result.set(null);
                            });
                            return;
                        }

                        Platform.runLater(() -> {
                            result.set("    " + AppI18n.get("retrievedPassword", r));
                        });
                        // Whatever the label shows is cleared five seconds after a successful
                        // query.
                        GlobalTimer.delay(
                                () -> {
                                    Platform.runLater(() -> {
                                        result.set(null);
                                    });
                                },
                                Duration.ofSeconds(5));
                    });
                })
                .descriptor(d -> d.nameKey("test"));

        // The label is dimmed to 0.8 opacity, and the row is left-aligned and vertically centred
        // beside the button.
        return new HorizontalComp(List.of(testButton, new LabelComp(result).apply(s -> s.get().setOpacity(0.8))))
                .apply(s -> s.get().setAlignment(Pos.CENTER_LEFT))
                .apply(s -> ((HBox) s.get()).setFillHeight(true))
                .createRegion();
    }
}
