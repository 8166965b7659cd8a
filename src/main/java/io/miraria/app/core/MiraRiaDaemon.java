package io.miraria.app.core;

import io.miraria.app.beacon.AppBeaconServer;
import io.miraria.app.beacon.AppMcpServer;
import io.miraria.app.beacon.BeaconHandlers;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.util.MiraRiaDaemonMode;

/**
 * The daemon's main: loads the process module, the providers and the stored connections of the data dir
 * ({@value AppProperties#DATA_DIR_PROPERTY}), and serves the beacon API on localhost until it is stopped. The beacon
 * starts first, so that the askpass of the programs run during the start (git's pull) is answered; its other requests
 * wait until the start is done.
 */
public final class MiraRiaDaemon {

    public static final String MODE_PROPERTY = "io.miraria.app.mode";

    private MiraRiaDaemon() {}

    public static void main(String[] args) throws Exception {
        var mode = MiraRiaDaemonMode.byName(System.getProperty(MODE_PROPERTY)).orElse(MiraRiaDaemonMode.GUI);
        AppBeaconServer.init();
        BeaconHandlers.registerAll(AppBeaconServer.get());
        try {
            AppOperationMode.startup(AppOperationMode.byId(mode.getName()));
        } catch (RuntimeException e) {
            AppBeaconServer.reset();
            throw e;
        }
        AppOperationMode.executeAfterShutdown(AppBeaconServer::reset);
        AppMcpServer.init();
        AppOperationMode.executeAfterShutdown(AppMcpServer::reset);
        Runtime.getRuntime().addShutdownHook(new Thread(AppOperationMode::shutdown));
    }
}
