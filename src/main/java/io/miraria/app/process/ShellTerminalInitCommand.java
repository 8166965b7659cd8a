/*
 * An init snippet for terminals. Its content is empty by default, and each implementation states
 * which dialects it may run in.
 */
package io.miraria.app.process;

import java.util.Optional;

public interface ShellTerminalInitCommand {

    default Optional<String> terminalContent(ShellControl shellControl) throws Exception {
        return Optional.empty();
    }

    boolean canPotentiallyRunInDialect(ShellDialect dialect);
}
