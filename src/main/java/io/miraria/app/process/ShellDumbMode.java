/*
 * Default behavior for driving a shell without a terminal: every interaction is allowed, no
 * dialect switch or inline command is prepared, and the init hooks do nothing. throwIfUnsupported
 * only reads supportsAnyPossibleInteraction, so overriding that one method is enough to make a
 * support check such as ShellView.checkSupported fail.
 */
package io.miraria.app.process;

import java.io.IOException;

/**
 * How a shell is driven when it is used through plain stdin and stdout, without a terminal.
 */
public interface ShellDumbMode {

    default boolean supportsAnyPossibleInteraction() {
        return true;
    }

    default void throwIfUnsupported() {
        if (!supportsAnyPossibleInteraction()) {
            throw new UnsupportedOperationException("Shell does not support interaction");
        }
    }

    default ShellDialect getSwitchDialect() {
        return null;
    }

    default CommandBuilder prepareInlineDumbCommand(ShellControl shellControl, ShellOpenFunction openFunction)
            throws Exception {
        return null;
    }

    default void prepareInlineShellSwitch(ShellControl shellControl) throws IOException {}

    default void prepareImmediateDumbInit(ShellControl shellControl) throws Exception {}

    default void prepareDumbInit(ShellControl shellControl) throws Exception {}

    default void prepareDumbExit(ShellControl shellControl) throws IOException {
        // The default exit writes one line to the shell's input, with the leading space kept as
        // part of the text.
        shellControl.writeLine(" exit");
    }
}
