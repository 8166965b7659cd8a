package io.miraria.app.rdp;

import io.miraria.app.util.RdpConfig;
import io.miraria.core.SecretValue;

import java.util.UUID;

import lombok.Value;

@Value
public class RdpLaunchConfig {

    String title;
    RdpConfig config;
    UUID storeId;
    SecretValue password;
}
