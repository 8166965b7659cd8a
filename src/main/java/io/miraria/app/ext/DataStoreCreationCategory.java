/*
 * Creation groups a provider may return; null means none.
 */
package io.miraria.app.ext;

public enum DataStoreCreationCategory {
    HOST,
    CLUSTER,
    COMMAND,
    DESKTOP,
    FILE_SYSTEM,
    NETWORK,
    SCRIPT,
    SERIAL,
    TUNNEL
}
