/*
 * Imports saved SSH sessions from a Windows registry key under HKEY_CURRENT_USER as SSH connection
 * entries. create offers the scan only when the shell runs Windows and the configured key exists.
 * scan then reads the host, port, protocol, user and public key values of each session subkey. It
 * drops sessions that are not SSH, have no host, or match an existing SSH store, and adds the rest
 * under the local category. The two nested subclasses only fix the registry path and the category
 * name used for the offer.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.secret.EncryptedValue;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.WindowsRegistry;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.LocalIdentityStore;
import io.miraria.ext.base.identity.ssh.KeyFileStrategy;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class RegistrySessionScan extends ScanProvider {

    /**
     * Key path relative to HKEY_CURRENT_USER; each direct subkey of it is read as one saved
     * session.
     */
    private final String registryPath;
    private final String categoryName;

    public RegistrySessionScan(String registryPath, String categoryName) {
        this.registryPath = registryPath;
        this.categoryName = categoryName;
    }

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl sc) throws Exception {
        // Registry access needs a Windows shell, so any other OS yields no opportunity (null).
        if (sc.getOsType() != OsType.WINDOWS) {
            return null;
        }

        var r = WindowsRegistry.ofShell(sc);
        var jump = r.keyExists(WindowsRegistry.HKEY_CURRENT_USER, registryPath);
        if (!jump) {
            return null;
        }

        return new ScanOpportunity(categoryName, false);
    }

    @Override
    public void scan(DataStoreEntry input, ShellControl sc) throws Exception {
        var r = WindowsRegistry.ofShell(sc);
        var sessions = r.listSubKeys(WindowsRegistry.HKEY_CURRENT_USER, registryPath);
        for (var ses : sessions) {
            var fullPath = registryPath + "\\" + ses;
            // The last path segment is the raw subkey name, URL-decoded for display, e.g.
            // "My%20Server" becomes "My Server".
            var name = URLDecoder.decode(FilePath.of(fullPath).getFileName(), StandardCharsets.UTF_8);

            // Empty registry strings are filtered out so they behave like absent values and the
            // later checks only need isPresent.
            var hostOpt = r.readStringValueIfPresent(WindowsRegistry.HKEY_CURRENT_USER, fullPath, "HostName")
                    .filter(s -> !s.isEmpty());
            var port = r.readIntegerValueIfPresent(WindowsRegistry.HKEY_CURRENT_USER, fullPath, "PortNumber");
            var protocol = r.readStringValueIfPresent(WindowsRegistry.HKEY_CURRENT_USER, fullPath, "Protocol")
                    .filter(s -> !s.isEmpty());
            var user = r.readStringValueIfPresent(WindowsRegistry.HKEY_CURRENT_USER, fullPath, "UserName")
                    .filter(s -> !s.isEmpty());
            // Only the base name of the configured key file is kept and ".pem" is appended, so a
            // key whose base name is "work" becomes the relative reference "work.pem" without its
            // original folder.
            var key = r.readStringValueIfPresent(WindowsRegistry.HKEY_CURRENT_USER, fullPath, "PublicKeyFile")
                    .filter(s -> !s.isEmpty())
                    .map(value -> {
                        var path = FilePath.of(value);
                        // Use the .pem file next to the configured public key file
                        return path.getBaseName() + ".pem";
                    });

            // A session without a Protocol value is accepted as SSH; only an explicit other
            // protocol skips it.
            if (protocol.isPresent() && !protocol.get().equals("ssh")) {
                continue;
            }

            // Sessions with no host are skipped, as are sessions whose host is literally "host".
            if (hostOpt.isEmpty() || hostOpt.get().equals("host")) {
                continue;
            }

            // Skips a session when any existing SshStore lists this host among its available
            // addresses on the same port, with a missing PortNumber counted as 22; e.g. host "srv"
            // with no port matches a store for "srv" on port 22.
            var skip = DataStorage.get().getStoreEntries().stream().anyMatch(e -> {
                if (!(e.getStore() instanceof SshStore sshStore)) {
                    return false;
                }

                return sshStore.getHostAddress().getAvailable().contains(hostOpt.get())
                        && port.orElse(22) == sshStore.getPort();
            });
            if (skip) {
                continue;
            }

            // The identity never carries a password; the username is null when absent and the key
            // strategy is set only when a key value was read.
            var identity = LocalIdentityStore.builder()
                    .username(user.orElse(null))
                    .password(null)
                    .sshIdentity(key.isPresent()
                            ? EncryptedValue.of(
                                    new KeyFileStrategy(ContextualFileReference.of(key.get()), null))
                            : null)
                    .build();

            // The scanned entry becomes the new store's proxy, and the port defaults to 22 as in
            // the duplicate check.
            var e = DataStoreEntry.createNew(
                    name,
                    SshStore.builder()
                            .proxy(input.ref())
                            .host(HostAddress.of(hostOpt.orElse(null)))
                            .port(port.orElse(22))
                            .identity(IdentityValue.of(identity))
                            .build());
            // Entries are placed in the local category before being added, and an entry already
            // present is not added twice.
            e.setCategoryUuid(DataStorage.get().local().getCategoryUuid());
            DataStorage.get().addStoreEntryIfNotPresent(e);
        }
    }

    public static final class PuttyScan extends RegistrySessionScan {

        public PuttyScan() {
            super("SOFTWARE\\SimonTatham\\PuTTY\\Sessions", "puttyConnections");
        }
    }

    public static final class KittyScan extends RegistrySessionScan {

        public KittyScan() {
            super("Software\\9bis.com\\KiTTY\\Sessions", "kittyConnections");
        }
    }
}
