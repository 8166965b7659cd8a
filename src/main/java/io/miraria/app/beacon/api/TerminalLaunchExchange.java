/*
 * Declares the beacon exchange served at /terminalLaunch. Its request carries one UUID, and its
 * response returns a target file as a Path. Both nested classes are immutable Lombok values that
 * Jackson builds through their generated builders.
 */
package io.miraria.app.beacon.api;

import io.miraria.app.beacon.BeaconInterface;

import java.nio.file.Path;
import java.util.UUID;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

public class TerminalLaunchExchange extends BeaconInterface<TerminalLaunchExchange.Request> {

    @Override
    public String getPath() {
        return "/terminalLaunch";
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
        Path targetFile;
    }
}
