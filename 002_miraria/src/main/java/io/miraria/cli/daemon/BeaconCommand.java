/*
 * Reads one raw request body from standard input and sends it to the daemon endpoint named by the
 * path argument. It then prints the response serialized as JSON with the default Jackson mapper.
 */
package io.miraria.cli.daemon;

import io.miraria.app.beacon.BeaconClient;
import io.miraria.app.beacon.BeaconInterface;
import io.miraria.core.JacksonMapper;
import io.miraria.cli.BaseCommand;
import io.miraria.cli.util.DaemonConnection;

import java.nio.charset.StandardCharsets;

import picocli.CommandLine;

@CommandLine.Command(name = "beacon", description = "Send raw API requests to the MiraRia daemon", sortOptions = false)
public class BeaconCommand extends BaseCommand {

    @CommandLine.Parameters(
            paramLabel = "<path>",
            description =
                    "The path to send the API request to. E.g. /open or /version.")
    private String path;

    @Override
    protected void execute(DaemonConnection con) throws Exception {
        BeaconClient client = con.getBeaconClient();
        // The path is resolved before stdin is read, so an unknown path fails at once with
        // IllegalArgumentException instead of after the input has been typed.
        BeaconInterface<?> provider = BeaconInterface.byPath(path)
                .orElseThrow(() -> new IllegalArgumentException("Unknown path " + path));
        // This notice also goes to standard output, so it comes before the JSON in any captured
        // output.
        System.out.println("Reading stdin until it is closed");
        var request = new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
        var response = client.performRequest(provider, request);
        var responseRaw = JacksonMapper.getDefault().writeValueAsString(response);
        System.out.println(responseRaw);
    }
}
