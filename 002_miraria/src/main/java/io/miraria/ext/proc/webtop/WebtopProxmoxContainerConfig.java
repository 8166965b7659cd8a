/*
 * Deploys a web desktop as a Proxmox LXC container on a remote host and registers it in data
 * storage. deploy first puts an image archive on the host, either built locally from a development
 * Dockerfile or exported by WebtopImageExporter. It then calls create, which runs pct create and
 * rewrites the container's environment in its LXC config file, adds a network interface and starts
 * the container. After the install's children are refreshed, the container entry with the same
 * vmid gets one service entry per configured port plus a Webtop entry, and initConfig runs on that
 * entry. The step property carries progress keys and is cleared to null at the end, whether
 * deployment succeeds or throws.
 */
package io.miraria.ext.proc.webtop;

import io.miraria.app.core.AppLocalTemp;
import io.miraria.app.core.AppProperties;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.PropertiesFormatsParser;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.HostAddressStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.core.FilePath;
import io.miraria.ext.base.service.CustomServiceStore;
import io.miraria.ext.proc.network.PortReachability;
import io.miraria.ext.proc.proxmox.ProxmoxContainerStore;
import io.miraria.ext.proc.proxmox.ProxmoxHelper;
import io.miraria.ext.proc.proxmox.ProxmoxInstallStore;

import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.ObjectProperty;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.With;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@Builder
@Getter
@EqualsAndHashCode
@ToString
public final class WebtopProxmoxContainerConfig {

    /**
     * Serves as the pct container id, as the name of /etc/pve/lxc/<vmid>.conf, and as the key for
     * finding the created container among the install's children.
     */
    @With
    private final int vmid;
    private final String hostname;
    @With
    private final String storage;
    private final boolean exposePorts;
    private final boolean bindTunTap;
    private final FilePath volumeMountPath;
    private final String locale;
    /**
     * Only Boolean.TRUE adds MIRARIA_API_SERVER; null behaves like false.
     */
    private final Boolean apiServer;
    private final String timeZone;
    private final List<WebtopPort> ports;
    /**
     * When uid or gid is null, no PUID or PGID variable is written.
     */
    private final Integer uid;
    private final Integer gid;
    private final String vpnType;
    private final String vpnHostId;

    @SneakyThrows
    public static void deploy(
            DataStoreEntryRef<ShellStore> host,
            DataStoreEntryRef<ProxmoxInstallStore> install,
            WebtopProxmoxContainerConfig config,
            FilePath dockerfilePath,
            ObjectProperty<String> step,
            WebtopInitConfig initConfig) {
        try {
            // This one session carries every remote step, from the file upload to pct start.
            var sc = host.getStore().getOrStartSession();
            step.set("webtopDeployStatusPull");
            // A configured local Dockerfile takes precedence; the image is then built on this
            // machine instead of exported.
            var devDockerFile = AppProperties.get().getLocalWebtopDockerfile();
            if (devDockerFile != null) {
                transferLocalDockerfile(sc, devDockerFile, dockerfilePath);
            } else {
                // The channel is "main" only outside both development and staging, otherwise
                // "ptb"; create tests the same condition to choose its package tag.
                var tarFile = WebtopImageExporter.exportWebtopImage(
                        sc, !AppProperties.get().isDevelopmentEnvironment() && !AppProperties.get().isStaging() ? "main" : "ptb");
                step.set("webtopDeployStatusTransfer");
                var size = Files.size(tarFile);
                try (var in = Files.newInputStream(tarFile)) {
                    sc.view().writeStreamFile(dockerfilePath, in, size);
                }
            }

            step.set("webtopDeployStatusCreate");
            // create receives only the uploaded file's name and resolves it as
            // local:vztmpl/<name>, so nothing else from dockerfilePath is used there.
            config.create(sc, dockerfilePath.getFileName());
            // The interface is set before the first start, so the container boots with eth0
            // already configured.
            addNetworkInterface(sc, config.getVmid());

            step.set("webtopDeployStatusTest");
            start(sc, config.getVmid());

            // The refresh must come before the lookup below, or the new container would not yet
            // appear among the install's children.
            DataStorage.get().refreshChildren(install.get());
            step.set("webtopDeployStatusTransferSettings");

            var found = DataStorage.get().getStoreChildren(install.get()).stream()
                    .filter(c -> c.getStore() instanceof ProxmoxContainerStore ct
                            && ct.getVmid() == config.getVmid())
                    .findFirst();
            // If no child has the matching vmid, no service or Webtop entries are created and no
            // error is raised.
            if (found.isPresent()) {
                // null means the host has not been probed yet; only the first port is probed, and
                // that result applies to every port. A host that is not a HostAddressStore leaves
                // tunnel false.
                Boolean tunnel = null;
                for (var port : config.getPorts()) {
                    // Tunnel through localhost if the host's ports can't be reached directly
                    if (tunnel == null) {
                        tunnel = false;
                        if (install.getStore().getHost().getStore()
                                instanceof HostAddressStore hostAddressStore) {
                            var reachable = PortReachability.probeReachable(
                                    LocalShell.getShell(),
                                    hostAddressStore.getHostAddress().get(),
                                    port.getPort());
                            if (!reachable) {
                                tunnel = true;
                            }
                        }
                    }

                    var protocol = WebtopHelper.protocolForPort(port.getPort());
                    var portEntry = CustomServiceStore.builder()
                            .host(found.get().ref())
                            .serviceProtocolType(protocol)
                            .remotePort(port.getPort())
                            .tunnelToLocalhost(port.getPort() == 3000 || tunnel)
                            .build();
                    DataStorage.get().addStoreIfNotPresent("Service", portEntry);
                }
                var con = WebtopStore.builder().host(found.get().ref()).build();
                var value = DataStorage.get().addStoreIfNotPresent("Webtop", con);
                initConfig.initialize(value.ref());
            }
        } finally {
            step.set(null);
        }
    }

