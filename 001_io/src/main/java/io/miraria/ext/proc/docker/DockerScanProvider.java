/*
 * Decides whether a host shell can be scanned for Docker containers and, on scan, adds a Docker
 * command store under the host entry and refreshes its children. create skips entries that are
 * themselves containers and hosts whose docker program path contains "podman". scan deletes the
 * added entry again when the refresh fails with an unknown --format flag, and rethrows any other
 * output error.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

import lombok.SneakyThrows;

public final class DockerScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl control) throws Exception {
        // Container entries get no scan opportunity, so scanning does not descend into containers.
        if (entry.getStore() instanceof DockerContainerStore) {
            return null;
        }

        // The match is case-insensitive on the resolved path, so a path containing "Podman" also
        // counts; when no docker program is found, the result is false.
        var isPodmanAlias = control.view().findProgram("docker")
                .map(filePath -> filePath.toString().toLowerCase().contains("podman"))
                .orElse(false);
        if (isPodmanAlias) {
            return null;
        }

        var check = new DockerCheck(control);
        // The second argument is the negation of DockerCheck.isAvailable(), so it is true when the
        // check reports docker as unavailable.
        return new ScanOpportunity("dockerContainers", !check.isAvailable());
    }

    @Override
    @SneakyThrows
    public void scan(DataStoreEntry entry, ShellControl control) {
        var e = DataStorage.get()
                .addStoreIfNotPresent(
                        entry,
                        "Docker containers",
                        DockerCommandStore.builder().host(entry.ref()).build());
        try {
            DataStorage.get().refreshChildrenOrThrow(e);
        } catch (ProcessOutputException exception) {
            // Only output containing this exact text leads to deleting the entry; every other
            // process output failure propagates.
            if (exception.getOutput().contains("unknown flag: --format")) {
                DataStorage.get().deleteStoreEntry(e);
            } else {
                throw exception;
            }
        }
    }
}
