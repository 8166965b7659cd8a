/*
 * Tells whether a setsid executable is reachable, computing the answer on first call and caching
 * it under the class lock.
 */
package io.miraria.app.core;

import io.miraria.core.OsType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

public final class AppSid {

    private static Boolean hasSetsid;

    private AppSid() {}

    public static synchronized boolean isHasSetsid() {
        if (hasSetsid == null) {
            // False on Windows without any search; elsewhere each PATH directory is checked in
            // order until one holds an executable setsid.
            hasSetsid = OsType.ofLocal() != OsType.WINDOWS && findOnPath("setsid");
        }
        return hasSetsid;
    }

    private static boolean findOnPath(String executable) {
        var path = System.getenv("PATH");
        if (path == null) {
            return false;
        }

        for (var dir : path.split(File.pathSeparator)) {
            // Empty PATH entries are skipped, and entries that Path.of rejects are ignored instead
            // of ending the search.
            if (dir.isBlank()) {
                continue;
            }
            try {
                if (Files.isExecutable(Path.of(dir, executable))) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }
}
