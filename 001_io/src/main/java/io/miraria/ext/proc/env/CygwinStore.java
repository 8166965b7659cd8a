/*
 * Immutable, serialized description of a Cygwin install on a host shell, stored under the type
 * name "cygwin" with EnvironmentState as its state. checkComplete requires both a host and an
 * install location. createOpenFunction builds launch commands that first add the install's bin
 * directory to PATH in the syntax of the shell dialect, join with that dialect's concatenation
 * operator, and then start bash or run a given command. shellFunction passes this store to
 * CygwinShellFunction, which wires these commands into a sub-shell.
 */
package io.miraria.ext.proc.env;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.FilePath;

import java.util.List;

import lombok.NonNull;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@Jacksonized
@SuperBuilder
@JsonTypeName("cygwin")
public class CygwinStore implements ShellStore, StatefulDataStore<EnvironmentState> {

    /**
     * Reference to the shell entry Cygwin is installed on; its store serves as the parent shell.
     */
    DataStoreEntryRef<ShellStore> host;
    /**
     * Cygwin root directory, taken from the registry during a scan or entered in the dialog.
     */
    String location;

    @Override
    public Class<EnvironmentState> getStateClass() {
        return EnvironmentState.class;
    }

    @Override
    public void checkComplete() throws ValidationException {
        Validators.nonNull(location);
        Validators.nonNull(host);
        // The host must reference a ShellStore because its shell runs the launch commands.
        Validators.isType(host, ShellStore.class);
    }

    ShellOpenFunction createOpenFunction() {
        return new ShellOpenFunction() {

            // Captures the outer store so the anonymous class reads its location.
            private final CygwinStore store = CygwinStore.this;

            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                // The lambdas are evaluated against the shell the command is built for, so the
                // PATH syntax and the concatenation operator match that shell's dialect.
                return CommandBuilder.of()
                        .add(bc -> {
                            FilePath binDir = FilePath.of(store.getLocation(), "bin");
                            return bc.getShellDialect()
                                    .addToPathVariableCommand(List.of(binDir.toString()), false);
                        })
                        .add(bc -> bc.getShellDialect().getConcatenationOperator())
                        .addAll(ShellDialects.BASH.getLaunchCommand().localCommand());
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                // Uses the same PATH prefix and operator as the method above, but runs the
                // caller's command in place of the bash launch.
                return CommandBuilder.of()
                        .add(bc -> {
                            FilePath binDir = FilePath.of(store.getLocation(), "bin");
                            return bc.getShellDialect()
                                    .addToPathVariableCommand(List.of(binDir.toString()), false);
                        })
                        .add(bc -> bc.getShellDialect().getConcatenationOperator())
                        .add(command);
            }
        };
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new CygwinShellFunction(this);
    }
}
