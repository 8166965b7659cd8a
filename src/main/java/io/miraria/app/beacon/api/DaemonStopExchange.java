/*
 * Declares the beacon exchange served at /stop. Its request is empty, and its response holds one
 * boolean success flag. Both are immutable Lombok values that Jackson builds through their
 * builders.
 */
package io.miraria.app.beacon.api;

import io.miraria.app.beacon.BeaconInterface;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

public class DaemonStopExchange extends BeaconInterface<DaemonStopExchange.Request> {

    @Override
    public String getPath() {
        return "/stop";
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
        boolean success;
    }
}
