/*
 * Imports saved SSH sessions from a per-user Windows registry key as new SSH connection entries.
 * create decides whether a scan is offered: it returns null off Windows or when the key is
 * missing, and otherwise returns an opportunity tagged with the configured category. scan goes
 * through each session subkey and reads the host, port, protocol, user and public key file. It
 * skips sessions that are not SSH, that have no usable host, or that match an existing SSH store
 * by address and port, and it adds the rest to the local category. The two nested subclasses only
 * fix the registry path and category key for two clients.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.secret.OptionalEncryptedValue;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreAccessScope;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.core.FilePath;
import io.miraria.app.ext.HostAddress;
import io.miraria.core.OsType;
import io.miraria.app.util.WindowsRegistry;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.LocalIdentityStore;
import io.miraria.ext.base.identity.ssh.KeyFileStrategy;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class RegistrySshScanProvider extends ScanProvider {

    /**
     * Path under the current-user hive whose subkeys are the saved sessions; create and scan both
     * read it.
     */
    private final String registryKeyPath;
    private final String connectionCategory;

    public RegistrySshScanProvider(String registryKeyPath, String connectionCategory) {
        this.registryKeyPath = registryKeyPath;
        this.connectionCategory = connectionCategory;
    }

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl sc) throws Exception {
        // Registry access only makes sense on a Windows shell, and null here means no scan is
        // offered for this entry; scan itself does not repeat this check.
        if (sc.getOsType() != OsType.WINDOWS) {
            return null;
        }

        // -2147483647 is HKEY_CURRENT_USER
        var registry = WindowsRegistry.ofShell(sc);
        var exists = registry.keyExists(-2147483647, registryKeyPath);
        if (!exists) {
            return null;
        }

        return new ScanOpportunity(connectionCategory, false);
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl sc) throws Exception {
        // -2147483647 is HKEY_CURRENT_USER
        var registry = WindowsRegistry.ofShell(sc);
        var sessions = registry.listSubKeys(-2147483647, registryKeyPath);
        for (String session : sessions) {
            var keyPath = registryKeyPath + "\\" + session;
            // The last path segment is the session subkey name, which is stored URL-encoded and is
            // decoded for display, so "My%20Server" becomes "My Server".
            var encodedName = FilePath.of(keyPath).getFileName();
            var name = URLDecoder.decode(encodedName, StandardCharsets.UTF_8);

            // Empty registry strings are filtered out so that blank values are treated the same as
            // absent ones.
            var host = registry.readStringValueIfPresent(-2147483647, keyPath, "HostName")
                    .filter(s -> !s.isEmpty());
            var port = registry.readIntegerValueIfPresent(-2147483647, keyPath, "PortNumber");
            var protocol = registry.readStringValueIfPresent(-2147483647, keyPath, "Protocol")
                    .filter(s -> !s.isEmpty());
            var userName = registry.readStringValueIfPresent(-2147483647, keyPath, "UserName")
                    .filter(s -> !s.isEmpty());
            // Only the key file's base name is kept and ".pem" is appended, so the identity points
            // to a file by that name rather than to the configured path.
            var pubKey = registry.readStringValueIfPresent(-2147483647, keyPath, "PublicKeyFile")
                    .filter(s -> !s.isEmpty())
                    .map(s -> {
                        var fileName = FilePath.of(s).getBaseName();
                        return fileName + ".pem";
                    });

            // A missing Protocol value counts as SSH, and only an explicit value other than "ssh"
            // skips the session.
            if (protocol.isPresent() && !protocol.get().equals("ssh")) {
                continue;
            }

            // Sessions with no host, an empty host, or the literal host "host" are not imported.
            if (host.isEmpty() || host.get().equals("host")) {
                continue;
            }

            // This is a duplicate check across all stored entries: an SSH store matches when any
            // of its available addresses equals this host and its port equals this session's port,
            // which defaults to 22. Rescanning therefore does not re-add sessions that are already
            // present.
            var exists = DataStorage.get().getStoreEntries().stream().anyMatch(e -> {
                if (e.getStore() instanceof SshStore s) {
                    var addressMatches = s.getHostAddress().getAvailable().contains(host.get());
                    var portMatches = port.orElse(22) == s.getPort();
                    return addressMatches && portMatches;
                }

                return false;
            });
            if (exists) {
                continue;
            }

            // The key is expected as a .pem file named after the configured public key file
            var authStore = LocalIdentityStore.builder()
                    .username(userName.orElse(null))
                    .password(null)
                    .sshIdentity(pubKey.isPresent() ?
                            OptionalEncryptedValue.of(new KeyFileStrategy(ContextualFileReference.of(pubKey.get()), null, null), DataStoreAccessScope.encryption())
                            : null)
                    .build();
            // The new store references the scanned entry as its gateway and uses port 22 when the
            // session stores none.
            var newSshStore = SshStore.builder()
                    .gateway(entry.ref())
                    .host(HostAddress.of(host.orElse(null)))
                    .port(port.orElse(22))
                    .identity(IdentityValue.of(authStore))
                    .build();
            // The entry is named after the decoded session name and is placed in the local
            // category before it is added.
            var newEntry = DataStoreEntry.createNew(name, newSshStore);
            newEntry.setCategoryUuid(
                    DataStorage.get().local().getCategoryUuid());
            DataStorage.get().addStoreEntryIfNotPresent(newEntry);
        }
    }

    /**
     * Both subclasses only supply the registry path and the category key, and all the scanning
     * logic is inherited.
     */
    public static final class PuttySessionScanProvider extends RegistrySshScanProvider {
        public PuttySessionScanProvider() {
            super("SOFTWARE\\SimonTatham\\PuTTY\\Sessions", "puttyConnections");
        }
    }

    public static final class KittySessionScanProvider extends RegistrySshScanProvider {
        public KittySessionScanProvider() {
            super("Software\\9bis.com\\KiTTY\\Sessions", "kittyConnections");
        }
    }
}
