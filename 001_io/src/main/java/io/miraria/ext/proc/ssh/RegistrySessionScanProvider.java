/*
 * Finds saved SSH sessions under a per-user Windows registry key and adds each new one as an SSH
 * connection entry. create offers a scan under the category name only when the shell is Windows
 * and the key exists. scan then reads each session subkey's host, port, protocol, user and key
 * file values. It skips sessions that are not ssh, have no usable host, or whose host and port
 * already match a stored SSH entry, and it adds the rest with the scanned entry as their proxy.
 * Two nested subclasses fix the key and category name for two different session tools.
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

public class RegistrySessionScanProvider extends ScanProvider {

    /**
     * Path under HKEY_CURRENT_USER; each direct subkey is one saved session.
     */
    private final String registryKey;
    private final String categoryName;

    public RegistrySessionScanProvider(String registryKey, String categoryName) {
        this.registryKey = registryKey;
        this.categoryName = categoryName;
    }

    @Override
    public ScanOpportunity create(DataStoreEntry input, ShellControl shellControl) throws Exception {
        // Returning null means no scan is offered, because the registry is only available on
        // Windows shells.
        if (shellControl.getOsType() != OsType.WINDOWS) {
            return null;
        }

        var reg = WindowsRegistry.ofShell(shellControl);
        var exists = reg.keyExists(WindowsRegistry.HKEY_CURRENT_USER, registryKey);
        if (!exists) {
            return null;
        }

        return new ScanOpportunity(categoryName, false);
    }

    @Override
    public void scan(DataStoreEntry input, ShellControl shellControl) throws Exception {
        var reg = WindowsRegistry.ofShell(shellControl);
        var subKeys = reg.listSubKeys(WindowsRegistry.HKEY_CURRENT_USER, registryKey);
        for (var subKey : subKeys) {
            // The entry name is the last path segment, URL-decoded, so a subkey "My%20Server"
            // becomes "My Server".
            var fullPath = registryKey + "\\" + subKey;
            var sessionName = URLDecoder.decode(FilePath.of(fullPath).getFileName(), StandardCharsets.UTF_8);
            var hostName = reg.readStringValueIfPresent(
                    WindowsRegistry.HKEY_CURRENT_USER, fullPath, "HostName").filter(s -> !s.isEmpty());
            var port = reg.readIntegerValueIfPresent(
                            WindowsRegistry.HKEY_CURRENT_USER, fullPath, "PortNumber");
            var protocol = reg.readStringValueIfPresent(
                    WindowsRegistry.HKEY_CURRENT_USER, fullPath, "Protocol").filter(s -> !s.isEmpty());
            var userName = reg.readStringValueIfPresent(
                            WindowsRegistry.HKEY_CURRENT_USER, fullPath, "UserName")
                    .filter(s -> !s.isEmpty());
            // Only the base name of the configured key file is kept and ".pem" is appended, so
            // "C:\keys\prod.ppk" becomes the relative reference "prod.pem".
            var keyFile = reg.readStringValueIfPresent(
                            WindowsRegistry.HKEY_CURRENT_USER, fullPath, "PublicKeyFile")
                    .filter(s -> !s.isEmpty())
                    .map(s -> FilePath.of(s).getBaseName() + ".pem");

            // A session with no Protocol value is treated as ssh; only an explicit other protocol
            // is skipped.
            if (protocol.isPresent() && !protocol.get().equals("ssh")) {
                continue;
            }

            // A session with no host cannot be connected, and a host of the literal "host" is
            // skipped as well.
            if (hostName.isEmpty() || hostName.get().equals("host")) {
                continue;
            }

            // A session counts as a duplicate when any SSH store lists its host among its
            // available addresses on the same port, with 22 assumed when PortNumber is absent.
            var existing = DataStorage.get().getStoreEntries().stream()
                    .anyMatch(entry -> {
                        if (entry.getStore() instanceof SshStore s
                                && s.getHostAddress().getAvailable().contains(hostName.get())) {
                            if (port.orElse(22) == s.getPort()) return true;
                        }
                        return false;
                    });
            if (existing) {
                continue;
            }

            // The user name may be null, no password is set, and the key file is wrapped only when
            // one was configured.
            var init = LocalIdentityStore.builder()
                    .username(userName.orElse(null))
                    .password(null)
                    .sshIdentity(keyFile.isPresent() ? EncryptedValue.of(new KeyFileStrategy(ContextualFileReference.of(keyFile.get()), null, null)) : null)
                    .build();

            var entry = DataStoreEntry.createNew(
                    sessionName,
                    SshStore.builder()
                            .proxy(input.ref())
                            .host(HostAddress.of(hostName.orElse(null)))
                            .port(port.orElse(22))
                            .identity(IdentityValue.of(init))
                            .build());
            // New entries always go into the local storage category, whatever the input entry's
            // category is.
            entry.setCategoryUuid(DataStorage.get().local().getCategoryUuid());
            DataStorage.get().addStoreEntryIfNotPresent(entry);
        }
    }

    /**
     * Binds the scanner to one tool's session key and category name; the nested subclass below
     * does the same for the other tool.
     */
    public static final class PuttyScanProvider extends RegistrySessionScanProvider {

        public PuttyScanProvider() {
            super("SOFTWARE\\SimonTatham\\PuTTY\\Sessions", "puttyConnections");
        }
    }

    public static final class KittyScanProvider extends RegistrySessionScanProvider {

        public KittyScanProvider() {
            super("Software\\9bis.com\\KiTTY\\Sessions", "kittyConnections");
        }
    }
}
