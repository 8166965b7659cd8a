package io.miraria.ext.base.identity.ssh;

import io.miraria.app.secret.SecretRetrievalStrategy;

public interface SshIdentityStrategy {

    SecretRetrievalStrategy getAskpassStrategy();
}
