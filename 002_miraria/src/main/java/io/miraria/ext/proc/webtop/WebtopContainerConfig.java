/*
 * Holds the settings for a Webtop container, renders them as docker compose YAML, and deploys such
 * a text through a shell and a Docker context. toComposeConfig builds the YAML from the helpers
 * value, sequence and list. Each helper returns an empty string for absent input, so unset
 * settings drop out of the output along with any key left empty. deploy writes the text as
 * docker-compose.yaml, replaces any compose project already using that file, pulls and starts it,
 * then refreshes the stored entries and walks down to the new Webtop entry to run its init config.
 * Instances are immutable and built through the nested builder, which Jackson also uses to read
 * them.
 */
package io.miraria.ext.proc.webtop;

import io.miraria.app.core.AppProperties;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.ShellStore;
import io.miraria.core.FilePath;
import io.miraria.ext.proc.docker.DockerCommandView;
import io.miraria.ext.proc.docker.DockerComposeProjectStore;
import io.miraria.ext.proc.docker.DockerContextStore;
import io.miraria.ext.proc.docker.DockerStore;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;

import lombok.SneakyThrows;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

@JsonDeserialize(builder = WebtopContainerConfig.WebtopContainerConfigBuilder.class)
public final class WebtopContainerConfig {

    @SneakyThrows
    public static void deploy(
            DataStoreEntryRef<ShellStore> shellRef,
            DataStoreEntryRef<DockerContextStore> dockerRef,
            FilePath path,
            String composeText,
            ObjectProperty<String> statusProperty,
            WebtopInitConfig initConfig) {
        try {
            var sc = shellRef.getStore().getOrStartSession();
            // A path that fileExists reports on is treated as a file and replaced by its parent,
            // so picking an existing file still writes the compose file into that file's
            // directory.
            if (sc.view().fileExists(path)) {
                path = path.getParent();
            }

            var localFile = path.join("docker-compose.yaml");
            // The directory is created before the write, so a location that doesn't exist yet
            // still works.
            sc.view().mkdir(path);
            sc.view().writeTextFile(localFile, composeText);

            var docker = new DockerCommandView(sc);
            var project =
                    docker.composeProject(dockerRef.getStore().getName(), List.of(localFile));

            // A project that already uses this compose file is removed before it is recreated
            var existing = DataStorage.get().getStoreChildren(dockerRef.get()).stream()
                    .filter(dataStoreEntry -> {
                        // Matching is by the exact list of config files, so a project built from
                        // several files, or from the same file at another path, is not treated as
                        // the existing one.
                        var store = dataStoreEntry.getStore();
                        if (store instanceof DockerComposeProjectStore d) {
                            return d.getConfigFiles().equals(List.of(localFile));
                        }

                        return false;
                    })
                    .findFirst();
            // The stored entry and its dependents are finalized first; then the project for the
            // same file path is taken down before the pull and up below.
            if (existing.isPresent()) {
                DataStorage.get().finalizeWithDependencies(existing.get());
                project.down();
            }

            // Each status key is set just before its step, so the dialog label names the step in
            // progress.
            statusProperty.set("webtopDeployStatusPull");
            project.pull();

            statusProperty.set("webtopDeployStatusCreate");
            project.up();

            statusProperty.set("webtopDeployStatusTest");
            // The children are refreshed so that the newly created compose project is in storage
            // before the lookup below.
            DataStorage.get().refreshChildrenOrThrow(dockerRef.get());
            var entry = DataStorage.get().getStoreChildren(dockerRef.get()).stream()
                    .filter(dataStoreEntry -> {
                        var store = dataStoreEntry.getStore();
                        if (store instanceof DockerComposeProjectStore d) {
                            return d.getConfigFiles().equals(List.of(localFile));
                        }

                        return false;
                    })
                    .findFirst();
            // Walks from the compose project to its first Docker container child, then to that
            // child's first Webtop child. If any level is missing, the init step is skipped
            // without an error.
            if (entry.isPresent()) {
                var dockerEntry = DataStorage.get().getStoreChildren(entry.get()).stream()
                        .filter(dataStoreEntry -> dataStoreEntry.getStore() instanceof DockerStore)
                        .findFirst();
                if (dockerEntry.isPresent()) {
                    var webtop = DataStorage.get().getStoreChildren(dockerEntry.get()).stream()
                            .filter(dataStoreEntry -> dataStoreEntry.getStore() instanceof WebtopStore)
                            .findFirst();
                    if (webtop.isPresent()) {
                        initConfig.initialize(webtop.get().ref());
                    }
                }
            }
        } finally {
            // Clearing the status empties the dialog's status label after both success and
            // failure.
            statusProperty.set(null);
        }
    }