    /**
     * The cache key is String.hashCode of the Dockerfile text, stored as decimal text beside the
     * tar; a hash of -12345 is written as "-12345" and read back by Integer.parseInt. Only the
     * Dockerfile content feeds the hash.
     */
    private static void transferLocalDockerfile(ShellControl sc, FilePath devDockerFile, FilePath dockerfilePath)
            throws Exception {
        var outputTar = AppLocalTemp.getLocalTempDataDirectory().resolve("miraria-webtop-dev.tar");
        var outputHash = outputTar.getParent().resolve("miraria-webtop-dev.tar.hash");
        var hash = Files.readString(devDockerFile.asLocalPath()).hashCode();
        // Only rebuild the image when the Dockerfile content has changed
        var needsBuild = !Files.exists(outputTar)
                || !Files.exists(outputHash)
                || hash != Integer.parseInt(Files.readString(outputHash));
        if (needsBuild) {
            // buildx writes an OCI archive straight to the tar path, and the build context "." is
            // the Dockerfile's own directory through the working directory set below.
            var command = CommandBuilder.of()
                    .add(
                            "docker",
                            "buildx",
                            "build",
                            "--output",
                            "type=oci,dest=\"" + outputTar + "\"",
                            ".");
            LocalShell.getShell()
                    .command(command)
                    .withWorkingDirectory(devDockerFile.getParent())
                    .execute();
            // The hash is written only after the build command, so a run that stops earlier leaves
            // the old or missing hash and forces a rebuild next time.
            Files.writeString(outputHash, "" + hash);
        }

        var size = Files.size(outputTar);
        try (var in = Files.newInputStream(outputTar)) {
            sc.view().writeStreamFile(dockerfilePath, in, size);
        }
    }

    public void create(ShellControl pc, String image) throws Exception {
        var arch = pc.view().getRecognizedArch();
        // "x86_64" maps to amd64; any other reported architecture maps to arm64.
        var pctArch = "x86_64".equals(arch) ? "amd64" : "arm64";
        String cores = "2";
        var description = "A containerized web-based desktop environment for MiraRia";
        String memory = "4096";
        String swap = "1024";
        String osType = "ubuntu";
        String disk = "20";
        var imagePath = "local:vztmpl/" + image;
        // null outside development and staging, so production containers get no MIRARIA_PACKAGE
        // variable.
        var tag = !AppProperties.get().isDevelopmentEnvironment() && !AppProperties.get().isStaging() ? null : "miraria-ptb";
        pc.command(CommandBuilder.of()
                        .add("pct", "create")
                        .add("" + getVmid())
                        .addQuoted(imagePath)
                        .add("--arch", pctArch)
                        .add("--description")
                        .addQuoted(description)
                        .add("--cores", cores)
                        .add("--memory", memory)
                        .add("--swap", swap)
                        .add("--ostype", osType)
                        .add("--timezone", getTimeZone())
                        .add("--features", "fuse=1,nesting=1")
                        .add("--storage", getStorage())
                        .add("--rootfs", getStorage() + ":" + disk)
                        .add("--hostname", getHostname()))
                .elevated(ProxmoxHelper.proxmoxElevation())
                .execute();
        // Reads whatever env the newly created container already has, drops entries with empty
        // values, and adds the configured variables in front.
        var env = new LinkedHashMap<>(getEnvironment(pc, getVmid()));
        env.entrySet().removeIf(stringStringEntry -> stringStringEntry.getValue().isEmpty());
        if (Boolean.TRUE.equals(apiServer)) {
            // Each putFirst moves its key to the front, so the final order is PGID, PUID,
            // MIRARIA_VPN_HOST, MIRARIA_VPN, MIRARIA_PACKAGE, MIRARIA_API_SERVER, then the
            // existing entries; a key that was already present takes the new value.
            env.putFirst("MIRARIA_API_SERVER", "true");
        }
        if (tag != null) {
            env.putFirst("MIRARIA_PACKAGE", tag);
        }
        if (vpnType != null) {
            env.putFirst("MIRARIA_VPN", vpnType);
        }
        if (vpnHostId != null) {
            env.putFirst("MIRARIA_VPN_HOST", vpnHostId);
        }
        if (uid != null) {
            env.putFirst("PUID", uid.toString());
        }
        if (gid != null) {
            env.putFirst("PGID", gid.toString());
        }
        // setEnvironment and setTunTapBinding each read the config file afresh, so the tun lines
        // appended afterwards are not lost.
        setEnvironment(pc, getVmid(), env);
        if (bindTunTap) {
            setTunTapBinding(pc, vmid);
        }
    }

