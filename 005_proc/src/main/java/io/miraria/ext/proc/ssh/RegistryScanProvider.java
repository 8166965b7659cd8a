/*
 * Imports saved SSH sessions from a Windows registry key under the current user into storage as
 * new SSH connection entries. create offers a scan only on Windows shells where the configured key
 * exists. scan then reads each subkey's host, port, protocol, user and key file values. It skips
 * sessions that are not SSH, that have no usable host, or whose host and port already exist, and
 * adds one SshStore per remaining session, proxied through the scanned shell. The two nested
 * subclasses only fix the registry path and category name.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.EncryptedValue;
import io.miraria.app.util.WindowsRegistry;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.LocalIdentityStore;
import io.miraria.ext.base.identity.ssh.KeyFileStrategy;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class RegistryScanProvider extends ScanProvider {

    private final String registryPath;
    private final String categoryName;

    public RegistryScanProvider(String registryPath, String categoryName) {
        this.registryPath = registryPath;
        this.categoryName = categoryName;
    }

    @Override
    public ScanOpportunity create(DataStoreEntry shell, ShellControl shellControl) throws Exception {
        // Non-Windows shells have no registry, so null is returned to offer no scan at all.
        if (shellControl.getOsType() != OsType.WINDOWS) {
            return null;
        }

        var reg = WindowsRegistry.ofShell(shellControl);
        var found = reg.keyExists(WindowsRegistry.HKEY_CURRENT_USER, registryPath);
        if (!found) {
            return null;
        }

        return new ScanOpportunity(categoryName, false);
    }

    @Override
    public void scan(DataStoreEntry shell, ShellControl shellControl) throws Exception {
        var reg = WindowsRegistry.ofShell(shellControl);
        var children = reg.listSubKeys(WindowsRegistry.HKEY_CURRENT_USER, registryPath);
        for (var child : children) {
            var key = registryPath + "\\" + child;
            // Subkey names are URL-encoded, so the last segment of the key path is decoded for the
            // display name; for example "My%20Server" becomes "My Server".
            var name = URLDecoder.decode(FilePath.of(key).getFileName(), StandardCharsets.UTF_8);
            // Empty strings are filtered out here and below, so an empty value is treated the same
            // as a missing one.
            var host = reg.readStringValueIfPresent(WindowsRegistry.HKEY_CURRENT_USER, key, "HostName").filter(s -> !s.isEmpty());
            var port = reg.readIntegerValueIfPresent(WindowsRegistry.HKEY_CURRENT_USER, key, "PortNumber");
            var protocol = reg.readStringValueIfPresent(WindowsRegistry.HKEY_CURRENT_USER, key, "Protocol").filter(s -> !s.isEmpty());
            var user = reg.readStringValueIfPresent(WindowsRegistry.HKEY_CURRENT_USER, key, "UserName").filter(s -> !s.isEmpty());
            // The key file is expected next to the configured one with a .pem extension
            var keyFile = reg.readStringValueIfPresent(WindowsRegistry.HKEY_CURRENT_USER, key, "PublicKeyFile").filter(s -> !s.isEmpty()).map(s -> {
                // Only ".pem" is appended to the base name of the configured path; for example, a
                // base name of id yields "id.pem".
                var ppk = FilePath.of(s).getBaseName();
                return ppk + ".pem";
            });
            // A missing Protocol value counts as SSH; only an explicit value other than "ssh"
            // skips the session.
            if (protocol.isPresent() && !protocol.get().equals("ssh")) {
                continue;
            }

            // Sessions with no host, or with the literal placeholder "host", are not imported.
            if (host.isEmpty() || host.get().equals("host")) {
                continue;
            }

            // An existing SshStore counts as a duplicate when its available host addresses contain
            // this host and its port equals the session port, which defaults to 22 when PortNumber
            // is absent.
            var alreadyExists = DataStorage.get().getStoreEntries().stream()
                    .anyMatch(dataStoreEntry -> {
                        var store = dataStoreEntry.getStore();
                        return store instanceof SshStore ss && ss.getHostAddress().getAvailable().contains(host.get()) && port.orElse(22) == ss.getPort();
                    });
            if (alreadyExists) {
                continue;
            }

            // Username is null when unset and password is always null; a key file identity is
            // attached only when a key file value was read.
            var identity = LocalIdentityStore.builder()
                    .username(user.orElse(null))
                    .password(null)
                    .sshIdentity(keyFile.isPresent() ? EncryptedValue.of(new KeyFileStrategy(ContextualFileReference.of(keyFile.get()), null)) : null)
                    .build();

            // The scanned shell becomes the proxy, so the new connection is opened through the
            // system whose registry was read.
            var sshStore = SshStore.builder()
                    .proxy(shell.ref())
                    .host(HostAddress.of(host.orElse(null)))
                    .port(port.orElse(22))
                    .identity(IdentityValue.of(identity))
                    .build();
            var c = DataStoreEntry.createNew(name, sshStore);
            c.setCategoryUuid(DataStorage.get().local().getCategoryUuid());
            // Adding goes through an if-not-present call as a second guard after the host and port
            // check above.
            DataStorage.get().addStoreEntryIfNotPresent(c);
        }
    }

    public static final class PuttyScanProvider extends RegistryScanProvider {

        public PuttyScanProvider() {
            super("SOFTWARE\\SimonTatham\\PuTTY\\Sessions", "puttyConnections");
        }
    }

    public static final class KittyScanProvider extends RegistryScanProvider {

        public KittyScanProvider() {
            super("Software\\9bis.com\\KiTTY\\Sessions", "kittyConnections");
        }
    }
}