    /**
     * When set, the service is built from this Dockerfile, with its parent directory as the build
     * context, instead of using the published image.
     */
    private final FilePath localWebtopDockerfile;
    private final String hostname;
    /**
     * netAdmin adds the NET_ADMIN capability; netAdmin or privileged also adds the YAML comment
     * about advanced networking.
     */
    private final boolean netAdmin;
    private final boolean privileged;
    private final FilePath volumeMountPath;
    private final String locale;
    /**
     * Boxed so it can be left unset; only Boolean.TRUE reaches the environment.
     */
    private final Boolean apiServer;
    private final String timeZone;
    /**
     * Each entry becomes one port mapping. The list is streamed without a null check, so it must
     * be set before toComposeConfig runs.
     */
    private final List<WebtopPort> ports;
    /**
     * Passed to the container as PUID, and gid as PGID, only when set.
     */
    private final Integer uid;
    private final Integer gid;
    private final String vpnType;
    private final String vpnHostId;

    public String toComposeConfig() {
        var image = localWebtopDockerfile != null
                ? sequence(
                        "build",
                        value("context", localWebtopDockerfile.getParent().toString()),
                        value("dockerfile", localWebtopDockerfile.getFileName()))
                : value("image", "ghcr.io/miraria-io/miraria-webtop:ptb");
        var containerName = value("container_name", hostname);
        var hostnameField = value("hostname", hostname);
        // This YAML comment line is a separate element, so sequence emits it on its own line right
        // before cap_add.
        var privilegedText =
                netAdmin || privileged ? "# Required for advanced networking within the container" : null;
        var netAdminText = list("cap_add", netAdmin ? "NET_ADMIN" : null);
        var privilegedField = isPrivileged() ? value("privileged", "true") : null;
        // Only development and staging runs set MIRARIA_PACKAGE, and then to the ptb package name.
        var mirariaPackage = AppProperties.get().isDevelopmentEnvironment()
                        || AppProperties.get().isStaging()
                ? "miraria-ptb"
                : null;
        // list drops the null entries, so only set values appear, and with none set the
        // environment key is left out entirely. apiServer is emitted only when it is TRUE, and
        // then always as MIRARIA_API_SERVER=true.
        var environment = list(
                "environment",
                locale != null ? "LC_ALL=" + locale : null,
                timeZone != null ? "TZ=" + timeZone : null,
                mirariaPackage != null ? "MIRARIA_PACKAGE=" + mirariaPackage : null,
                uid != null ? "PUID=" + uid : null,
                gid != null ? "PGID=" + gid : null,
                Boolean.TRUE.equals(apiServer) ? "MIRARIA_API_SERVER=" + apiServer : null,
                vpnType != null ? "MIRARIA_VPN=" + vpnType : null,
                vpnHostId != null ? "MIRARIA_VPN_HOST=" + vpnHostId : null);
        // The host path is mounted at /config inside the container.
        var volumes = list("volumes", volumeMountPath != null ? volumeMountPath + ":/config" : null);
        var portsField = list(
                "ports",
                ports.stream()
                        .map(webtopPort -> {
                            var localhostAddress = !webtopPort.isExpose() ? "127.0.0.1:" : "";
                            return localhostAddress
                                    + webtopPort.getPort()
                                    + ":"
                                    + webtopPort.getPort()
                                    + " # "
                                    + webtopPort.getComment();
                        })
                        .toList()
                        .toArray(String[]::new));
        // With unless-stopped, Docker restarts the container after it exits or the daemon
        // restarts, unless it was stopped by hand.
        var restart = value("restart", "unless-stopped");
        // The order of arguments here is the order of keys in the output; empty parts are dropped
        // by sequence.
        var webtop = sequence(
                "webtop",
                image,
                hostnameField,
                containerName,
                environment,
                volumes,
                portsField,
                restart,
                privilegedText,
                netAdminText,
                privilegedField);
        var services = sequence("services", webtop);
        return "name: " + hostname + "\n" + services + "\n";
    }

    /**
     * Returns an empty string for a null or empty value so the enclosing sequence or list drops
     * the key; value("hostname", null) gives an empty string and no hostname line appears.
     */
    private String value(String key, String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }

