/*
 * Declares the beacon exchange served at /terminalExternalLaunch. The request names a connection
 * as a string and adds a list of arguments, and the response returns a command as a list of
 * strings. Both are immutable Lombok values that Jackson deserializes through their builders.
 */
package io.miraria.app.beacon.api;

import io.miraria.app.beacon.BeaconInterface;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

public class TerminalExternalLaunchExchange extends BeaconInterface<TerminalExternalLaunchExchange.Request> {

    @Override
    public String getPath() {
        return "/terminalExternalLaunch";
    }

    @Jacksonized
    @Builder
    @Value
    public static class Request {
        String connection;
        List<String> arguments;
    }

    @Jacksonized
    @Builder
    @Value
    public static class Response {
        List<String> command;
    }
}
