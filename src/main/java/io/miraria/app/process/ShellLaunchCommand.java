package io.miraria.app.process;

import io.miraria.core.OsType;

import java.util.List;

public interface ShellLaunchCommand {

    List<String> localCommand();

    List<String> loginCommand(OsType.Any osType);

    default String loginCommand() {
        return String.join(" ", loginCommand(null));
    }

    /**
     * A command line that starts this shell in the given directory, or null when the shell cannot
     * do that inline. Implementations override one of the two variants.
     */
    default String inlineCdCommand(String directory) {
        return inlineCdCommand(null, directory);
    }

    default String inlineCdCommand(OsType.Any osType, String directory) {
        return inlineCdCommand(directory);
    }
}
