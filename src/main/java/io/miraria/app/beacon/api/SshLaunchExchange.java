/*
 * Declares the beacon exchange served at /sshLaunch. The request carries its arguments as one
 * string, and the response returns a command as a list of strings. @Value makes each nested class
 * immutable, and @Jacksonized lets Jackson build it through its @Builder.
 */
package io.miraria.app.beacon.api;

import io.miraria.app.beacon.BeaconInterface;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

public class SshLaunchExchange extends BeaconInterface<SshLaunchExchange.Request> {

    @Override
    public String getPath() {
        return "/sshLaunch";
    }

    @Jacksonized
    @Builder
    @Value
    public static class Request {
        String arguments;
    }

    @Jacksonized
    @Builder
    @Value
    public static class Response {
        List<String> command;
    }
}
