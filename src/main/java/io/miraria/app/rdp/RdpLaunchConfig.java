package io.miraria.app.rdp;

import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.RdpConfig;
import io.miraria.core.SecretValue;

import java.util.UUID;

import lombok.Value;

/**
 * What a remote desktop client is started with: the connection's settings, its address and login, and the gateway
 * that it is reached through, if any.
 */
@Value
public class RdpLaunchConfig {

    String title;
    String host;
    int port;
    DataStoreEntry entry;
    RdpConfig config;
    UUID storeId;
    String username;
    SecretValue password;
    RdpLaunchConfigGateway gateway;
}
