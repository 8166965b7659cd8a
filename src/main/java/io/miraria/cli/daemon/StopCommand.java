/*
 * Stops the daemon: asks it over the API to shut down, then waits until its port stops answering.
 */
package io.miraria.cli.daemon;

import io.miraria.app.beacon.BeaconServer;
import io.miraria.app.beacon.api.DaemonStopExchange;
import io.miraria.app.util.ThreadHelper;
import io.miraria.cli.BaseCommand;
import io.miraria.cli.util.DaemonConnection;

import picocli.CommandLine;

@CommandLine.Command(name = "stop", description = "Stops the MiraRia daemon")
public class StopCommand extends BaseCommand {

    private static final int STOP_TIMEOUT_SECONDS = 30;

    @Override
    public int runCommand() throws Exception {
        if (!BeaconServer.isReachable(port)) {
            System.out.println("MiraRia daemon is not running");
            return 0;
        }

        return super.runCommand();
    }

    @Override
    protected boolean startDaemonIfNeeded() {
        return false;
    }

    @Override
    protected void execute(DaemonConnection con) throws Exception {
        var res = (DaemonStopExchange.Response) con.performExchange(
                DaemonStopExchange.Request.builder().build());
        // A refusal becomes an exception, which the base class prints and maps to exit code 1.
        if (!res.isSuccess()) {
            throw new IllegalStateException("MiraRia daemon refused to stop");
        }

        // Polls every 200 ms, for up to 30 seconds, until the port closes.
        var deadline = System.currentTimeMillis() + STOP_TIMEOUT_SECONDS * 1000L;
        while (BeaconServer.isReachable(port)) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException(
                        "MiraRia daemon did not stop within " + STOP_TIMEOUT_SECONDS + " seconds");
            }
            ThreadHelper.sleep(200);
        }
        System.out.println("MiraRia daemon stopped");
    }
}
