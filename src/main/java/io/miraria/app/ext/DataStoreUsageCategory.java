/*
 * Usage kinds a provider reports; providers default to SHELL.
 */
package io.miraria.app.ext;

public enum DataStoreUsageCategory {
    SHELL,
    COMMAND,
    FILE_SYSTEM,
    DESKTOP,
    TUNNEL,
    GROUP,
    SERIAL
}
