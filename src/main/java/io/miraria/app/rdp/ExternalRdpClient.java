/*
 * Starts an installed remote desktop client for a launch configuration. Each client writes the
 * connection settings to a temporary .rdp file and starts a process on it without waiting for it.
 * Clients are fixed singletons in ALL, looked up by id or picked per local OS. Only FreeRDP passes
 * a password, and it adds title, username, gateway and certificate options as arguments.
 */
package io.miraria.app.rdp;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.LocalShell;
import io.miraria.app.util.RdpConfig;
import io.miraria.core.OsType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A remote desktop client installed on the local system that is started with a connection file.
 */
public interface ExternalRdpClient {

    ExternalRdpClient MSTSC = new Mstsc();
    ExternalRdpClient FREERDP = new FreeRdp();
    ExternalRdpClient MICROSOFT_REMOTE_DESKTOP_MACOS = new MacOsRemoteDesktop();

    List<ExternalRdpClient> ALL = List.of(MSTSC, FREERDP, MICROSOFT_REMOTE_DESKTOP_MACOS);

    /**
     * The client that can run single remote applications on this system.
     */
    static ExternalRdpClient getApplicationLauncher() {
        // The switch has no default branch, so it compiles only while these three cases cover
        // every OsType.
        return switch (OsType.ofLocal()) {
            case OsType.Windows windows -> MSTSC;
            case OsType.MacOs macOs -> MICROSOFT_REMOTE_DESKTOP_MACOS;
            case OsType.Linux linux -> FREERDP;
        };
    }

    static Optional<ExternalRdpClient> byId(String id) {
        // Returns empty when no client has the id, including for a null id.
        return ALL.stream().filter(c -> c.getId().equals(id)).findFirst();
    }

    String getId();

    void launch(RdpLaunchConfig configuration) throws Exception;

    boolean supportsPasswordPassing();

    static Path writeRdpFile(RdpLaunchConfig configuration) throws IOException {
        // Each setting becomes a "key:type:value" line, with lines joined by CRLF and one more
        // CRLF at the end.
        var content = configuration.getConfig().getContent().entrySet().stream()
                .map(e -> e.getKey() + ":" + e.getValue().getType() + ":" + e.getValue().getValue())
                .collect(Collectors.joining("\r\n"));
        // Every character other than a letter, digit, underscore, dot or hyphen becomes an
        // underscore, so the title "My Server #1" gives the file name "My_Server__1.rdp".
        var name = configuration.getTitle() != null
                ? configuration.getTitle().replaceAll("[^\\w.-]", "_")
                : "connection";
        // A new temporary directory for each launch keeps two launches with the same title from
        // writing the same file.
        var dir = Files.createTempDirectory("miraria-rdp");
        var file = dir.resolve(name + ".rdp");
        Files.writeString(file, content + "\r\n", StandardCharsets.UTF_8);
        file.toFile().deleteOnExit();
        dir.toFile().deleteOnExit();
        return file;
    }

    static void start(List<String> command) throws IOException {
        TrackEvent.withDebug("Launching remote desktop client")
                .tag("executable", command.getFirst())
                .handle();
        // Both output streams are discarded so that no pipe is left for this process to read, and
        // the call returns as soon as the client has started.
        new ProcessBuilder(command)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
    }

    final class Mstsc implements ExternalRdpClient {

        @Override
        public String getId() {
            return "mstsc";
        }

        @Override
        public void launch(RdpLaunchConfig configuration) throws Exception {
            var file = writeRdpFile(configuration);
            start(List.of("mstsc.exe", file.toString()));
        }

        @Override
        public boolean supportsPasswordPassing() {
            return false;
        }
    }

    final class MacOsRemoteDesktop implements ExternalRdpClient {

        @Override
        public String getId() {
            return "microsoftRemoteDesktop";
        }

        @Override
        public void launch(RdpLaunchConfig configuration) throws Exception {
            var file = writeRdpFile(configuration);
            start(List.of("open", file.toString()));
        }

        @Override
        public boolean supportsPasswordPassing() {
            return false;
        }
    }

    final class FreeRdp implements ExternalRdpClient {

        private static final List<String> EXECUTABLES = List.of("xfreerdp3", "xfreerdp", "wlfreerdp");

        @Override
        public String getId() {
            return "freerdp";
        }

        @Override
        public void launch(RdpLaunchConfig configuration) throws Exception {
            // If none of the executables is found, an expected error is thrown before any file is
            // written.
            var executable = findExecutable()
                    .orElseThrow(() -> ErrorEventFactory.expected(new IllegalStateException(
                            "FreeRDP is not installed. Install xfreerdp to open remote desktop connections")));
            var file = writeRdpFile(configuration);
            var command = new ArrayList<String>();
            command.add(executable);
            command.add(file.toString());
            if (configuration.getTitle() != null) {
                command.add("/title:" + configuration.getTitle());
            }
            // The username comes from the "username" setting of the RDP config, not from the
            // configuration's username field.
            configuration.getConfig().get("username").map(RdpConfig.TypedValue::getValue).ifPresent(u -> {
                command.add("/u:" + u);
            });
            // The connection file already ends with CRLF, so the appended password becomes its own
            // line.
            if (configuration.getPassword() != null) {
                // In the connection file, in a folder of this user only, as every user can list the arguments
                Files.writeString(file, "password:s:" + configuration.getPassword().getSecretValue() + "\r\n",
                        StandardOpenOption.APPEND);
            }
            var gateway = configuration.getGateway();
            if (gateway != null) {
                // For a gateway with host gw, username admin and no password, this adds
                // "/gateway:g:gw,u:admin".
                command.add("/gateway:g:" + gateway.getHost()
                        + (gateway.getUsername() != null ? ",u:" + gateway.getUsername() : "")
                        + (gateway.getPassword() != null ? ",p:" + gateway.getPassword().getSecretValue() : ""));
            }
            // Accepts the server certificate the first time it is seen (trust on first use)
            // instead of asking about it.
            command.add("/cert:tofu");
            start(command);
        }

        private Optional<String> findExecutable() throws Exception {
            var local = LocalShell.getShell();
            // The first candidate found on the path wins, so xfreerdp3 is preferred over xfreerdp
            // and wlfreerdp.
            for (var candidate : EXECUTABLES) {
                var found = local.view().findProgram(candidate);
                if (found.isPresent()) {
                    return Optional.of(found.get().toString());
                }
            }
            return Optional.empty();
        }

        @Override
        public boolean supportsPasswordPassing() {
            return true;
        }
    }
}
