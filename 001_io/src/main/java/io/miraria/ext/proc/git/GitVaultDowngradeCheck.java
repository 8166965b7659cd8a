/*
 * Detects whether the git vault data was written by a newer app version that the running one
 * should not overwrite, using a plain-text "vaultversion" file in the vault directory. The stored
 * text is parsed and compared with the running canonical version. When there is no downgrade, the
 * file is rewritten with the running version. When there is one, the user is shown an expected
 * error with an action to disable the git vault for the session, and the method returns true only
 * if that action was chosen.
 */
package io.miraria.ext.proc.git;

import io.miraria.app.core.AppProperties;
import io.miraria.app.core.AppVersion;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.storage.DataStorageSyncHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

public final class GitVaultDowngradeCheck {

    // When running one of these versions, any newer vault version counts as a downgrade
    private static final List<AppVersion> incompatibleVersions =
            List.of(new AppVersion(11, 4, 0));

    private static Path getVaultDirectory() {
        return DataStorageSyncHandler.getInstance().getDirectory();
    }

    @SneakyThrows
    private static Optional<String> readVaultVersion() {
        // Returns the raw file text without trimming, or empty when the file does not exist; I/O
        // failures are rethrown unchecked by SneakyThrows.
        var path = getVaultDirectory().resolve("vaultversion");
        if (!Files.exists(path)) {
            return Optional.empty();
        }

        var s = Files.readString(path);
        return Optional.of(s);
    }

    @SneakyThrows
    private static void writeVaultVersion() {
        var path = getVaultDirectory().resolve("vaultversion");
        // Writes the plain version string from the properties, not the canonical parsed version
        // used in the comparison.
        Files.writeString(path, AppProperties.get().getVersion());
    }

    /**
     * A downgrade needs the vault version to be strictly greater than the running one, plus either
     * a running version in the incompatible list or a different major. Example: vault 12.0.0 on
     * 11.4.0 is a downgrade, and vault 11.5.0 on 11.3.0 is not, so the file is rewritten with
     * 11.3.0.
     */
    public static boolean checkVaultDowngrade() {
        var vaultVersionText = readVaultVersion();
        var isDowngrade = vaultVersionText.map(sv -> {
            var v = AppVersion.parse(sv);
            // Unparseable vault text counts as no downgrade, so the file is then overwritten with
            // the current version.
            if (v.isEmpty()) {
                return false;
            }

            var current = AppProperties.get().getCanonicalVersion();
            if (current.isPresent()
                    && v.get().greaterThan(current.get())
                    && incompatibleVersions.stream()
                            .anyMatch(appVersion -> appVersion.equals(current.get()))) {
                return true;
            }

            return current.isPresent()
                    && v.get().greaterThan(current.get())
                    && current.get().getMajor() != v.get().getMajor();
        })
                .orElse(false);
        if (!isDowngrade) {
            writeVaultVersion();
            return false;
        }

        // The anonymous action can only change an effectively final holder, so the choice is kept
        // in an AtomicBoolean and read after handle() returns.
        var choice = new AtomicBoolean();
        ErrorEventFactory.fromMessage("The git vault information comes from the newer MiraRia version "
                        + readVaultVersion().orElse("?") + ". Downgrading vault data to the version "
                        + AppProperties.get().getVersion()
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
                        choice.set(true);
                        return true;
                    }
                })
                .handle();

        if (choice.get()) {
            return true;
        }

        // Dismissing the warning records the running version, so the next check compares against
        // it and does not warn again.
        writeVaultVersion();
        return false;
    }
}
