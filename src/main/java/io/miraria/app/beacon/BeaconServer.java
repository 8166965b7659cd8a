package io.miraria.app.beacon;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.time.Duration;

public final class BeaconServer {

    private BeaconServer() {}

    /**
     * The port that the daemon gave to the processes it starts (MIRARIA_BEACON_PORT), otherwise the configured one.
     */
    public static int determinePort() {
        var env = System.getenv("MIRARIA_BEACON_PORT");
        if (env != null && env.strip().matches("\\d+")) {
            return Integer.parseInt(env.strip());
        }
        return AppBeaconServer.determinePort();
    }

    /**
     * Whether a daemon listens on the port, also one that is still starting: its requests answer once it has started.
     */
    public static boolean isReachable(int port) {
        try {
            var con = (HttpURLConnection) URI.create("http://127.0.0.1:" + port + new io.miraria.app.beacon.api.DaemonStatusExchange().getPath())
                    .toURL()
                    .openConnection();
            con.setConnectTimeout((int) Duration.ofSeconds(1).toMillis());
            con.setReadTimeout((int) Duration.ofSeconds(5).toMillis());
            con.setRequestMethod("GET");
            var code = con.getResponseCode();
            con.disconnect();
            return code == 200;
        } catch (IOException e) {
            return false;
        }
    }
}
