/*
 * Describes a VNC server: the host and port to connect to, the user, and how the password is
 * obtained.
 */
package io.miraria.app.vnc;

import io.miraria.app.ext.DataStore;
import io.miraria.app.secret.SecretRetrievalStrategy;

public interface VncBaseStore extends DataStore {

    String getEffectiveHost();

    int getEffectivePort();

    String retrieveUser() throws Exception;

    SecretRetrievalStrategy getPassword();
}
