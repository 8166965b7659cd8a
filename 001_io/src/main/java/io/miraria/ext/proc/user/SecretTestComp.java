/*
 * Builds a row with a test button and a status label that checks whether a group strategy can
 * produce its encryption secret. A click reads the strategy's current value and stops silently if
 * it is absent or incomplete. Otherwise it queries the secret on a background thread. Every label
 * update goes back onto the JavaFX thread through one shared string property that the label
 * displays.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.comp.SimpleRegionBuilder;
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
import javafx.scene.layout.Region;

import org.kordamp.ikonli.javafx.FontIcon;

public final class SecretTestComp extends SimpleRegionBuilder {

    /**
     * Held as an observable rather than a fixed value, so each click tests whatever strategy the
     * surrounding form holds at that moment.
     */
    private final ObservableValue<DataStorageGroupStrategy> groupStrategy;

    public SecretTestComp(ObservableValue<DataStorageGroupStrategy> groupStrategy) {
        this.groupStrategy = groupStrategy;
    }

    @Override
    protected Region createSimple() {
        // The only state shared between the button action and the label; null leaves the label
        // empty.
        var text = new SimpleStringProperty();
        var testButton = new ButtonComp(
                        AppI18n.observable("test"),
                        new FontIcon("mdi2p-play"),
                        () -> {
                            var strategy = groupStrategy.getValue();
                            if (strategy == null) {
                                return;
                            }

                            // checkComplete reports an unfinished configuration by throwing, and
                            // the exception is swallowed here, so an incomplete strategy never
                            // starts a query.
                            try {
                                strategy.checkComplete();
                            } catch (Exception ex) {
                                return;
                            }

                            // The query can block, so it runs off the FX thread, and each text
                            // change is posted back with runLater because the label shows this
                            // property.
                            ThreadHelper.runFailableAsync(() -> {
                                Platform.runLater(() -> {
                                    // The four leading spaces keep the message visually apart from
                                    // the button.
                                    text.set("    " + AppI18n.get("querying"));
                                });
                                var secret = strategy.queryEncryptionSecret();
                                // A null secret clears the querying message instead of showing a
                                // result.
                                if (secret == null) {
                                    Platform.runLater(() -> {
                                        text.set(null);
                                    });
                                    return;
                                }

                                Platform.runLater(() -> {
                                    text.set("    " + AppI18n.get("retrievedPassword", secret));
                                });
                                // Hide the retrieved secret again after a short time
                                GlobalTimer.delay(
                                        () -> {
                                            Platform.runLater(() -> {
                                                text.set(null);
                                            });
                                        },
                                        Duration.ofSeconds(5));
                            });
                        })
                .describe(d -> d.nameKey("test"));
        return new HorizontalComp(List.of(testButton, new LabelComp(text).apply(label -> label.setOpacity(0.8))))
                .apply(box -> box.setAlignment(Pos.CENTER_LEFT))
                .apply(box -> box.setFillHeight(true))
                .build();
    }
}
