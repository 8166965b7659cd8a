/*
 * Protects git vault data written by a newer application version from being overwritten by an
 * older one. It reads the version stored in the vault directory's "vaultversion" file and compares
 * it with the running version. If the stored version counts as incompatible, it raises an error
 * event that lets the user disable the vault for the session; otherwise it records the current
 * version in the file. checkVaultVersion returns true only when the user picks that disable
 * action.
 */
package io.miraria.ext.proc.git;

import io.miraria.app.core.AppProperties;
import io.miraria.app.core.AppVersion;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.storage.DataStorageSyncHandler;

import lombok.SneakyThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VaultVersionCheck {

    /**
     * Lists versions that change the vault format. A downgrade across any of these is treated as
     * incompatible.
     */
    private static final List<AppVersion> formatVersions = List.of(
            new AppVersion(11, 4, 0)
    );

    private static Path getVaultDirectory() {
        return DataStorageSyncHandler.getInstance().getDirectory();
    }

    @SneakyThrows
    private static Optional<String> readVaultVersion() {
        var versionFile = getVaultDirectory().resolve("vaultversion");
        // With no file yet, checkVaultVersion treats the vault as compatible and writes the
        // current version.
        if (Files.exists(versionFile)) {
            return Optional.of(Files.readString(versionFile));
        }
        return Optional.empty();
    }

    @SneakyThrows
    private static void writeVaultVersion() {
        var versionFile = getVaultDirectory().resolve("vaultversion");
        // Writes the plain version string. checkVaultVersion later parses it, and if parsing fails
        // the vault is treated as compatible.
        Files.writeString(versionFile, AppProperties.get().getVersion());
    }

    /**
     * Returns true if the vault should be disabled entirely
     */
    public static boolean checkVaultVersion() {
        var oldVersion = readVaultVersion();
        // The vault is incompatible only when the stored version is newer than the current
        // canonical version and either a listed format version lies after the current one up to
        // the stored one, or the major versions differ. For example, stored 11.5.0 against current
        // 11.3.0 is incompatible because 11.4.0 lies between them. Stored 11.3.0 against 11.2.0 is
        // compatible. Stored 12.0.0 against 11.9.0 is incompatible because the majors differ. With
        // no canonical current version, both tests are false.
        var incompatible = oldVersion.isPresent()
                && AppVersion.parse(oldVersion.get())
                        .map(v -> {
                            return AppProperties.get().getCanonicalVersion().filter(v2 -> {
                                // The stored version is newer, and the current version is listed or a format change lies between the two
                                return v.greaterThan(v2) && formatVersions.stream().anyMatch(v3 -> v3.equals(v2) || v3.greaterThan(v2) && !v3.greaterThan(v));
                            }).isPresent() ||  AppProperties.get().getCanonicalVersion().map(v2 -> {
                                return v.greaterThan(v2) && v.getMajor() != v2.getMajor();
                            }).orElse(false);
                        })
                        .orElse(false);
        if (!incompatible) {
            writeVaultVersion();
            return false;
        }

        // The anonymous action can only pass the user's choice back through a mutable holder, so
        // checkVaultVersion reads this flag after handle().
        var disableAfterwards = new AtomicBoolean();
        ErrorEventFactory.fromMessage(
                        "The git vault information comes from the newer MiraRia version "
                                + readVaultVersion().orElse("?")
                                + ". Downgrading vault data to the version "
                                + AppProperties.get().getVersion()
                                + " might not always be possible.\n\n"
                                + "If you are currently in the process of updating MiraRia across multiple systems, "
                                + "you can choose to disable git in this session to perform the update "
                                + "and to prevent overriding newer data.\n\n"
                                + "If you actually want to revert to an older MiraRia version, "
                                + "the best way would be to reset the git repository to an older ref "
                                + "that matches the current version.")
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
                        disableAfterwards.set(true);
                        return true;
                    }
                })
                .handle();
        // The vault version file is left untouched here, so the newer version stays recorded.
        if (disableAfterwards.get()) {
            return true;
        }

        // If the user does not disable the vault, the current version overwrites the newer stored
        // one.
        writeVaultVersion();
        return false;
    }
}
