/*
 * Checks the licence gate in background mode with no paid licence. OS names are tested against the
 * systems that need a licence, and key entry is expected to fail and leave the licence empty. Each
 * test starts the mode itself, so neither relies on the other running first.
 */
package io.miraria.ext.uacc;

import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicenseRequiredException;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseCheckTest {

    @Test
    void paidSystemsAreRefusedWithoutLicence() {
        AppOperationMode.startup(AppOperationMode.BACKGROUND);
        var provider = LicenseProvider.get();
        assertFalse(provider.hasPaidLicense());
        // A Debian name passes without a licence, while Red Hat Enterprise Linux and Amazon Linux
        // names throw.
        assertDoesNotThrow(() -> provider.checkOsNameOrThrow("Debian GNU/Linux 12 (bookworm)"));

        var ex = assertThrows(LicenseRequiredException.class,
                () -> provider.checkOsNameOrThrow("Red Hat Enterprise Linux 9.4 (Plow)"));
        // The message starts with the system's family name, without the version or code name given
        // in the input.
        assertTrue(ex.getMessage().startsWith("Red Hat Enterprise Linux systems are only supported in"), ex.getMessage());
        assertThrows(LicenseRequiredException.class, () -> provider.checkOsNameOrThrow("Amazon Linux 2023"));
    }

    @Test
    void keyEntryEndsInTheServersRefusalAndKeepsTheCommunityEdition() {
        AppOperationMode.startup(AppOperationMode.BACKGROUND);
        // A string that is not shaped like a key is refused.
        assertFalse(LicenseManager.applyLicenseKey("not a key"));
        // A well-formed key is asked of the licence server, which can't be reached here
        assertFalse(LicenseManager.applyLicenseKey(UUID.randomUUID().toString()));
        assertNull(LicenseManager.getLicense().getValue());
        assertFalse(LicenseProvider.get().hasPaidLicense());
    }
}
