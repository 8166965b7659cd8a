/*
 * Builds a button with a result label beside it. Pressing the button disables it, shows a loading
 * icon and runs the supplied check on a background thread. When the check finishes, the button is
 * enabled again through runLaterIfNeeded and the label shows a check or a cross icon.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.core.AppI18n;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.FailableSupplier;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * A button that runs a check in the background and shows whether it succeeded.
 */
public class TestButtonComp extends RegionBuilder<HBox> {

    private final FailableSupplier<Boolean> test;

    public TestButtonComp(FailableSupplier<Boolean> test) {
        this.test = test;
    }

    @Override
    protected HBox createBase() {
        var result = new Label();
        var button = new Button();
        button.textProperty().bind(PlatformThread.sync(AppI18n.observable("test")));
        button.setOnAction(e -> {
            // Disabling the button first keeps a second click from starting another run while one
            // is still in progress.
            button.setDisable(true);
            result.setGraphic(new FontIcon("mdi2l-loading"));
            ThreadHelper.runAsync(() -> {
                boolean ok;
                try {
                    // A null result counts as failure. Any exception also counts as failure and is
                    // reported before the cross icon is shown.
                    ok = Boolean.TRUE.equals(test.get());
                } catch (Exception ex) {
                    ErrorEventFactory.fromThrowable(ex).handle();
                    ok = false;
                }
                // Copied into an effectively final local so the lambda below can capture it, since
                // ok is assigned in two branches.
                var success = ok;
                PlatformThread.runLaterIfNeeded(() -> {
                    button.setDisable(false);
                    var icon = new FontIcon(success ? "mdi2c-check" : "mdi2c-close");
                    icon.getStyleClass().add(success ? "success" : "error");
                    result.setGraphic(icon);
                });
            });
            e.consume();
        });
        var box = new HBox(button, result);
        box.setSpacing(8);
        box.getStyleClass().add("test-button-comp");
        return box;
    }
}
