/*
 * Carries an askpass helper's prompt to the daemon under /askpass, naming the pending secret
 * request by its UUID, and returns the secret for it.
 */
package io.miraria.app.beacon.api;

import io.miraria.app.beacon.BeaconInterface;
import io.miraria.core.InPlaceSecretValue;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

public class AskpassExchange extends BeaconInterface<AskpassExchange.Request> {

    @Override
    public String getPath() {
        return "/askpass";
    }

    @Jacksonized
    @Builder
    @Value
    public static class Request {
        long pid;
        UUID secretId;
        UUID request;
        String prompt;
    }

    @Jacksonized
    @Builder
    @Value
    public static class Response {
        InPlaceSecretValue value;
    }
}
