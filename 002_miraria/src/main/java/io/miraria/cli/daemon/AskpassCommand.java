/*
 * Answers a password prompt by forwarding it to the daemon and printing the returned secret,
 * followed by a newline, on standard output. Before the single askpass exchange, execute fills
 * unset options from the ASKPASS_REQUEST and ASKPASS_REF environment variables and puts
 * ASKPASS_PREFIX in front of the prompt words. Both startDaemonIfNeeded and printDaemonStatus are
 * overridden to return false.
 */
package io.miraria.cli.daemon;

import io.miraria.app.beacon.api.AskpassExchange;
import io.miraria.cli.BaseCommand;
import io.miraria.cli.util.DaemonConnection;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import picocli.CommandLine;

@CommandLine.Command(name = "askpass", description = "Password prompt", sortOptions = false, hidden = true)
public class AskpassCommand extends BaseCommand {

    @CommandLine.Option(names = "--id", paramLabel = "<id>")
    String secret;

    @CommandLine.Option(names = "--request", paramLabel = "<request>")
    String request;

    @CommandLine.Parameters(arity = "1..*", paramLabel = "<args>")
    List<String> args = List.of();

    @Override
    protected boolean startDaemonIfNeeded() {
        return false;
    }

    @Override
    protected boolean printDaemonStatus() {
        return false;
    }

    @Override
    protected void execute(DaemonConnection con) throws Exception {
        var envRequest = System.getenv("ASKPASS_REQUEST");
        if (request == null && envRequest != null && !envRequest.isBlank()) {
            request = envRequest;
        }

        var envSecret = System.getenv("ASKPASS_REF");
        if (secret == null && envSecret != null && !envSecret.isBlank()) {
            secret = envSecret;
        }

        var envPrefix = System.getenv("ASKPASS_PREFIX");
        if (envPrefix != null && !envPrefix.isBlank()) {
            // The list is copied first because the default List.of() is immutable, and addFirst on
            // it would throw UnsupportedOperationException.
            args = new ArrayList<>(args);
            args.addFirst(envPrefix);
        }

        // With ASKPASS_PREFIX "ssh" and args ["Password:"], the prompt becomes "ssh Password:".
        var prompt = String.join(" ", args);
        var pid = ProcessHandle.current().pid();
        // Each id that is present must be a valid UUID string, or UUID.fromString throws
        // IllegalArgumentException; an absent id is sent as null.
        var response = (AskpassExchange.Response) con.performExchange(AskpassExchange.Request.builder()
                .pid(pid)
                .secretId(secret != null ? UUID.fromString(secret) : null)
                .request(request != null ? UUID.fromString(request) : null)
                .prompt(prompt)
                .build());

        // A trailing newline ends the answer line, and the output is encoded as UTF-8 and flushed
        // at once.
        var bytes = (new String(response.getValue().getSecret()) + "\n").getBytes(StandardCharsets.UTF_8);
        System.out.write(bytes);
        System.out.flush();
    }
}
