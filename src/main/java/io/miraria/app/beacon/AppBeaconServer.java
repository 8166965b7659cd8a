package io.miraria.app.beacon;

import lombok.Getter;

@Getter
public final class AppBeaconServer {

    public static final int DEFAULT_PORT = 21721;

    private static AppBeaconServer INSTANCE;

    private final int port;

    private AppBeaconServer(int port) {
        this.port = port;
    }

    public static synchronized AppBeaconServer get() {
        if (INSTANCE == null) {
            INSTANCE = new AppBeaconServer(Integer.getInteger("io.miraria.app.beaconPort", DEFAULT_PORT));
        }
        return INSTANCE;
    }
}
