/*
 * Runs a single local HTTP server on the loopback address, and other code fills it with path
 * handlers. init starts it once, get returns it (or null before init and after reset), and reset
 * stops it so that a later init can start a new one.
 */
package io.miraria.app.beacon;

import io.miraria.app.issue.TrackEvent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import lombok.Getter;

public final class AppBeaconServer {

    public static final int DEFAULT_PORT = 21721;
    public static final String PORT_PROPERTY = "io.miraria.app.beaconPort";

    private static AppBeaconServer INSTANCE;

    @Getter
    private final int port;

    private final HttpServer server;

    private AppBeaconServer(int port, HttpServer server) {
        this.port = port;
        this.server = server;
    }

    public static AppBeaconServer get() {
        return INSTANCE;
    }

    /**
     * A property of " 21800 " gives 21800; a value that isn't a number, or no property at all,
     * gives 21721.
     */
    public static int determinePort() {
        var property = System.getProperty(PORT_PROPERTY);
        if (property != null) {
            try {
                return Integer.parseInt(property.strip());
            } catch (NumberFormatException ignored) {
            }
        }
        return DEFAULT_PORT;
    }

    public static synchronized void init() throws IOException {
        if (INSTANCE != null) {
            return;
        }

        var port = determinePort();
        // Bound to loopback only, with a backlog of 10. The port is read back from the bound
        // address, so a property of 0 records the port that the system picked.
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        INSTANCE = new AppBeaconServer(server.getAddress().getPort(), server);
        TrackEvent.withInfo("Started beacon server").tag("port", INSTANCE.port).handle();
    }

    public static synchronized void reset() {
        if (INSTANCE == null) {
            return;
        }

        // Stops at once, without waiting for exchanges still running.
        INSTANCE.server.stop(0);
        INSTANCE = null;
    }

    public void addHandler(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }
}
