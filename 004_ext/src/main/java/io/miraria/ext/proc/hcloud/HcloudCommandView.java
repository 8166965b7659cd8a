package io.miraria.ext.proc.hcloud;

import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppLayoutModel;
import io.miraria.app.core.AppProperties;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandView;
import io.miraria.app.process.CommandViewBase;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.GithubReleaseDownloader;
import io.miraria.app.util.Hyperlinks;
import io.miraria.core.FilePath;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.OsType;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.beans.property.SimpleObjectProperty;

import lombok.Generated;
import lombok.SneakyThrows;

public class HcloudCommandView extends CommandViewBase {

    private final FilePath configFile;

    public HcloudCommandView(ShellControl shellControl, FilePath configFile) {
        super(shellControl);
        this.configFile = configFile;
    }

    private static String passMessage(String s) {
        return s;
    }

    public static Path defaultConfigPath() {
        return switch (OsType.ofLocal()) {
            case OsType.Linux linux -> AppSystemInfo.ofCurrent().getUserHome().resolve(".config", "hcloud", "cli.toml");
            case OsType.MacOs macOs -> AppSystemInfo.ofCurrent().getUserHome().resolve(".config", "hcloud", "cli.toml");
            case OsType.Windows windows -> AppSystemInfo.ofWindows().getRoamingAppData().resolve("hcloud").resolve("cli.toml");
        };
    }

    public HcloudCommandView startShell() throws Exception {
        shellControl.start();
        return this;
    }

