/*
 * Offers and runs discovery of Docker containers under a shell entry. create decides whether the
 * scan is offered, and scan adds a container store hosted by the entry and refreshes its children,
 * removing that store again when the docker CLI rejects the --format flag.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.CommandSupport;

import lombok.SneakyThrows;

public final class DockerScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl sc) throws Exception {
        // The located docker program is only checked for podman; if no docker program is found, an
        // opportunity is still returned.
        var program = CommandSupport.findProgram(sc, "docker");
        // Dont support podman with this provider
        if (program.isPresent() && program.get().toString().toLowerCase().contains("podman")) {
            return null;
        }

        // The flag passed is the negation of DockerCheck's availability result, so it is true when
        // docker is not available.
        return new ScanOpportunity("proc.dockerContainers", !new DockerCheck(sc).isAvailable());
    }

    @SneakyThrows
    @Override
    public void scan(DataStoreEntry entry, ShellControl sc) {
        // The container store names this entry as its host and is registered as its child before
        // its children are refreshed.
        var e = DataStorage.get()
                .addStoreIfNotPresent(
                        entry, "Docker containers", DockerStore.builder().host(entry.ref()).build());
        try {
            DataStorage.get().refreshChildrenOrThrow(e);
        } catch (ProcessOutputException ex) {
            // Swallow --format not supported error
            if (ex.getOutput().contains("unknown flag: --format")) {
                // Deleting the just-added entry leaves no broken container store behind when the
                // CLI lacks --format; any other output error is rethrown.
                DataStorage.get().deleteStoreEntry(e);
            } else {
                throw ex;
            }
        }
    }
}
