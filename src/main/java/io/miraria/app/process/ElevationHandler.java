package io.miraria.app.process;

import java.util.UUID;

public interface ElevationHandler {

    boolean handleRequest(UUID requestId, CountDown countDown, boolean confirmIfNeeded, boolean interactive);

    SecretReference getSecretRef();
}
