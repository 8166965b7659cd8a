/*
 * Opens a .rdp file either as an edit of a matching saved RDP entry or as a creation dialog for a
 * new one. The file's full address gives host and port, and its username is used for matching and
 * for the new identity. If no entry matches, a saved host entry with that address or name is
 * linked where one exists, otherwise the host is typed in. It returns false only when the file has
 * no full address.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.hub.comp.StoreCreationDialog;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.store.HostAddressStore;
import io.miraria.core.FilePath;
import io.miraria.app.util.HostHelper;
import io.miraria.app.util.RdpConfig;
import io.miraria.ext.base.identity.IdentityValue;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;

public final class RdpFileImporter {

    public static boolean openRdpFile(Path path) throws Exception {
        var config = RdpConfig.parseFile(FilePath.of(path));
        var addr = config.get("full address");
        if (addr.isEmpty()) {
            return false;
        }

        // Splits at the first colon: "srv:3390" gives host "srv" and port 3390, and "srv" alone
        // gives port 3389. A non-numeric port throws NumberFormatException.
        var parts = addr.get().getValue().split(":", 2);
        var host = parts[0];
        var port = parts.length > 1 ? Integer.parseInt(parts[1]) : 3389;

        var username = config.get("username").map(typedValue -> typedValue.getValue()).orElse(null);
        // A usable RdpDirectStore matches only if its fixed username, port and host all agree with
        // the file.
        var existing = DataStorage.get().getStoreEntries().stream()
                .filter(entry -> {
                    var s = entry.getStore();
                    if (!entry.getValidity().isUsable() || !(s instanceof RdpDirectStore rr)) {
                        return false;
                    }

                    if (!Objects.equals(rr.getIdentity().unwrap().getUsername().getFixedUsername().orElse(null), username)) {
                        return false;
                    }

                    // A stored null port counts as 3389, so it matches a file with no port or with
                    // ":3389".
                    if ((rr.getPort() == null && port != 3389) || (rr.getPort() != null && port != rr.getPort())) {
                        return false;
                    }

                    // A linked host matches if any of its known addresses equals the file's host.
                    if (rr.getAssociatedHost() != null && !rr.getAssociatedHost().getStore()
                            .getHostAddress().getAvailable().contains(host)) {
                        return false;
                    }

                    if (rr.getHost() != null && !(rr.getHost().equals(host))) {
                        return false;
                    }

                    return true;
                })
                .max(Comparator.comparing(dataStoreEntry -> dataStoreEntry.getLastAccess()));
        if (existing.isPresent()) {
            StoreCreationDialog.showEdit(existing.get());
            return true;
        }

        // Localhost is never linked to a saved entry. Otherwise a host entry matches by its
        // current address or by its entry name.
        var hostRef = HostHelper.isLocalhost(host) ? Optional.<DataStoreEntry>empty() : DataStorage.get().getStoreEntries().stream()
                .filter(entry -> {
                    var s = entry.getStore();
                    if (entry.getValidity().isUsable() && s instanceof HostAddressStore h && (h.getHostAddress().get().equals(host) || entry.getName().equals(host))) {
                        return true;
                    }

                    return false;
                })
                .max(Comparator.comparing(dataStoreEntry -> dataStoreEntry.getLastAccess()));
        // Exactly one of the typed host and the linked host is set, depending on whether a host
        // entry was found.
        var launchStore = RdpDirectStore.builder()
                .host(hostRef.isEmpty() ? host : null)
                .associatedHost(hostRef.map(dataStoreEntry -> dataStoreEntry.<HostAddressStore>ref()).orElse(null))
                .port(port)
                .identity(IdentityValue.of(username))
                .build();

        // The new entry is named after the file without its extension, so "office.rdp" becomes
        // "office".
        StoreCreationDialog.showCreation(FilenameUtils.getBaseName(path.getFileName().toString()), launchStore,
                DataStoreCreationCategory.DESKTOP, entry -> {}, true);
        return true;
    }
}
