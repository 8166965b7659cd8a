/*
 * Supplies the SSH configuration options that load a PKCS#11 provider library and set
 * IdentitiesOnly to yes, choosing the library path by the operating system of the given shell.
 * Secrets are asked for through a prompt strategy.
 */
package io.miraria.ext.base.identity.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.ShellControl;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.secret.SecretPromptStrategy;
import io.miraria.core.KeyValue;
import io.miraria.core.OsType;

import java.util.List;

import lombok.Value;

@JsonTypeName("yubikeyPiv")
@Value
public class YubikeyPivStrategy implements SshIdentityStrategy {

    private static String getLibraryPath(ShellControl sc) {
        var os = sc.getOsType();
        if (os == OsType.WINDOWS) {
            return "C:\\Program Files\\Yubico\\Yubico PIV Tool\\bin\\libykcs11.dll";
        }
        if (os == OsType.MACOS) {
            return "/usr/local/lib/libykcs11.dylib";
        }
        // Any other OS, Linux included, gets a bare library file name with no directory.
        return "libykcs11.so";
    }

    @Override
    public List<KeyValue> configOptions(ShellControl sc) throws Exception {
        return List.of(new KeyValue("PKCS11Provider", getLibraryPath(sc)), new KeyValue("IdentitiesOnly", "yes"));
    }

    @Override
    public SecretRetrievalStrategy getAskpassStrategy() {
        return new SecretPromptStrategy();
    }
}
