package io.miraria.app.prefs;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public final class AppPrefs {

    private static AppPrefs INSTANCE;

    private final BooleanProperty developerMode = new SimpleBooleanProperty(false);
    private final BooleanProperty developerPrintInitFiles = new SimpleBooleanProperty(false);
    private final BooleanProperty developerShowSensitiveCommands = new SimpleBooleanProperty(false);
    private final BooleanProperty disableCertutilUse = new SimpleBooleanProperty(false);

    public static synchronized AppPrefs get() {
        if (INSTANCE == null) {
            INSTANCE = new AppPrefs();
        }
        return INSTANCE;
    }

    public BooleanProperty developerMode() {
        return developerMode;
    }

    public BooleanProperty developerPrintInitFiles() {
        return developerPrintInitFiles;
    }

    public BooleanProperty developerShowSensitiveCommands() {
        return developerShowSensitiveCommands;
    }

    public BooleanProperty disableCertutilUse() {
        return disableCertutilUse;
    }
}
