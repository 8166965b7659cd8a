/*
 * Declares the beacon exchange served at /terminalWait. Its request carries one UUID, and its
 * response has no fields. Both are immutable Lombok values that Jackson deserializes through their
 * generated builders.
 */
package io.miraria.app.beacon.api;

import io.miraria.app.beacon.BeaconInterface;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

public class TerminalWaitExchange extends BeaconInterface<TerminalWaitExchange.Request> {

    @Override
    public String getPath() {
        return "/terminalWait";
    }

    @Jacksonized
    @Builder
    @Value
    public static class Request {
        UUID request;
    }

    @Jacksonized
    @Builder
    @Value
    public static class Response {

    }
}
