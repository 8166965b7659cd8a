/*
 * Immutable holder of a Windows credential: its target name, user name and secret.
 */
package io.miraria.app.util;

import io.miraria.core.SecretValue;

import lombok.Value;

@Value
public class WindowsCredential {

    String targetName;
    String userName;
    SecretValue secret;
}
