/*
 * Models the two places a webtop can be deployed: a Docker context and a Proxmox installation.
 * Each constant checks whether a selected store belongs to it and finds the shell host behind that
 * store. It can also reject a store before use, and it starts deployment by opening its own
 * configuration dialog. WebtopConfigComp uses matches to filter host choices, validate when a host
 * is picked, resolveHost for sessions and labels, and deploy once the form is complete.
 * DeploymentTypeCell uses iconName.
 */
package io.miraria.ext.proc.webtop;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.miraria.app.core.AppI18n;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.util.Translatable;
import io.miraria.ext.proc.docker.DockerContextStore;
import io.miraria.ext.proc.proxmox.ProxmoxHelper;
import io.miraria.ext.proc.proxmox.ProxmoxInstallStore;

import javafx.beans.value.ObservableValue;

import lombok.SneakyThrows;

public enum DeploymentType implements Translatable {
    @JsonProperty("docker") DOCKER {
        @Override
        public ObservableValue<String> toTranslatedString() {
            return AppI18n.observable("docker");
        }

        @Override
        public void validate(DataStoreEntryRef<?> newValue) {}

        @Override
        public boolean matches(DataStoreEntryRef<?> newValue) {
            return newValue.getStore() instanceof DockerContextStore;
        }

        @Override
        public DataStoreEntryRef<ShellStore> resolveHost(DataStoreEntryRef<?> newValue) {
            // The host is the one behind the context's command store, so commands and sessions run
            // on the machine that hosts Docker.
            return ((DockerContextStore) newValue.getStore().asNeeded())
                            .getCmd()
                            .getStore()
                    .getHost();
        }

        @Override
        public String iconName() {
            return "docker_icon.svg";
        }

        @Override
        public void deploy(DataStoreEntryRef<?> newValue, WebtopDeploymentConfig config) {
            var containerConfig = config.toDockerContainerConfig();
            var initConfig = config.toInitConfig();
            var host = resolveHost(newValue);
            // The two trailing nulls leave the dialog's remaining optional arguments unset.
            WebtopConfigDialog.show(host, newValue.asNeeded(), containerConfig, initConfig, null, null);
        }
    },
    @JsonProperty("proxmox") PROXMOX {
        @Override
        public void validate(DataStoreEntryRef<?> newValue) {
            var install = (ProxmoxInstallStore) newValue.getStore().asNeeded();
            var pveVersion = install.getState().getPveVersion();
            // If the version is unknown, the check is skipped rather than failed, so the store is
            // accepted.
            if (pveVersion == null) {
                return;
            }

            // Tries majors 1 to 8 with a trailing dot: "pve-manager v8.2.4" matches at i=8 and is
            // rejected, while "pve-manager v9.0" and "pve-manager v10.1" match no prefix and pass.
            for (int i = 1; i <= 8; i++) {
                if (pveVersion.startsWith("pve-manager v" + i + ".")) {
                    throw ErrorEventFactory.expected(
                            new IllegalStateException("Proxmox PVE only supports OCI containers from v9 onwards. Your current PVE version is too old"));
                }
            }
        }

        @Override
        public ObservableValue<String> toTranslatedString() {
            return AppI18n.observable("proxmox");
        }

        @Override
        public boolean matches(DataStoreEntryRef<?> newValue) {
            return newValue.getStore() instanceof ProxmoxInstallStore;
        }

        @Override
        public DataStoreEntryRef<ShellStore> resolveHost(DataStoreEntryRef<?> newValue) {
            return ((ProxmoxInstallStore) newValue.getStore().asNeeded()).getHost();
        }

        @Override
        public String iconName() {
            return "proxmox_icon.svg";
        }

        // SneakyThrows lets checked exceptions from opening the session or listing storages escape
        // without being declared, so they reach the caller's async error handling.
        @Override
        @SneakyThrows
        public void deploy(DataStoreEntryRef<?> newValue, WebtopDeploymentConfig config) {
            var host = resolveHost(newValue);
            var sc = host.getStore().getOrStartSession();
            // The host's storage list is read over a live session because both the container
            // config and the dialog are built from it.
            var st = ProxmoxHelper.listStorages(sc);
            var containerConfig = config.toProxmoxContainerConfig(st);
            var initConfig = config.toInitConfig();
            ProxmoxDeployer.showDialog(host, newValue.asNeeded(), containerConfig, initConfig, null, null, st, null);
        }
    };

    /**
     * Throws to reject a selected store; WebtopConfigComp reports the error and clears the host
     * selection.
     */
    public abstract void validate(DataStoreEntryRef<?> newValue);

    public abstract boolean matches(DataStoreEntryRef<?> newValue);

    public abstract DataStoreEntryRef<ShellStore> resolveHost(DataStoreEntryRef<?> newValue);

    public abstract String iconName();

    public abstract void deploy(DataStoreEntryRef<?> newValue, WebtopDeploymentConfig config);
}
