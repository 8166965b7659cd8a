/*
 * Declares the beacon exchange served at /terminalPrepare. The request pairs a UUID with a long
 * pid, and the response returns two booleans, one for Unicode support and one for escape sequence
 * support. Both are immutable Lombok values built by Jackson through their builders.
 */
package io.miraria.app.beacon.api;

import io.miraria.app.beacon.BeaconInterface;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

public class TerminalPrepareExchange extends BeaconInterface<TerminalPrepareExchange.Request> {

    @Override
    public String getPath() {
        return "/terminalPrepare";
    }

    @Jacksonized
    @Builder
    @Value
    public static class Request {
        UUID request;
        long pid;
    }

    @Jacksonized
    @Builder
    @Value
    public static class Response {
        boolean supportsUnicode;
        boolean supportsEscapeSequences;
    }
}
