/*
 * Asks the daemon under /open to switch to the GUI mode and open the given arguments, which may be
 * URLs or .rdp file paths. BeaconHandlers answers with restartRequired set to false.
 */
package io.miraria.app.beacon.api;

import io.miraria.app.beacon.BeaconInterface;

import java.nio.file.Path;
import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

public class DaemonOpenExchange extends BeaconInterface<DaemonOpenExchange.Request> {

    @Override
    public String getPath() {
        return "/open";
    }

    @Jacksonized
    @Builder
    @Value
    public static class Request {
        List<String> arguments;
        Path directory;
    }

    @Jacksonized
    @Builder
    @Value
    public static class Response {
        boolean restartRequired;
    }
}
