/*
 * Offers and runs a scan that adds a Docker command store under a host entry and loads its
 * children. create declines container stores and hosts whose docker program path mentions podman.
 * scan adds the store if absent, refreshes it, and removes it again when the CLI rejects --format.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

import lombok.SneakyThrows;

public class DockerScanProvider extends ScanProvider {

    @Override
    public ScanProvider.ScanOpportunity create(DataStoreEntry input, ShellControl sc) throws Exception {
        if (input.getStore() instanceof DockerContainerStore) {
            return null;
        }

        // Matched in lower case, so a docker binary that resolves to a Podman path in any letter
        // case is declined.
        var docker = sc.view().findProgram("docker");
        if (docker.isPresent()) {
            var isPodman = docker.get().toString().toLowerCase().contains("podman");
            if (isPodman) {
                return null;
            }
        }

        var existing = new DockerCommandView(sc).isDockerAvailable();
        // The second argument is the negation of Docker being available on this shell.
        return new ScanProvider.ScanOpportunity("dockerContainers", !existing);
    }

    @Override
    @SneakyThrows
    public void scan(DataStoreEntry entry, ShellControl sc) {
        var store = DockerCmdStore.builder().host(entry.ref()).build();
        // Reuses an existing entry with this name and store under the host rather than adding a
        // duplicate.
        var docker = DataStorage.get().addStoreIfNotPresent(entry, "Docker containers", store);

        try {
            DataStorage.get().refreshChildrenOrThrow(docker);
        } catch (ProcessOutputException ex) {
            // The docker CLI does not support the --format flag
            if (ex.getOutput().contains("unknown flag: --format")) {
                // The new entry is removed again, since an entry whose children cannot be listed
                // would stay empty.
                DataStorage.get().deleteStoreEntry(docker);
            } else {
                throw ex;
            }
        }
    }
}
