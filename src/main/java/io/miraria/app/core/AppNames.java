package io.miraria.app.core;

public final class AppNames {

    private static final AppNames CURRENT = new AppNames();

    public static AppNames ofCurrent() {
        return CURRENT;
    }

    public String getName() {
        return "MiraRia";
    }
}
