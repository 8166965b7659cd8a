/*
 * Recognizes Webtop containers among Proxmox and Docker entries, and maps Webtop ports to service
 * protocols.
 */
package io.miraria.ext.proc.webtop;

import io.miraria.app.beacon.AppBeaconServer;
import io.miraria.app.core.AppProperties;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.ext.base.service.ServiceProtocolType;
import io.miraria.ext.proc.docker.DockerStore;
import io.miraria.ext.proc.proxmox.ProxmoxContainerStore;

public final class WebtopHelper {

    /**
     * Maps 3001 to HTTPS, 3000 to HTTP and the beacon server's default port to an undefined
     * protocol. Any other port gives null, which callers must handle.
     */
    public static ServiceProtocolType protocolForPort(int port) {
        if (port == 3001) {
            return ServiceProtocolType.Https.builder().build();
        }

        if (port == 3000) {
            return ServiceProtocolType.Http.builder().build();
        }

        if (port == AppBeaconServer.DEFAULT_PORT) {
            return ServiceProtocolType.Undefined.builder().build();
        }

        return null;
    }

    public static boolean isProxmoxWebtop(DataStoreEntryRef<ProxmoxContainerStore> ref) {
        if (ref.get().getName().equals("miraria-webtop")) {
            return true;
        }

        return false;
    }

    /**
     * A container named miraria-webtop counts only when a local Webtop Dockerfile is configured.
     * Otherwise the image name must contain miraria-webtop; a null image name never matches.
     */
    public static boolean isDockerWebtop(DataStoreEntryRef<DockerStore> ref) {
        var image = ref.getStore().getImageName();

        if (AppProperties.get().getLocalWebtopDockerfile() != null
                && ref.get().getName().equals("miraria-webtop")) {
            return true;
        }

        if (image != null && image.contains("miraria-webtop")) {
            return true;
        }

        return false;
    }
}
