package io.miraria.ext.proc.hcloud;

import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppExecutableCache;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppProperties;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandView;
import io.miraria.app.process.CommandViewBase;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.GithubReleaseDownloader;
import io.miraria.core.FilePath;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.OsType;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.beans.property.SimpleObjectProperty;

import lombok.SneakyThrows;
import lombok.Value;

public class HcloudCommandView extends CommandViewBase {

    private final FilePath configFile;

    public HcloudCommandView(ShellControl shellControl, FilePath configFile) {
        super(shellControl);
        this.configFile = configFile;
    }

    /**
     * Passes error text through unchanged.
     */
    private static String formatError(String s) {
        return s;
    }

    /**
     * Linux and macOS share the same path under the user home, and Windows uses the roaming app
     * data folder; the switch covers all three OS types.
     */
    public static Path getCliConfigPath() {
        var resolved =
                switch (OsType.ofLocal()) {
                    case OsType.Linux linux -> AppSystemInfo.ofCurrent().getUserHome().resolve(".config", "hcloud", "cli.toml");
                    case OsType.MacOs macOs -> AppSystemInfo.ofCurrent().getUserHome().resolve(".config", "hcloud", "cli.toml");
                    case OsType.Windows windows -> AppSystemInfo.ofWindows().getRoamingAppData().resolve("hcloud")
                            .resolve("cli.toml");
                };
        return resolved;
    }

    public HcloudCommandView startShell() throws Exception {
        shellControl.start();
        return this;
    }

    /**
     * Only output containing the unauthorized message is matched. The clear-token action is
     * attached by preconfiguring the error event. The same exception object is returned in every
     * case.
     */
    Throwable handleAuthError(Throwable throwable) {
        if (throwable instanceof ProcessOutputException ex
                && ex.getOutput().contains("unable to authenticate (unauthorized")) {
            var checkCert = new ErrorAction() {
                private final HcloudCommandView view = HcloudCommandView.this;

                @Override
                public String getName() {
                    return AppI18n.get("clearHcloudToken");
                }

                @Override
                public String getDescription() {
                    return AppI18n.get("clearHcloudTokenDescription");
                }

                @Override
                public boolean handle(ErrorEvent event) throws IOException {
                    // With the config gone, the next build finds no credentials and shows the
                    // login prompt again.
                    Files.deleteIfExists(view.configFile.asLocalPath());
                    return true;
                }
            };
            var errorEvent = ErrorEventFactory.fromThrowable(ex).customAction(checkCert);
            ErrorEventFactory.preconfigure(errorEvent);
            return ex;
        }
        return throwable;
    }

    @Override
    @SneakyThrows
    protected CommandControl build(Consumer<CommandBuilder> arguments) {
        installCli();
        // The parent directory must exist before the config can be written below.
        if (!Files.exists(configFile.getParent().asLocalPath())) {
            Files.createDirectories(configFile.getParent().asLocalPath());
        }
        var content = Files.exists(configFile.asLocalPath())
                ? Files.readString(configFile.asLocalPath())
                : "";
        // The credential test is a plain substring check, so a file containing both fragments
        // anywhere counts as configured.
        var hasCredentials =
                content.contains("name = ") && content.contains("token =");
        // Without a configured context, ask for an API token and write a default context
        if (!hasCredentials) {
            var prop = new SimpleObjectProperty<InPlaceSecretValue>();
            var modal = ModalOverlay.of(
                    "hcloudLogin",
                    new OptionsBuilder()
                            .nameAndDescription("hcloudToken")
                            .documentationLink(
                                    "https://docs.hetzner.com/cloud/api/getting-started/generating-api-token/")
                            .addSecret(prop, false)
                            .buildComp()
                            .prefWidth(550));
            modal.addButton(ModalButton.cancel());
            modal.addButton(ModalButton.ok());
            modal.showAndWait();
            // Cancelling the modal leaves the property null, which becomes an expected "Login
            // required" error.
            if (prop.get() == null) {
                throw ErrorEventFactory.expected(new IllegalStateException("Login required"));
            }

            var conf = """
                           active_context = "default"

                           [[contexts]]
                             name = "default"
                             token = "%s"
                           """
                    .formatted(prop.get().getSecretValue());
            // Replaces the whole file with a single context named "default" that holds the entered
            // token and is marked active.
            Files.writeString(configFile.asLocalPath(), conf);
        }

        var command = CommandBuilder.of()
                .add("hcloud")
                .add("--config")
                .addFile(configFile);
        arguments.accept(command);
        // The error formatter and the auth exception converter are attached to every command built
        // here.
        return shellControl
                .command(command)
                .withErrorFormatter(HcloudCommandView::formatError)
                .withExceptionConverter(this::handleAuthError);
    }

