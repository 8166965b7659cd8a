/*
 * Holds a client connection to the daemon's API on one port. performExchange sends a request
 * object and returns the response untyped, and callers cast it to the expected response type.
 */
package io.miraria.cli.util;

import io.miraria.app.beacon.BeaconClient;

import lombok.Getter;

@Getter
public class DaemonConnection {

    private final int port;
    private final BeaconClient beaconClient;

    private DaemonConnection(int port, BeaconClient beaconClient) {
        this.port = port;
        this.beaconClient = beaconClient;
    }

    public static DaemonConnection connect(int port) throws Exception {
        return new DaemonConnection(port, BeaconClient.establishConnection(port));
    }

    public Object performExchange(Object request) throws Exception {
        return beaconClient.performRequest(request);
    }
}
