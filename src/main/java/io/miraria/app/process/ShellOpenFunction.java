/*
 * Builds the command lines that open a shell, either bare or followed by an init command.
 * unsupported() gives a function whose two methods both throw UnsupportedOperationException. of()
 * starts each call from a new empty builder and adds the base command to it.
 */
package io.miraria.app.process;

import lombok.NonNull;

public interface ShellOpenFunction {

    static ShellOpenFunction unsupported() {
        return new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                throw new UnsupportedOperationException("Opening this shell is not supported");
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                throw new UnsupportedOperationException("Opening this shell is not supported");
            }
        };
    }

    static ShellOpenFunction of(CommandBuilder base, boolean initCommandAsArgument) {
        return new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                return CommandBuilder.of().add(base);
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                var builder = CommandBuilder.of().add(base);
                // The init command comes after the base command and is appended through addLiteral
                // when initCommandAsArgument is set, otherwise through plain add.
                return initCommandAsArgument ? builder.addLiteral(command) : builder.add(command);
            }
        };
    }

    CommandBuilder prepareWithoutInitCommand() throws Exception;

    CommandBuilder prepareWithInitCommand(@NonNull String command) throws Exception;
}
