/*
 * Decides whether a host connection should offer a Docker container scan, and runs that scan.
 * create returns null, meaning no scan is offered, in three cases: for Docker container entries,
 * when the docker program path contains "podman", and in the WEBTOP distribution when the local
 * /var/run/docker.sock socket is missing. Otherwise it returns an opportunity whose second
 * argument is true when DockerCommandView reports Docker as unsupported. scan adds a
 * DockerCmdStore under the host and refreshes its children.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.update.AppDistributionType;

import lombok.SneakyThrows;

public final class DockerScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl sc) throws Exception {
        if (entry.getStore() instanceof DockerStore) {
            // A Docker container entry itself never gets a Docker scan.
            return null;
        }

        var view = sc.view();
        var docker = view.findProgram("docker");
        // The program path is compared in lower case, so a docker command that is really Podman is
        // skipped.
        if (docker.isPresent() && docker.get().toString().toLowerCase().contains("podman")) {
            return null;
        }

        if (AppDistributionType.get() == AppDistributionType.WEBTOP) {
            // test -S runs in the local shell, not through sc, and checks that the Docker socket
            // exists.
            var exists = LocalShell.getShell()
                    .command(CommandBuilder.of().add("test", "-S", "/var/run/docker.sock"))
                    .executeAndCheck();
            if (!exists) {
                return null;
            }
        }

        var supported = new DockerCommandView(sc).isSupported();
        return new ScanOpportunity("dockerContainers", !supported);
    }

    @Override
    @SneakyThrows
    public void scan(DataStoreEntry entry, ShellControl sc) {
        var store = DockerCmdStore.builder().host(entry.ref()).build();
        // The command store is added under the host entry with the name "Docker containers" only
        // if it is not already there.
        var selfEntry = DataStorage.get().addStoreIfNotPresent(entry, "Docker containers", store);
        try {
            DataStorage.get().refreshChildrenOrThrow(selfEntry);
        } catch (ProcessOutputException e) {
            // If refreshing fails with "unknown flag: --format", the newly added entry is deleted
            // and the scan ends without an error. Any other process failure is rethrown through
            // SneakyThrows.
            if (e.getOutput().contains("unknown flag: --format")) {
                DataStorage.get().deleteStoreEntry(selfEntry);
                return;
            }

            throw e;
        }
    }
}
