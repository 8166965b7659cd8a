/*
 * Reports whether the daemon is running and, if it is, the operation mode returned by a status
 * exchange.
 */
package io.miraria.cli.daemon;

import io.miraria.app.beacon.BeaconServer;
import io.miraria.app.beacon.api.DaemonStatusExchange;
import io.miraria.cli.BaseCommand;
import io.miraria.cli.util.DaemonConnection;

import picocli.CommandLine;

@CommandLine.Command(name = "status", description = "Reports the current status of the MiraRia daemon")
public class StatusCommand extends BaseCommand {

    @Override
    public int runCommand() throws Exception {
        // When nothing answers on the port, it prints a message and returns 0 without calling the
        // base runCommand, so execute never runs in that case.
        if (!BeaconServer.isReachable(port)) {
            System.out.println("MiraRia daemon is not running");
            return 0;
        }

        return super.runCommand();
    }

    @Override
    protected void execute(DaemonConnection con) throws Exception {
        var res = (DaemonStatusExchange.Response) con.performExchange(
                DaemonStatusExchange.Request.builder().build());
        System.out.println("MiraRia daemon is currently running in operation mode " + highlight(res.getMode()));
    }
}
