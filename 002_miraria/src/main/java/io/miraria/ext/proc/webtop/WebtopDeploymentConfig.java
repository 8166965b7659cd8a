/*
 * Holds the settings for deploying a webtop and turns them into an init config and a Docker or
 * Proxmox container config. The conversions dereference type, locale, accessScope and
 * enableApiServer without null checks, so checkComplete should pass before they are called. Both
 * container conversions treat a non-null vpnType as the VPN being enabled, both for the port list
 * they request from accessScope and for the TUN/TAP related flags. The Proxmox conversion also
 * uses a session on the resolved host to fetch the next vmid.
 */
package io.miraria.ext.proc.webtop;

import io.miraria.app.core.AppProperties;
import io.miraria.app.prefs.SupportedLocale;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.LocalStore;
import io.miraria.app.util.Checkable;
import io.miraria.core.FilePath;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.util.Validators;
import io.miraria.ext.proc.proxmox.ProxmoxHelper;

import java.util.List;
import java.util.TimeZone;

import lombok.Builder;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@Builder(toBuilder = true)
@Value
public class WebtopDeploymentConfig implements Checkable {

    DeploymentType type;
    DataStoreEntryRef<?> hostEnvironment;
    String name;
    WebtopAccessScope accessScope;
    WebtopVpnType vpnType;
    String vpnHostId;
    FilePath volumeMountPath;
    SupportedLocale locale;
    /**
     * This field is boxed, and getPorts takes a primitive boolean, so a null here would throw on
     * unboxing during conversion. checkComplete rejects null.
     */
    Boolean enableApiServer;
    Integer uid;
    Integer gid;

    @Override
    @SneakyThrows
    public void checkComplete() {
        Validators.nonNull(type);
        Validators.nonNull(hostEnvironment);

        // This runs only after the null check above, so the referenced host entry is validated
        // without a NullPointerException.
        hostEnvironment.checkComplete();

        Validators.nonNull(name);
        Validators.nonNull(locale);
        Validators.nonNull(enableApiServer);
        Validators.nonNull(accessScope);

        // A MobileApp scope never passes validation, even when every other field is set.
        if (accessScope instanceof WebtopAccessScope.MobileApp) {
            throw new ValidationException("Webtop mobile app is still in the works, choose another access scope for now");
        }
    }

    public WebtopInitConfig toInitConfig() {
        return WebtopInitConfig.builder()
                .preinstallApps(List.of())
                .showMobileConnect(accessScope.openMobileConnectDialog())
                .build();
    }

    public WebtopContainerConfig toDockerContainerConfig() {
        var host = type.resolveHost(hostEnvironment);
        FilePath localDockerfile = null;
        // The local Dockerfile is set only when the resolved host's store is a LocalStore. Any
        // other host leaves it null.
        if (host.getStore() instanceof LocalStore) {
            localDockerfile = AppProperties.get().getLocalWebtopDockerfile();
        }

        return WebtopContainerConfig.builder()
                .localWebtopDockerfile(localDockerfile)
                .hostname(name)
                .netAdmin(vpnType != null && vpnType.requiresTunTapDevices())
                .privileged(vpnType != null && vpnType.requiresTunTapDevices())
                .volumeMountPath(volumeMountPath)
                .locale(locale.getWithCountryTag() + ".UTF-8")
                .timeZone(TimeZone.getDefault().getID())
                .apiServer(enableApiServer)
                .ports(accessScope.getPorts(enableApiServer, vpnType != null))
                .uid(uid)
                .gid(gid)
                .vpnType(vpnType != null ? vpnType.getVpnId() : null)
                .vpnHostId(vpnHostId)
                .build();
    }

    public WebtopProxmoxContainerConfig toProxmoxContainerConfig(List<ProxmoxHelper.StorageEntry> storageEntries) throws Exception {
        // Prefer local-lvm, otherwise fall back to the first lvmthin storage
        String storage = storageEntries.stream().anyMatch(s -> s.getName().equals("local-lvm")) ?
                "local-lvm"
                : storageEntries.stream()
                .filter(s -> s.getType().equals("lvmthin"))
                .findFirst()
                .map(s -> s.getName())
                .orElse(null);

        var host = type.resolveHost(hostEnvironment);

        // Any failure while starting the session or fetching the vmid propagates out of this
        // method through its throws clause.
        var proc = host.getStore().getOrStartSession();
        var vmid = ProxmoxHelper.getNextVmid(proc);

        return WebtopProxmoxContainerConfig.builder()
                .vmid(vmid)
                .hostname(name)
                .volumeMountPath(volumeMountPath)
                .locale(locale.getWithCountryTag() + ".UTF-8")
                .timeZone(TimeZone.getDefault().getID())
                .apiServer(enableApiServer)
                .ports(accessScope.getPorts(enableApiServer, vpnType != null))
                .uid(uid)
                .gid(gid)
                .vpnType(vpnType != null ? vpnType.getVpnId() : null)
                .vpnHostId(vpnHostId)
                .bindTunTap(vpnType != null && vpnType.requiresTunTapDevices())
                .storage(storage)
                .build();
    }
}
