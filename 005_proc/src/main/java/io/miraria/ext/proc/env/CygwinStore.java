/*
 * Describes, in a form Jackson can store, a Cygwin installation on a host shell: it holds the host
 * reference and the install root, and it carries shell environment state. Its open function adds
 * the install's bin directory to PATH and then either launches a local bash or runs a given
 * command. The control function returned by shellFunction uses that open function for both dumb
 * and terminal sessions.
 */
package io.miraria.ext.proc.env;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellEnvironmentStoreState;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.FilePath;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@EqualsAndHashCode
@ToString
@Getter
@Jacksonized
@SuperBuilder
@JsonTypeName("cygwin")
public final class CygwinStore implements ShellStore, StatefulDataStore<ShellEnvironmentStoreState> {

    /**
     * Entry of the shell this environment runs inside; checkComplete requires it to refer to a
     * ShellStore.
     */
    private final DataStoreEntryRef<ShellStore> host;
    /**
     * Cygwin root directory, read from the registry or entered in the dialog; its bin subdirectory
     * is added to PATH.
     */
    private final String location;

    @Override
    public Class<ShellEnvironmentStoreState> getStateClass() {
        return ShellEnvironmentStoreState.class;
    }

    @Override
    public void checkComplete() throws ValidationException {
        Validators.nonNull(location);
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
    }

    final ShellOpenFunction createOpenFunction() {
        return new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                // The prefix is a dialect-specific PATH addition for location joined with bin,
                // followed by the dialect's concatenation operator, so the command after it can
                // find Cygwin binaries; both lambdas take the dialect from the shell control the
                // builder is evaluated against.
                return CommandBuilder.of()
                        .add(shellControl -> shellControl.getShellDialect().addToPathVariableCommand(
                                List.of(FilePath.of(location, "bin").toString()), false))
                        .add(shellControl -> shellControl.getShellDialect().getConcatenationOperator())
                        .addAll(ShellDialects.BASH.getLaunchCommand().localCommand());
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                // Here the given command takes the place of the bash launch and runs after PATH
                // has been extended.
                return CommandBuilder.of()
                        .add(shellControl -> shellControl.getShellDialect().addToPathVariableCommand(
                                List.of(FilePath.of(location, "bin").toString()), false))
                        .add(shellControl -> shellControl.getShellDialect().getConcatenationOperator())
                        .add(command);
            }
        };
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new CygwinShellControlFunction(this);
    }
}
