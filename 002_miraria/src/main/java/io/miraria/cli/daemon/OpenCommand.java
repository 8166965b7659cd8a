/*
 * Opens the application through the daemon, first turning -D/-P style property arguments into
 * daemon arguments. runCommand removes matching entries from the unmatched inputs and takes the
 * data directory and EULA flag from them. It passes those and the other properties on through
 * addDaemonArgument, then calls the base runCommand. execute sends the remaining inputs and the
 * absolute directory in an open exchange. If the daemon reports that a restart is needed, execute
 * waits for the port to stop answering and runs the whole command again.
 */
package io.miraria.cli.daemon;

import io.miraria.app.beacon.BeaconServer;
import io.miraria.app.beacon.api.DaemonOpenExchange;
import io.miraria.app.util.ThreadHelper;
import io.miraria.cli.BaseCommand;
import io.miraria.cli.util.DaemonConnection;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import picocli.CommandLine;

@CommandLine.Command(name = "open", description = "Opens the MiraRia application", sortOptions = false)
public class OpenCommand extends BaseCommand {

    /**
     * Group 1 is greedy, so "-Da=b=c" yields key "a=b" and value "c", because the split happens at
     * the last '='.
     */
    private static final Pattern PROPERTY_PATTERN = Pattern.compile("^-[DP](.+)=(.+)$");

    @CommandLine.Option(
            names = {"-d", "--directory"},
            description =
                    "Overrides the used data directory that should be used by the daemon, which by default is <User Home>/.miraria. "
                            + "This allows you to operate on a separate set of connections in configurations. This option will only be applied if the daemon is not running yet.")
    private Path directory;

    @CommandLine.Option(
            names = {"--accept-eula"},
            hidden = true)
    private boolean acceptEula;

    @CommandLine.Unmatched
    private List<String> inputs = new ArrayList<>();

    @Override
    public int runCommand() throws Exception {
        // The loop runs over a copy because matched entries are removed from inputs inside it.
        for (var input : new ArrayList<>(inputs)) {
            var matcher = PROPERTY_PATTERN.matcher(input);
            if (matcher.matches()) {
                var key = matcher.group(1);
                var value = matcher.group(2);
                // Surrounding double quotes are dropped, so -Dio.miraria.app.dataDir="/tmp/x"
                // gives the value /tmp/x.
                if (value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }

                inputs.remove(input);

                // A dataDir property overwrites any value given with --directory.
                if (key.equals("io.miraria.app.dataDir")) {
                    directory = Path.of(value);
                    continue;
                }

                if (key.equals("io.miraria.app.acceptEula")) {
                    acceptEula = Boolean.parseBoolean(value);
                    continue;
                }

                // reconstruct properties that we didn't parse fully back to string
                addDaemonArgument(key + "=\"" + value + "\"");
            }
        }

        if (directory != null) {
            var absDir = directory;
            // A relative directory is resolved against user.dir, so "data" run from /home/u
            // becomes /home/u/data.
            if (!absDir.isAbsolute()) {
                absDir = Path.of(System.getProperty("user.dir")).resolve(absDir);
            }

            addDaemonArgument("-Dio.miraria.app.dataDir=\"" + absDir + "\"");
        }

        if (acceptEula) {
            addDaemonArgument("-Dio.miraria.app.acceptEula=true");
        }

        return super.runCommand();
    }

    @Override
    protected void execute(DaemonConnection con) throws Exception {
        var absDir = directory;
        if (directory != null && !absDir.isAbsolute()) {
            absDir = Path.of(System.getProperty("user.dir")).resolve(absDir);
        }

        var res = (DaemonOpenExchange.Response)
                con.performExchange(DaemonOpenExchange.Request.builder()
                        .arguments(inputs)
                        .directory(absDir)
                        .build());

        // Wait for the running daemon to shut down, then open again
        if (res.isRestartRequired()) {
            // Polls once a second, with no upper bound, until nothing answers on the port.
            while (true) {
                if (!BeaconServer.isReachable(port)) {
                    break;
                }
                ThreadHelper.sleep(1000);
            }

            ThreadHelper.sleep(1000);
            // On this second pass the property entries are already gone from inputs, so only
            // directory and acceptEula are turned into daemon arguments again.
            runCommand();
        }
    }
}
