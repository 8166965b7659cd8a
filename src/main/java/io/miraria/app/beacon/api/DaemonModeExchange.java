/*
 * Asks the daemon under /mode to switch its operation mode. The reply gives the mode in effect
 * afterwards, which the handler reads back rather than echoing the request.
 */
package io.miraria.app.beacon.api;

import io.miraria.app.beacon.BeaconInterface;
import io.miraria.app.util.MiraRiaDaemonMode;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

public class DaemonModeExchange extends BeaconInterface<DaemonModeExchange.Request> {

    @Override
    public String getPath() {
        return "/mode";
    }

    @Jacksonized
    @Builder
    @Value
    public static class Request {
        MiraRiaDaemonMode mode;
    }

    @Jacksonized
    @Builder
    @Value
    public static class Response {
        MiraRiaDaemonMode usedMode;
    }
}
