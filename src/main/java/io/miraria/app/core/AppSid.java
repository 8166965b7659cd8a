package io.miraria.app.core;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public final class AppSid {

    private static Boolean hasSetsid;

    public static synchronized boolean isHasSetsid() {
        if (hasSetsid == null) {
            var path = System.getenv("PATH");
            hasSetsid = path != null
                    && Arrays.stream(path.split(File.pathSeparator))
                            .anyMatch(s -> !s.isBlank() && Files.isExecutable(Path.of(s, "setsid")));
        }
        return hasSetsid;
    }
}
