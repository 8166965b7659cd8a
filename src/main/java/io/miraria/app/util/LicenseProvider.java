package io.miraria.app.util;

import java.util.ServiceLoader;

public abstract class LicenseProvider {

    private static LicenseProvider INSTANCE;

    public static synchronized LicenseProvider get() {
        if (INSTANCE == null) {
            INSTANCE = ServiceLoader.load(LicenseProvider.class)
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("No licence provider is available"));
        }
        return INSTANCE;
    }

    public abstract LicensedFeature getFeature(String id);

    public abstract void checkOsNameOrThrow(String osName);
}
