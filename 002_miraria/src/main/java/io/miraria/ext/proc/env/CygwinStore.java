/*
 * Persisted description of a Cygwin install: the host shell entry and the install root directory.
 * Jackson serializes it under the type name "cygwin". It declares the host as a dependency and
 * keeps a ShellEnvironmentState. createOpenFunction builds the launch command: a PATH update that
 * adds the install's bin directory, written in the running shell's dialect, then that dialect's
 * concatenation operator, then either bash's local launch command or a given command.
 */
package io.miraria.ext.proc.env;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControlFunction;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.store.ShellStore;
import io.miraria.app.store.StatefulDataStore;
import io.miraria.app.util.FilePath;
import io.miraria.app.util.ValidationException;
import io.miraria.app.util.Validators;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder
@JsonTypeName("cygwin")
@EqualsAndHashCode
@ToString
@Getter
public final class CygwinStore implements ShellStore, StatefulDataStore<ShellEnvironmentState> {

    /**
     * The shell entry that Cygwin runs under; getDependencies lists it as the only dependency.
     */
    private final DataStoreEntryRef<ShellStore> host;
    /**
     * Install root, from the registry scan or the edit dialog; the bin directory is resolved under
     * it.
     */
    private final String location;

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(host);
    }

    @Override
    public Class<ShellEnvironmentState> getStateClass() {
        return ShellEnvironmentState.class;
    }

    @Override
    public void checkComplete() throws ValidationException {
        // Both fields must be set, and the host must refer to a shell store.
        Validators.nonNull(location);
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
    }

    ShellOpenFunction createOpenFunction() {
        return new ShellOpenFunction() {

            private final CygwinStore store = CygwinStore.this;

            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                // Each lambda receives the shell control the command is built for. This lets the
                // PATH update and the operator match that shell's dialect, not a fixed syntax. For
                // example, location plus "bin" is added to PATH, and then bash starts from it.
                return CommandBuilder.of()
                        .add(sc -> {
                            var dir = FilePath.of(store.location, "bin");
                            var export = sc.getShellDialect()
                                    .addToPathVariableCommand(List.of(dir.toString()), false);
                            return export;
                        })
                        .add(sc -> sc.getShellDialect().getConcatenationOperator())
                        .addAll(ShellDialects.BASH.getLaunchCommand().localCommand());
            }

            // Same PATH prefix as above, but the given command runs in place of bash. Lombok's
            // @NonNull makes a null command fail at once.
            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                return CommandBuilder.of()
                        .add(sc -> {
                            var dir = FilePath.of(store.location, "bin");
                            var export = sc.getShellDialect()
                                    .addToPathVariableCommand(List.of(dir.toString()), false);
                            return export;
                        })
                        .add(sc -> sc.getShellDialect().getConcatenationOperator())
                        .add(command);
            }
        };
    }

    @Override
    public ShellControlFunction shellFunction() {
        // Each call returns a new shell function bound to this store.
        return new CygwinShellFunction(this);
    }
}
