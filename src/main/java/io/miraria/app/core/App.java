package io.miraria.app.core;

import javafx.application.Application;
import javafx.stage.Stage;

/**
 * The program as a JavaFX application, through which it reaches the desktop's services, for example to show a
 * document in the browser. The hub window starts the toolkit itself, so this application is never launched.
 */
public final class App extends Application {

    private static App app;

    public static synchronized App getApp() {
        if (app == null) {
            app = new App();
        }
        return app;
    }

    @Override
    public void start(Stage stage) {}
}
