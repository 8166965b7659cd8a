/*
 * Resolves once per process which delivery type applies, and gives each type its own update check
 * state. get caches the result of determine, which checks in order: the system property, matched
 * to an id ignoring case and surrounding blanks; then a non-blank package environment variable;
 * then the development flag; otherwise PORTABLE.
 */
package io.miraria.app.update;

import io.miraria.app.core.AppProperties;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import lombok.Getter;

/**
 * How this installation was delivered. It decides how updates are found and whether the
 * application runs inside a webtop container.
 */
@Getter
public enum AppDistributionType {
    DEVELOPMENT("development"),
    PORTABLE("portable"),
    INSTALLER("installer"),
    PACKAGE_MANAGER("packageManager"),
    WEBTOP("webtop");

    public static final String PROPERTY = "io.miraria.app.distributionType";
    private static AppDistributionType type;

    private final String id;
    /**
     * Each constant owns one handler, so update check results are kept per type.
     */
    private final UpdateHandler updateHandler = new UpdateHandler();

    AppDistributionType(String id) {
        this.id = id;
    }

    /**
     * Synchronized, so concurrent first calls compute the type once; the cached value is never
     * reset, and later property changes have no effect.
     */
    public static synchronized AppDistributionType get() {
        if (type == null) {
            type = determine();
        }
        return type;
    }

    private static AppDistributionType determine() {
        // An unknown property value, such as "zip", is ignored and detection goes on; INSTALLER
        // and PACKAGE_MANAGER can only be chosen through this property.
        var property = Optional.ofNullable(System.getProperty(PROPERTY)).flatMap(AppDistributionType::ofId);
        if (property.isPresent()) {
            return property.get();
        }

        // Webtop images pass the name of their package into the container
        var webtopPackage = System.getenv("MIRARIA_PACKAGE");
        if (webtopPackage != null && !webtopPackage.isBlank()) {
            return WEBTOP;
        }

        if (AppProperties.get().isDevelopmentEnvironment()) {
            return DEVELOPMENT;
        }

        return PORTABLE;
    }

    private static Optional<AppDistributionType> ofId(String id) {
        // Example: " packageManager " and "PACKAGEMANAGER" both match PACKAGE_MANAGER.
        var lower = id.strip().toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(t -> t.getId().toLowerCase(Locale.ROOT).equals(lower))
                .findFirst();
    }
}