    /**
     * Parses pct config output as colon-separated properties; the env value holds NUL-separated
     * KEY=VALUE pairs, so "A=1\0B=x=y" yields A→"1" and B→"x=y" because of the split limit of 2.
     */
    private static Map<String, String> getEnvironment(ShellControl sc, int vmid) throws Exception {
        var props = PropertiesFormatsParser.parse(sc.command(CommandBuilder.of()
                        .add("pct", "config", "" + vmid))
                .elevated(ProxmoxHelper.proxmoxElevation())
                .readStdoutOrThrow(), ":");
        var entry = props.get("env");
        if (entry == null) {
            // Returns an immutable empty map; create copies it into a LinkedHashMap before
            // changing it.
            return Map.of();
        }

        var split = entry.split("\0");
        var envMap = new LinkedHashMap<String, String>();
        for (var s : split) {
            var splitVar = s.split("=", 2);
            envMap.put(splitVar[0], splitVar[1]);
        }
        return envMap;
    }

    private static void setTunTapBinding(ShellControl sc, int vmid) throws Exception {
        var config = FilePath.of("/etc/pve/lxc/" + vmid + ".conf");
        var allConfig = sc.view().readTextFile(config);
        // strip removes trailing whitespace, so exactly one newline separates the old content from
        // the appended device rule and the bind mount of the host's /dev/net/tun.
        allConfig = allConfig.strip() + "\n"
                + "lxc.cgroup2.devices.allow: c 10:200 rwm\n"
                + "lxc.mount.entry: /dev/net/tun dev/net/tun none bind,create=file\n";
        sc.view().writeTextFile(config, allConfig);
    }

    private static void setEnvironment(ShellControl sc, int vmid, Map<String, String> map) throws Exception {
        var config = FilePath.of("/etc/pve/lxc/" + vmid + ".conf");
        var allConfig = sc.view().readTextFile(config);
        var ignored = "lxc.environment.runtime";
        // All existing lxc.environment.runtime lines are removed and one line is appended per map
        // entry in map order; {PUID=1000} becomes "lxc.environment.runtime: PUID=1000". Lines are
        // joined without a trailing newline.
        var filtered = allConfig.lines()
                .filter(s -> !s.startsWith(ignored))
                .toList();
        var extra =
                map.entrySet().stream().map(e -> ignored + ": " + e.getKey() + "=" + e.getValue()).toList();
        allConfig = Stream.concat(filtered.stream(), extra.stream()).collect(Collectors.joining("\n"));
        sc.view().writeTextFile(config, allConfig);
    }

    private static void start(ShellControl sc, int vmid) throws Exception {
        sc.command(CommandBuilder.of().add("pct", "start", vmid + "")).elevated(ProxmoxHelper.proxmoxElevation()).execute();
    }

    private static void addNetworkInterface(ShellControl sc, int vmid) throws Exception {
        // eth0 is attached to bridge vmbr0, takes IPv4 and IPv6 addresses by DHCP, and has the
        // Proxmox firewall enabled.
        var net0 = "name=eth0,bridge=vmbr0,ip=dhcp,firewall=1,host-managed=1,ip6=dhcp,type=veth";
        sc.command(CommandBuilder.of().add("pct", "set", vmid + "", "--net0", net0))
                .elevated(ProxmoxHelper.proxmoxElevation())
                .execute();
    }
}