        return key + ": " + value;
    }

    /**
     * Builds a YAML mapping block: the key and a colon, then each non-empty element with every one
     * of its lines indented two spaces. The per-line indent is what nests multi-line blocks such
     * as the ports list correctly. If all elements are empty, the whole block, key included,
     * becomes empty, so an empty parent vanishes too.
     */
    private String sequence(String key, String... values) {
        var filtered = Arrays.asList(values).stream()
                .filter(s -> s != null && !s.isEmpty())
                .toList();
        if (filtered.isEmpty()) {
            return "";
        }

        return key
                + ":\n"
                + filtered.stream()
                        .map(s -> s.lines().map(s1 -> "  " + s1).collect(Collectors.joining("\n")))
                        .collect(Collectors.joining("\n"));
    }

    /**
     * Builds a YAML block list with two spaces and a dash before each non-empty value. Values are
     * not re-indented, so each is expected to be a single line; all-empty input yields an empty
     * string.
     */
    private String list(String key, String... values) {
        var filtered = Arrays.asList(values).stream()
                .filter(s -> s != null && !s.isEmpty())
                .toList();
        if (filtered.isEmpty()) {
            return "";
        }

        return key + ":\n" + filtered.stream().map(s -> "  - " + s).collect(Collectors.joining("\n"));
    }

    /**
     * Package-private, so code outside the package goes through the builder.
     */
    WebtopContainerConfig(
            FilePath localWebtopDockerfile,
            String hostname,
            boolean netAdmin,
            boolean privileged,
            FilePath volumeMountPath,
            String locale,
            Boolean apiServer,
            String timeZone,
            List<WebtopPort> ports,
            Integer uid,
            Integer gid,
            String vpnType,
            String vpnHostId) {
        this.localWebtopDockerfile = localWebtopDockerfile;
        this.hostname = hostname;
        this.netAdmin = netAdmin;
        this.privileged = privileged;
        this.volumeMountPath = volumeMountPath;
        this.locale = locale;
        this.apiServer = apiServer;
        this.timeZone = timeZone;
        this.ports = ports;
        this.uid = uid;
        this.gid = gid;
        this.vpnType = vpnType;
        this.vpnHostId = vpnHostId;
    }

    public static WebtopContainerConfigBuilder builder() {
        return new WebtopContainerConfigBuilder();
    }

    public FilePath getLocalWebtopDockerfile() {
        return localWebtopDockerfile;
    }

    public String getHostname() {
        return hostname;
    }

    public boolean isNetAdmin() {
        return netAdmin;
    }

    public boolean isPrivileged() {
        return privileged;
    }

    public FilePath getVolumeMountPath() {
        return volumeMountPath;
    }

    public String getLocale() {
        return locale;
    }

    public Boolean getApiServer() {
        return apiServer;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public List<WebtopPort> getPorts() {
        return ports;
    }

    public Integer getUid() {
        return uid;
    }

    public Integer getGid() {
        return gid;
    }

    public String getVpnType() {
        return vpnType;
    }

    public String getVpnHostId() {
        return vpnHostId;
    }

    /**
     * Compares all thirteen fields by value, using Objects.equals for the nullable ones, so
     * configs with equal port lists and paths are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof WebtopContainerConfig other)) {
            return false;
        }
        return isNetAdmin() == other.isNetAdmin()
                && isPrivileged() == other.isPrivileged()
                && Objects.equals(getApiServer(), other.getApiServer())
                && Objects.equals(getUid(), other.getUid())
                && Objects.equals(getGid(), other.getGid())
                && Objects.equals(getLocalWebtopDockerfile(), other.getLocalWebtopDockerfile())
                && Objects.equals(getHostname(), other.getHostname())
                && Objects.equals(getVolumeMountPath(), other.getVolumeMountPath())
                && Objects.equals(getLocale(), other.getLocale())
                && Objects.equals(getTimeZone(), other.getTimeZone())
                && Objects.equals(getPorts(), other.getPorts())
                && Objects.equals(getVpnType(), other.getVpnType())
                && Objects.equals(getVpnHostId(), other.getVpnHostId());
    }

    /**
     * Mixes in the same thirteen fields as equals, with a fixed value for each null, so equal
     * configs always get equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result = result * 59 + (isNetAdmin() ? 79 : 97);
        result = result * 59 + (isPrivileged() ? 79 : 97);
        result = result * 59 + (getApiServer() == null ? 43 : getApiServer().hashCode());
        result = result * 59 + (getUid() == null ? 43 : getUid().hashCode());
        result = result * 59 + (getGid() == null ? 43 : getGid().hashCode());
        result = result * 59 + (getLocalWebtopDockerfile() == null ? 43 : getLocalWebtopDockerfile().hashCode());
        result = result * 59 + (getHostname() == null ? 43 : getHostname().hashCode());
        result = result * 59 + (getVolumeMountPath() == null ? 43 : getVolumeMountPath().hashCode());
        result = result * 59 + (getLocale() == null ? 43 : getLocale().hashCode());
        result = result * 59 + (getTimeZone() == null ? 43 : getTimeZone().hashCode());
        result = result * 59 + (getPorts() == null ? 43 : getPorts().hashCode());
        result = result * 59 + (getVpnType() == null ? 43 : getVpnType().hashCode());
        result = result * 59 + (getVpnHostId() == null ? 43 : getVpnHostId().hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "WebtopDockerContainerConfig(localWebtopDockerfile=" + getLocalWebtopDockerfile() + ", hostname="
                + getHostname() + ", netAdmin=" + isNetAdmin() + ", privileged=" + isPrivileged() + ", volumeMountPath="
                + getVolumeMountPath() + ", locale=" + getLocale() + ", apiServer=" + getApiServer() + ", timeZone="
                + getTimeZone() + ", ports=" + getPorts() + ", uid=" + getUid() + ", gid=" + getGid() + ", vpnType="
                + getVpnType() + ", vpnHostId=" + getVpnHostId() + ")";
    }

    /**
     * Jackson reads JSON through this builder. An empty prefix means each JSON property name maps
     * to the builder method of the same name, and build produces the instance. Properties left out
     * stay null, or false for the two primitive flags.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WebtopContainerConfigBuilder {
        private FilePath localWebtopDockerfile;
        private String hostname;
        private boolean netAdmin;
        private boolean privileged;
        private FilePath volumeMountPath;
        private String locale;
        private Boolean apiServer;
        private String timeZone;
        private List<WebtopPort> ports;
        private Integer uid;
        private Integer gid;
        private String vpnType;
        private String vpnHostId;

        WebtopContainerConfigBuilder() {}

        public WebtopContainerConfigBuilder localWebtopDockerfile(FilePath localWebtopDockerfile) {
            this.localWebtopDockerfile = localWebtopDockerfile;
            return this;
        }

        public WebtopContainerConfigBuilder hostname(String hostname) {
            this.hostname = hostname;
            return this;
        }

        public WebtopContainerConfigBuilder netAdmin(boolean netAdmin) {
            this.netAdmin = netAdmin;
            return this;
        }

        public WebtopContainerConfigBuilder privileged(boolean privileged) {
            this.privileged = privileged;
            return this;
        }

        public WebtopContainerConfigBuilder volumeMountPath(FilePath volumeMountPath) {
            this.volumeMountPath = volumeMountPath;
            return this;
        }

        public WebtopContainerConfigBuilder locale(String locale) {
            this.locale = locale;
            return this;
        }

        public WebtopContainerConfigBuilder apiServer(Boolean apiServer) {
            this.apiServer = apiServer;
            return this;
        }

        public WebtopContainerConfigBuilder timeZone(String timeZone) {
            this.timeZone = timeZone;
            return this;
        }

        public WebtopContainerConfigBuilder ports(List<WebtopPort> ports) {
            this.ports = ports;
            return this;
        }

        public WebtopContainerConfigBuilder uid(Integer uid) {
            this.uid = uid;
            return this;
        }

        public WebtopContainerConfigBuilder gid(Integer gid) {
            this.gid = gid;
            return this;
        }

        public WebtopContainerConfigBuilder vpnType(String vpnType) {
            this.vpnType = vpnType;
            return this;
        }

        public WebtopContainerConfigBuilder vpnHostId(String vpnHostId) {
            this.vpnHostId = vpnHostId;
            return this;
        }

        /**
         * Passes on the builder's current values as they are; nothing is checked here.
         */
        public WebtopContainerConfig build() {
            return new WebtopContainerConfig(
                    localWebtopDockerfile,
                    hostname,
                    netAdmin,
                    privileged,
                    volumeMountPath,
                    locale,
                    apiServer,
                    timeZone,
                    ports,
                    uid,
                    gid,
                    vpnType,
                    vpnHostId);
        }

        @Override
        public String toString() {
            return "WebtopDockerContainerConfig.WebtopDockerContainerConfigBuilder(localWebtopDockerfile="
                    + localWebtopDockerfile + ", hostname=" + hostname + ", netAdmin=" + netAdmin + ", privileged="
                    + privileged + ", volumeMountPath=" + volumeMountPath + ", locale=" + locale + ", apiServer="
                    + apiServer + ", timeZone=" + timeZone + ", ports=" + ports + ", uid=" + uid + ", gid=" + gid
                    + ", vpnType=" + vpnType + ", vpnHostId=" + vpnHostId + ")";
        }
    }
}
