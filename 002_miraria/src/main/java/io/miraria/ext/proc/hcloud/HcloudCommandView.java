/*
 * Drives the hcloud command-line tool through a shell. It installs the binary on demand, makes
 * sure a config file with an API token exists, and runs every command against that config. build
 * is the shared entry point: getVersion and listContexts call it directly, and the inner Server
 * view wraps it to insert a context and the server subcommand before its own arguments.
 * Authentication failures become errors offering to delete the config file, so the next build asks
 * for a token again. Server lists servers by parsing column output and can power one on, shut it
 * down, or script its metrics.
 */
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
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.FilePath;
import io.miraria.app.util.GithubReleaseDownloader;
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

    /**
     * Passed to every command via --config. Its parent directory is created, and a token written
     * into it, on first build if missing.
     */
    private final FilePath configFile;

    public HcloudCommandView(ShellControl shellControl, FilePath configFile) {
        super(shellControl);
        this.configFile = configFile;
    }

    /**
     * Error formatter that leaves hcloud's output unchanged.
     */
    private static String passThrough(String in) {
        return in;
    }

    /**
     * The Windows path goes under roaming app data, while Linux and macOS both use
     * .config/hcloud/cli.toml in the user home.
     */
    public static Path getConfigPath() {
        return switch (OsType.ofLocal()) {
            case OsType.Windows ignored -> AppSystemInfo.ofWindows().getRoamingAppData().resolve("hcloud").resolve("cli.toml");
            case OsType.Linux ignored -> AppSystemInfo.ofCurrent().getUserHome().resolve(".config", "hcloud", "cli.toml");
            case OsType.MacOs ignored -> AppSystemInfo.ofCurrent().getUserHome().resolve(".config", "hcloud", "cli.toml");
        };
    }

    public HcloudCommandView startShell() throws Exception {
        shellControl.start();
        return this;
    }

    /**
     * Always returns the throwable unchanged. For a process failure whose output reports an
     * unauthorized authentication, it also preconfigures an error event with an action that
     * deletes the config file. That forces the token prompt on the next build.
     */
    Throwable handleAuthError(Throwable t) {
        if (t instanceof ProcessOutputException e) {
            if (e.getOutput().contains("unable to authenticate (unauthorized")) {
                ErrorAction action = new ErrorAction() {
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
                        Files.deleteIfExists(configFile.asLocalPath());
                        return true;
                    }
                };
                ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(e).customAction(action));
            }
        }

        return t;
    }

    @Override
    @SneakyThrows
    protected CommandControl build(Consumer<CommandBuilder> mutator) {
        installHcloud();

        if (!Files.exists(configFile.getParent().asLocalPath())) {
            Files.createDirectories(configFile.getParent().asLocalPath());
        }

        var configContent = Files.exists(configFile.asLocalPath()) ? Files.readString(configFile.asLocalPath()) : "";
        // The check is purely textual: any config containing both "name = " and "token =" counts
        // as logged in. A missing file reads as empty and therefore prompts.
        var hasToken = configContent.contains("name = ") && configContent.contains("token =");
        if (!hasToken) {
            var p = new SimpleObjectProperty<InPlaceSecretValue>();
            var overlay = ModalOverlay.of(
                    "hcloudLogin",
                    new OptionsBuilder()
                            .nameAndDescription("hcloudToken")
                            .documentationLink("https://docs.hetzner.com/cloud/api/getting-started/generating-api-token/")
                            .addSecret(p, false)
                            .buildComp()
                            .prefWidth(550));
            overlay.addButton(ModalButton.cancel());
            overlay.addButton(ModalButton.ok());
            overlay.showAndWait();
            // If the dialog closes with no secret set, the build aborts with an expected error and
            // nothing is written.
            if (p.get() == null) {
                throw ErrorEventFactory.expected(new IllegalStateException("Login required"));
            }
            var format =
                    """
active_context = "default"

[[contexts]]
  name = "default"
  token = "%s"
""";
            // The template defines one context named default and makes it active.
            configContent = format.formatted(p.get().getSecretValue());
            Files.writeString(configFile.asLocalPath(), configContent);
        }

        var command = CommandBuilder.of().add("hcloud").add("--config").addFile(configFile);
        // Caller arguments come after the --config flag, so Server's --context prefix and
        // subcommands like version follow it.
        mutator.accept(command);
        return shellControl
                .command(command)
                .withErrorFormatter(HcloudCommandView::passThrough)
                .withExceptionConverter(t -> handleAuthError(t));
    }

    /**
     * The callback handed to AppExecutableCache downloads the matching release asset, mapping
     * x86_64 to amd64 and any other arch to arm64. Windows takes hcloud.exe out of a zip. Linux
     * uses the linux tar.gz and every other system the darwin one, extracting the hcloud entry;
     * Linux on x86_64 fetches hcloud-linux-amd64.tar.gz.
     */
    public void installHcloud() throws Exception {
        AppExecutableCache.getOrInstall("hcloud", "https://github.com/hetznercloud/cli", localFile -> {
            var aarch = AppProperties.get().getArch().equals("x86_64") ? "amd64" : "arm64";
            if (OsType.ofLocal() == OsType.WINDOWS) {
                var targetExe = "hcloud-windows-" + aarch + ".zip";
                var url = GithubReleaseDownloader.getDownloadTempFile("hetznercloud/cli", targetExe, s -> s.equals(targetExe));
                // Opening the zip as a file system lets hcloud.exe be copied straight to the cache
                // path, replacing an older copy.
                try (var fs = FileSystems.newFileSystem(url)) {
                    var path = fs.getPath("hcloud.exe");
                    Files.createDirectories(localFile.getParent());
                    Files.copy(path, localFile, StandardCopyOption.REPLACE_EXISTING);
                }
            } else {
                var targetOs = OsType.ofLocal() == OsType.LINUX ? "linux" : "darwin";
                var targetTar = "hcloud-" + targetOs + "-" + aarch + ".tar.gz";
                var url = GithubReleaseDownloader.getDownloadTempFile("hetznercloud/cli", targetTar, s -> s.equals(targetTar));
                GithubReleaseDownloader.extractTarEntry(url, "hcloud", localFile);
            }
        });
    }

    public String getVersion() throws Exception {
        var out = build(commandBuilder -> commandBuilder.add("version")).readStdoutOrThrow();
        // Prefixes the first digit with v, so output like hcloud 1.42.0 becomes hcloud v1.42.0.
        return out.replaceFirst("\\d", "v$0");
    }

    public List<String> listContexts() throws Exception {
        // noheader and columns=name leave one context name per line, which is then stripped.
        var out = build(commandBuilder -> commandBuilder.add("context").add("list").add("-o").add("noheader").add("-o").add("columns=name"))
                .readStdoutOrThrow();
        return out.lines().map(m -> m.strip()).toList();
    }

    public Server forContext(String context) {
        return new Server(context);
    }

    @Override
    public CommandView start() throws Exception {
        return startShell();
    }

    /**
     * View for the server subcommand in one named context. It shares the outer shell and config
     * file.
     */
    public final class Server extends CommandView {

        private final String contextName;

        public Server(String contextName) {
            this.contextName = contextName;
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> mutator) {
            return HcloudCommandView.this.build(commandBuilder -> {
                commandBuilder.add("--context").addQuoted(contextName).add("server");
                mutator.accept(commandBuilder);
            });
        }

        @Override
        protected ShellControl getShellControl() {
            return HcloudCommandView.this.getShellControl();
        }

        /**
         * Starts the outer shell, which this view and the outer view share.
         */
        public Server startShell() throws Exception {
            HcloudCommandView.this.shellControl.start();
            return this;
        }

        /**
         * Each output line must split on whitespace into exactly five fields (id, name, status,
         * ipv4, ipv6). Other lines are dropped instead of failing the whole list.
         */
        @SneakyThrows
        public List<ServerEntry> listServers() {
            var out = build(commandBuilder ->
                    commandBuilder.add("list").add("-o").add("noheader").add("-o").add("columns=id,name,status,ipv4,ipv6"))
                    .readStdoutOrThrow();
            return out.lines().map(s -> {
                var split = s.strip().split("\\s+");
                if (split.length != 5) {
                    return null;
                }

                // The IPv4 prefix length is removed, so an address ending /32 loses that suffix.
                // For IPv6, prefix::/64 becomes prefix::1.
                var v4 = split[3].replaceFirst("/\\d+$", "");
                // Turn the listed IPv6 network into its first address
                var v6 = split[4].replaceFirst("/\\d+$", "1");
                return new ServerEntry(split[0], split[1], split[2], v4, v6);
            }).filter(e -> e != null).toList();
        }

        public Optional<ServerEntry> findServer(String id) {
            // Fetches the full list on every call and returns the first entry whose id matches, or
            // empty.
            return listServers().stream().filter(s -> s.id.equals(id)).findFirst();
        }

        public void powerOn(String id) throws Exception {
            build(commandBuilder -> commandBuilder.add("poweron").addQuoted(id)).execute();
        }

        public void shutdown(String id) throws Exception {
            build(commandBuilder -> commandBuilder.add("shutdown").addQuoted(id)).execute();
        }

        /**
         * Bypasses build: the three-line script calls hcloud by name with id, config path and
         * context filled in by positional format indices. So hcloud must be found on the shell's
         * path, and build's install and token checks do not run.
         */
        public CommandControl metricsCommand(String id) {
            var script = """
                    hcloud --config "%2$s" --context "%3$s" server metrics --type cpu "%1$s"
                    hcloud --config "%2$s" --context "%3$s" server metrics --type disk "%1$s"
                    hcloud --config "%2$s" --context "%3$s" server metrics --type network "%1$s"
                    """.formatted(id, configFile.toString(), contextName);
            return HcloudCommandView.this.shellControl.command(script);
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
        }
    }
}
