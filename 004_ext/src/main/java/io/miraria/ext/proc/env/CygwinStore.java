/*
 * Persisted description of a Cygwin environment: a host shell store plus an install directory on
 * that host. Its open function builds the command that puts Cygwin's bin directory on PATH and
 * then either starts bash or runs a caller's command. shellFunction hands the store to
 * CygwinControlFunction, which wires that open function into a sub-shell of the host.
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

@SuperBuilder
@Jacksonized
@JsonTypeName("cygwin")
@EqualsAndHashCode
@ToString
@Getter
public final class CygwinStore implements ShellStore, StatefulDataStore<ShellEnvironmentStoreState> {

    /**
     * The shell entry the environment lives on; checkComplete requires it to be non-null and to
     * refer to a shell store.
     */
    private final DataStoreEntryRef<ShellStore> host;
    /**
     * Cygwin install directory on the host; its "bin" child is the directory added to PATH.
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

    ShellOpenFunction createOpenFunction() {
        return new ShellOpenFunction() {
            private CygwinStore store = CygwinStore.this;

            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                // Puts the Cygwin bin directory on the PATH before launching bash
                return CommandBuilder.of()
                    .add(control -> {
                        // Resolved against the control that runs the command, so the PATH edit
                        // uses that shell's dialect syntax rather than bash's.
                        var loc = FilePath.of(store.getLocation(), "bin");
                        return control.getShellDialect().addToPathVariableCommand(List.of(loc.toString()), false);
                    })
                    .add(control -> {
                        // Joins the PATH change and the following command into one command line,
                        // so the change is in effect when that command starts.
                        return control.getShellDialect().getConcatenationOperator();
                    })
                    .addAll(ShellDialects.BASH.getLaunchCommand().localCommand());
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                // Same PATH prefix as the method above, but the caller's command takes the place
                // of the bash launch, so it runs with Cygwin's binaries on PATH.
                return CommandBuilder.of()
                    .add(control -> {
                        var loc = FilePath.of(store.getLocation(), "bin");
                        return control.getShellDialect().addToPathVariableCommand(List.of(loc.toString()), false);
                    })
                    .add(control -> {
                        return control.getShellDialect().getConcatenationOperator();
                    })
                    .add(command);
            }
        };
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new CygwinControlFunction(this);
    }
}
