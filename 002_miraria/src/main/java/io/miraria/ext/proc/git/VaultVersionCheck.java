/*
 * Protects the git-synced vault from being overwritten by an older app version. A vaultversion
 * file in the sync directory records the version that last wrote the vault. checkVaultVersion
 * compares that record with the running version and rewrites it when the vault is not newer.
 * Otherwise it shows an error offering to disable git for the session. The boolean result tells
 * the caller whether git should stay disabled.
 */
package io.miraria.ext.proc.git;

import io.miraria.app.core.AppProperties;
import io.miraria.app.core.AppVersion;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.storage.DataStorageCompatibilityCheck;
import io.miraria.app.storage.DataStorageSyncHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

public final class VaultVersionCheck {

    private static Path getVaultDirectory() {
        return DataStorageSyncHandler.getInstance().getDirectory();
    }

    /**
     * A vault without this file yet yields empty, which checkVaultVersion treats as not newer.
     */
    private static Optional<String> readVaultVersion() throws IOException {
        var p = getVaultDirectory().resolve("vaultversion");
        if (Files.exists(p)) {
            return Optional.of(Files.readString(p));
        }
        return Optional.empty();
    }

    /**
     * Files.writeString creates the file or truncates it, so the running version replaces any
     * earlier record.
     */
    private static void writeVaultVersion() throws IOException {
        var p = getVaultDirectory().resolve("vaultversion");
        Files.writeString(p, AppProperties.get().getVersion());
    }

    @SneakyThrows
    public static boolean checkVaultVersion() {
        DataStorageCompatibilityCheck.showLegacyVaultMigrationErrorIfNeeded();

        var vaultVersion = readVaultVersion();
        // The vault counts as newer only if its version parses, a canonical version exists,
        // greaterThan reports the vault version above it, and the majors differ. With a canonical
        // 12.1, a vault at 12.3 is overwritten silently, while 13.0 triggers the dialog.
        var vaultIsNewer = vaultVersion.isPresent()
                && AppVersion.parse(vaultVersion.get())
                        .map(v -> {
                            var cv = AppProperties.get().getCanonicalVersion();
                            if (!cv.isEmpty() && v.greaterThan(cv.get())) {
                                if (cv.get().getMajor() == v.getMajor()) {
                                    return false;
                                }

                                return true;
                            }

                            return false;
                        })
                        .orElse(false);
        if (!vaultIsNewer) {
            writeVaultVersion();
            return false;
        }

        // Mutable holder so the anonymous action can record the choice. A local boolean could not
        // be assigned from inside it.
        var disableGit = new AtomicBoolean();
        ErrorEventFactory.fromMessage(
                        "The git vault information comes from the newer MiraRia version " + readVaultVersion().orElse("?")
                                + ". Downgrading vault data to the version " + AppProperties.get().getVersion()
                                + " might not always be possible.\n\n"
                                + "If you are currently in the process of updating MiraRia across multiple systems, you can choose to disable git in this session to perform the update and to prevent overriding newer data.\n\n"
                                + "If you actually want to revert to an older MiraRia version, the best way would be to reset the git repository to an older ref that matches the current version.")
                .expected()
                .customAction(new ErrorAction() {
                    @Override
                    public String getName() {
                        return "Disable git vault for now";
                    }

                    @Override
                    public String getDescription() {
                        return "Don't commit any changes during this session";
                    }

                    @Override
                    public boolean handle(ErrorEvent event) {
                        // Only records the choice, which is read once handle() has returned.
                        disableGit.set(true);
                        return true;
                    }
                })
                .handle();

        // Skipping the write keeps the newer version recorded in the vault.
        if (disableGit.get()) {
            return true;
        }

        // The user went ahead, so the older running version replaces the newer record.
        writeVaultVersion();
        return false;
    }
}
