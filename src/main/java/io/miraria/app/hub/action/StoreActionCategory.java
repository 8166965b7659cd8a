/*
 * Groups of hub menu items; items default to CUSTOM.
 */
package io.miraria.app.hub.action;

public enum StoreActionCategory {
    OPEN,
    CONFIGURATION,
    CUSTOM
}