    private Throwable handleAuthError(Throwable t) {
        if (t instanceof ProcessOutputException pe) {
            if (pe.getOutput().contains("unable to authenticate (unauthorized")) {
                var customAction = new ErrorAction() {
                    private final HcloudCommandView owner = HcloudCommandView.this;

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
                        Files.deleteIfExists(owner.configFile.asLocalPath());
                        return true;
                    }
                };
                ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(pe).customAction(customAction));
            }
        }
        return t;
    }

    @Override
    @SneakyThrows
    protected CommandControl build(Consumer<CommandBuilder> c) {
        ensureInstalled();

        // Create configs dir if necessary
        var dir = configFile.getParent().asLocalPath();
        if (!Files.exists(dir)) {
            Files.createDirectories(dir);
        }

        var existingConfig = Files.exists(configFile.asLocalPath()) ? Files.readString(configFile.asLocalPath()) : "";
        var valid = existingConfig.contains("name = ") && existingConfig.contains("token =");
        if (!valid) {
            var value = new SimpleObjectProperty<InPlaceSecretValue>();
            var modal = ModalOverlay.of(
                    "hcloudLogin",
                    new OptionsBuilder()
                            .nameAndDescription("hcloudToken")
                            .documentationLink(
                                    "https://docs.hetzner.com/cloud/api/getting-started/generating-api-token/")
                            .addSecret(value, false)
                            .buildComp()
                            .prefWidth(550));
            modal.addButton(ModalButton.cancel());
            modal.addButton(ModalButton.ok());
            modal.showAndWait();

            if (value.get() != null) {
                var config = """
                        active_context = "default"

                        [[contexts]]
                          name = "default"
                          token = "%s"
                        """.formatted(value.get().getSecretValue());
                Files.writeString(configFile.asLocalPath(), config);
            } else {
                throw ErrorEventFactory.expected(new IllegalStateException("Login required"));
            }
        }

        var builder = CommandBuilder.of()
                .add("hcloud")
                .add("--config")
                .addFile(configFile);
        c.accept(builder);

        return shellControl
                .command(builder)
                .withErrorFormatter(HcloudCommandView::passMessage)
                .withExceptionConverter(this::handleAuthError);
    }

    @SneakyThrows
    public void ensureInstalled() {
        var bin = AppProperties.get().getDataBinDir().resolve("hcloud" + (OsType.ofLocal() == OsType.WINDOWS ? ".exe" : ""));
        if (Files.exists(bin)) {
            return;
        }

        var queueEntry = new AppLayoutModel.QueueEntry(
                AppI18n.observable("downloadInProgress", "hcloud"),
                new LabelGraphic.IconGraphic("mdi2d-download"),
                () -> Hyperlinks.open("https://github.com/hetznercloud/cli"));
        AppLayoutModel.get().getQueueEntries().add(queueEntry);
        try {
            var arch = AppProperties.get().getArch().equals("x86_64") ? "amd64" : "arm64";

            if (OsType.ofLocal() == OsType.WINDOWS) {
                var file = "hcloud-windows-" + arch + ".zip";
                try (var fs = FileSystems.newFileSystem(
                        GithubReleaseDownloader.getDownloadTempFile("hetznercloud/cli", file, n -> n.equals(file)))) {
                    var src = fs.getPath("hcloud.exe");
                    var target = AppProperties.get().getDataBinDir().resolve("hcloud.exe");
                    Files.createDirectories(target.getParent());
                    Files.copy(src, target);
                }
            } else {
                var file = "hcloud-"
                        + (OsType.ofLocal() == OsType.LINUX ? "linux" : "darwin")
                        + "-" + arch
                        + ".tar.gz";
                GithubReleaseDownloader.extractTarEntry(
                        GithubReleaseDownloader.getDownloadTempFile(
                                "hetznercloud/cli",
                                file,
                                n -> n.equals(file)),
                        "hcloud",
                        AppProperties.get().getDataBinDir().resolve("hcloud"));
            }
        } finally {
            AppLayoutModel.get().getQueueEntries().remove(queueEntry);
        }
    }

    public boolean isAvailable() throws Exception {
        return shellControl
                .command("hcloud --help")
                .withErrorFormatter(HcloudCommandView::passMessage)
                .withExceptionConverter(this::handleAuthError)
                .executeAndCheck();
    }

    public String getVersion() throws Exception {
        return build(cmd -> cmd.add("version")).readStdoutOrThrow().replaceFirst("\\d", "v$0");
    }

    public List<String> listContexts() throws Exception {
        return build(cmd -> cmd.add("context").add("list").add("-o").add("noheader").add("-o").add("columns=name"))
                .readStdoutOrThrow()
                .lines()
                .toList();
    }

    public Server forContext(String h) {
        return new Server(h);
    }

    @Override
    public CommandView start() throws Exception {
        return startShell();
    }

    public final class Server extends CommandView {
        private final HcloudCommandView owner = HcloudCommandView.this;
        private final String contextName;

        public Server(String contextName) {
            this.contextName = contextName;
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> c) {
            return owner.build(commandBuilder -> {
                commandBuilder.add("--context");
                commandBuilder.addQuoted(contextName);
                commandBuilder.add("server");
                c.accept(commandBuilder);
            });
        }

        @Override
        protected ShellControl getShellControl() {
            return owner.getShellControl();
        }

        public Server startShell() throws Exception {
            owner.shellControl.start();
            return this;
        }

        @SneakyThrows
        public List<ServerEntry> listServers() {
            return build(cmd -> cmd.add("list").add("-o").add("noheader").add("-o").add("columns=id,name,status,ipv4,ipv6,datacenter"))
                    .readStdoutOrThrow().lines()
                    .map(s -> {
                        var split = s.strip().split("\\s+");
                        if (split.length != 6) {
                            return null;
                        }
                        // The ipv6 column holds a network prefix, the server address ends in 1
                        return new ServerEntry(split[0], split[1], split[2], split[3], split[4].replaceFirst("/\\d+$","1"), split[5]);
                    })
                    .filter(e -> e != null)
                    .toList();
        }

        public Optional<ServerEntry> findServer(String id ) {
            return listServers().stream().filter(s -> s.id.equals(id)).findFirst();
        }

        public void powerOn(String id) throws Exception {
            build(cmd -> cmd.add("poweron").addQuoted(id)).execute();
        }

        public void shutdown(String id) throws Exception {
            build(cmd -> cmd.add("shutdown").addQuoted(id)).execute();
        }

        public CommandControl metricsCommand(String id) {
            var cmd = """
                    hcloud --config "%2$s" --context "%3$s" server metrics --type cpu "%1$s"
                    hcloud --config "%2$s" --context "%3$s" server metrics --type disk "%1$s"
                    hcloud --config "%2$s" --context "%3$s" server metrics --type network "%1$s"
                    """.formatted(id, owner.configFile.toString(), contextName);
            return owner.shellControl.command(cmd);
        }


        @Override
        public CommandView start() throws Exception {
            return startShell();
        }

        public final static class ServerEntry {
            private final String id;
            private final String name;
            private final String state;
            private final String ipv4;
            private final String ipv6;
            private final String datacenter;

            @Generated
            public ServerEntry(final String id, final String name, final String state, final String ipv4, final String ipv6, final String datacenter) {
                this.id = id;
                this.name = name;
                this.state = state;
                this.ipv4 = ipv4;
                this.ipv6 = ipv6;
                this.datacenter = datacenter;
            }

            @Generated
            public String getId() {
                return this.id;
            }

            @Generated
            public String getName() {
                return this.name;
            }

            @Generated
            public String getState() {
                return this.state;
            }

            @Generated
            public String getIpv4() {
                return this.ipv4;
            }

            @Generated
            public String getIpv6() {
                return this.ipv6;
            }

            @Generated
            public String getDatacenter() {
                return this.datacenter;
            }

            @Generated
            public boolean equals(final Object o) {
                if (o == this) return true;
                if (!(o instanceof ServerEntry)) return false;
                final ServerEntry other = (ServerEntry) o;
                final Object this$id = this.getId();
                final Object other$id = other.getId();
                if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
                final Object this$name = this.getName();
                final Object other$name = other.getName();
                if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
                final Object this$state = this.getState();
                final Object other$state = other.getState();
                if (this$state == null ? other$state != null : !this$state.equals(other$state)) return false;
                final Object this$ipv4 = this.getIpv4();
                final Object other$ipv4 = other.getIpv4();
                if (this$ipv4 == null ? other$ipv4 != null : !this$ipv4.equals(other$ipv4)) return false;
                final Object this$ipv6 = this.getIpv6();
                final Object other$ipv6 = other.getIpv6();
                if (this$ipv6 == null ? other$ipv6 != null : !this$ipv6.equals(other$ipv6)) return false;
                final Object this$datacenter = this.getDatacenter();
                final Object other$datacenter = other.getDatacenter();
                if (this$datacenter == null ? other$datacenter != null : !this$datacenter.equals(other$datacenter)) return false;
                return true;
            }

            @Generated
            public int hashCode() {
                final int PRIME = 59;
                int result = 1;
                final Object $id = this.getId();
                result = result * PRIME + ($id == null ? 43 : $id.hashCode());
                final Object $name = this.getName();
                result = result * PRIME + ($name == null ? 43 : $name.hashCode());
                final Object $state = this.getState();
                result = result * PRIME + ($state == null ? 43 : $state.hashCode());
                final Object $ipv4 = this.getIpv4();
                result = result * PRIME + ($ipv4 == null ? 43 : $ipv4.hashCode());
                final Object $ipv6 = this.getIpv6();
                result = result * PRIME + ($ipv6 == null ? 43 : $ipv6.hashCode());
                final Object $datacenter = this.getDatacenter();
                result = result * PRIME + ($datacenter == null ? 43 : $datacenter.hashCode());
                return result;
            }

            @Generated
            public String toString() {
                return "HcloudCommandView.Server.ServerEntry(id=" + this.getId() + ", name=" + this.getName() + ", state=" + this.getState() + ", ipv4=" + this.getIpv4() + ", ipv6=" + this.getIpv6() + ", datacenter=" + this.getDatacenter() + ")";
            }
        }
    }
}
