/*
 * Holds the fixed display name and executable name of the running application, and builds an
 * extension's module name by prefixing io.miraria.ext.
 */
package io.miraria.app.core;

import lombok.Value;

@Value
public class AppNames {

    private static final AppNames CURRENT = new AppNames("MiraRia", "miraria");

    String name;
    String executableName;

    public static AppNames ofCurrent() {
        return CURRENT;
    }

    public static String extModuleName(String name) {
        return "io.miraria.ext." + name;
    }
}
