/*
 * Declares the beacon exchange served at /status. Its request carries no fields, and its response
 * reports one mode string. Both are immutable Lombok values that Jackson builds through their
 * builders.
 */
package io.miraria.app.beacon.api;

import io.miraria.app.beacon.BeaconInterface;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

public class DaemonStatusExchange extends BeaconInterface<DaemonStatusExchange.Request> {

    @Override
    public String getPath() {
        return "/status";
    }

    @Jacksonized
    @Builder
    @Value
    public static class Request {

    }

    @Jacksonized
    @Builder
    @Value
    public static class Response {
        String mode;
    }
}
