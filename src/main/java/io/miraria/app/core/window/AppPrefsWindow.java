/*
 * Builds the preferences window on the first show call and then reuses the same stage, so later
 * calls only show it and bring it to the front. The content is one vertical box. For each category
 * from AppPrefs it holds a bold translated title, followed by the regions that the category's
 * options build. The box sits in a scroll pane that fits its width.
 */
package io.miraria.app.core.window;

import io.miraria.app.core.AppI18n;
import io.miraria.app.prefs.AppPrefs;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * The preferences: each category with the options that the core and the prefs providers put in it.
 */
public final class AppPrefsWindow {

    /**
     * Built on the first show and kept for the life of the class, so the categories and their
     * options are read only once.
     */
    private static Stage stage;

    private AppPrefsWindow() {}

    public static void show() {
        if (stage == null) {
            var content = new VBox(12);
            content.setId("preferences");
            content.setStyle("-fx-padding: 12");
            AppPrefs.get().getCategories().forEach((id, options) -> {
                var title = new Label(AppI18n.get(id));
                title.getStyleClass().add("prefs-category");
                title.setStyle("-fx-font-size: 1.3em; -fx-font-weight: bold");
                content.getChildren().add(title);
                // Each option builds its own region here, in the order the category lists them.
                options.forEach(o -> content.getChildren().add(o.build()));
            });
            var scroll = new ScrollPane(content);
            scroll.setFitToWidth(true);
            stage = new Stage();
            stage.setTitle(AppI18n.get("preferences"));
            stage.setScene(new Scene(scroll, 700, 600));
        }
        stage.show();
        stage.toFront();
    }
}