    public void installCli() throws Exception {
        // The callback runs only when an install is needed and receives the target path. Any
        // architecture other than x86_64 is mapped to arm64.
        AppExecutableCache.getOrInstall("hcloud", "https://github.com/hetznercloud/cli", newPath -> {
            var s = AppProperties.get().getArch().equals("x86_64") ? "amd64" : "arm64";

            if (OsType.ofLocal() == OsType.WINDOWS) {
                var fileName = "hcloud-windows-" + s + ".zip";
                var archive = GithubReleaseDownloader.getDownloadTempFile("hetznercloud/cli", fileName, n -> {
                    return n.equals(fileName);
                });
                // The zip is opened as a file system so hcloud.exe can be copied straight out,
                // replacing any existing binary.
                try (var fs = FileSystems.newFileSystem(archive)) {
                    var p = fs.getPath("hcloud.exe");
                    Files.createDirectories(newPath.getParent());
                    Files.copy(p, newPath, StandardCopyOption.REPLACE_EXISTING);
                }
            } else {
                // Any non-Windows, non-Linux system is treated as darwin; for example Linux on
                // x86_64 downloads hcloud-linux-amd64.tar.gz.
                var v = OsType.ofLocal() == OsType.LINUX ? "linux" : "darwin";
                var fileName = "hcloud-" + v + "-" + s + ".tar.gz";
                var archive = GithubReleaseDownloader.getDownloadTempFile("hetznercloud/cli", fileName, n -> {
                    return n.equals(fileName);
                });
                GithubReleaseDownloader.extractTarEntry(archive, "hcloud", newPath);
            }
        });
    }

    /**
     * Runs "hcloud --help" directly on the shell, bypassing build, so it neither installs the CLI
     * nor checks credentials.
     */
    public boolean checkAvailable() throws Exception {
        return shellControl
                .command("hcloud --help")
                .withErrorFormatter(HcloudCommandView::formatError)
                .withExceptionConverter(this::handleAuthError)
                .executeAndCheck();
    }

    /**
     * Prefixes the first digit of the output with "v", for example "hcloud 1.2.3" becomes "hcloud
     * v1.2.3".
     */
    public String getVersion() throws Exception {
        return build(c -> {
                    c.add("version");
                })
                .readStdoutOrThrow()
                .replaceFirst("\\d", "v$0");
    }

    /**
     * Expects one context name per line with no header; each line is stripped, so a blank line
     * yields an empty string.
     */
    public List<String> listContexts() throws Exception {
        return build(cb -> {
                    cb.add("context", "list", "-o", "noheader", "-o", "columns=name");
                })
                .readStdoutOrThrow()
                .lines()
                .map(s -> {
                    return s.strip();
                })
                .toList();
    }

    public HcloudContextCommandView forContext(String context) {
        return new HcloudContextCommandView(context);
    }

    @Override
    public CommandView start() throws Exception {
        return startShell();
    }

    public final class HcloudContextCommandView extends CommandView {

        private final String contextName;

        public HcloudContextCommandView(String contextName) {
            this.contextName = contextName;
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> arguments) {
            return HcloudCommandView.this.build(cb -> {
                cb.add("--context").addQuoted(contextName).add("server");
                arguments.accept(cb);
            });
        }

        @Override
        protected ShellControl getShellControl() {
            // Shares the outer view's shell, so starting either view starts the same shell.
            return HcloudCommandView.this.getShellControl();
        }

        public HcloudContextCommandView startShell() throws Exception {
            shellControl.start();
            return this;
        }

        @SneakyThrows
        public List<ServerEntry> listServers() {
            return build(cb -> {
                        cb.add("list", "-o", "noheader", "-o", "columns=id,name,status,ipv4,ipv6,datacenter");
                    })
                    .readStdoutOrThrow()
                    .lines()
                    .map(s -> {
                        var split = s.strip().split("\\s+");
                        if (split.length != 6) {
                            return null;
                        }
                        // Strips a trailing "/<bits>" suffix if present; a value without one is
                        // kept as is.
                        var ipv4 = split[3].replaceFirst("/\\d+$", "");
                        // Turn the IPv6 network prefix into its first address
                        var ipv6 = split[4].replaceFirst("/\\d+$", "1");
                        return new ServerEntry(split[0], split[1], split[2], ipv4, ipv6, split[5]);
                    })
                    .filter(e -> e != null)
                    .toList();
        }

        /**
         * Compares the argument against the id column and returns the first match.
         */
        public Optional<ServerEntry> findServer(String name) {
            return listServers().stream()
                    .filter(serverEntry -> serverEntry.id.equals(name))
                    .findFirst();
        }

        public void powerOn(String name) throws Exception {
            build(cb -> {
                        // The server argument is quoted so a name with spaces stays one CLI
                        // argument.
                        cb.add("poweron").addQuoted(name);
                    })
                    .execute();
        }

        public void shutdownServer(String name) throws Exception {
            build(cb -> {
                        cb.add("shutdown").addQuoted(name);
                    })
                    .execute();
        }

        /**
         * Builds a three-line script with positional arguments: 1 is the server, 2 the config path
         * and 3 the context. It goes to the shell directly, skipping build, so there is no install
         * or credential check.
         */
        public CommandControl metricsCommand(String name) {
            var cmd = """
                hcloud --config "%2$s" --context "%3$s" server metrics --type cpu "%1$s"
                hcloud --config "%2$s" --context "%3$s" server metrics --type disk "%1$s"
                hcloud --config "%2$s" --context "%3$s" server metrics --type network "%1$s"
                """
                    .formatted(name, configFile.toString(), contextName);
            return shellControl.command(cmd);
        }

        @Override
        public CommandView start() throws Exception {
            return startShell();
        }

        @Value
        public static class ServerEntry {
            String id;
            String name;
            String state;
            String ipv4;
            String ipv6;
            String datacenter;

            @Override
            public String toString() {
                return "HcloudCommandView.Server.ServerEntry(id=" + getId() + ", name=" + getName() + ", state="
                        + getState() + ", ipv4=" + getIpv4() + ", ipv6=" + getIpv6() + ", datacenter="
                        + getDatacenter() + ")";
            }
        }
    }
}
