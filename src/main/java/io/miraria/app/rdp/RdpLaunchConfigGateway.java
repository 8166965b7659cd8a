package io.miraria.app.rdp;

import io.miraria.core.SecretValue;

import lombok.Value;

/**
 * The remote desktop gateway of a launch, with the login that the client gives it.
 */
@Value
public class RdpLaunchConfigGateway {

    String host;
    String username;
    SecretValue password;
    boolean reusePassword;
}
