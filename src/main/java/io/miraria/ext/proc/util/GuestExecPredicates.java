package io.miraria.ext.proc.util;

import io.miraria.app.process.CommandBuilder;
import io.miraria.core.FailableFunction;
import io.miraria.core.OsType;

/**
 * Predicates that run a command in a guest through its hypervisor, for example the QEMU guest agent, and tell whether
 * it succeeded.
 */
public final class GuestExecPredicates {

    /**
     * The guest's OS, found by running probe commands through the predicate, or null where the guest runs none of them,
     * for example because it has no guest agent.
     */
    public static OsType.Any wrap(FailableFunction<CommandBuilder, Boolean, Exception> predicate) {
        try {
            return ShellOsDetector.detectOsFromCommands(predicate);
        } catch (Exception e) {
            return null;
        }
    }
}
