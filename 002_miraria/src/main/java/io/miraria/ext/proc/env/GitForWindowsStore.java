/*
 * Persisted description of a Git for Windows install: the host shell entry and the install path.
 * Jackson serializes it as "gitWindows", and it keeps a ShellEnvironmentState. Unlike Cygwin, it
 * does not change PATH: the open function runs the first word of the command by its full path
 * under the install's usr\bin directory.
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
@JsonTypeName("gitWindows")
@Getter
@EqualsAndHashCode
@ToString
public final class GitForWindowsStore implements ShellStore, StatefulDataStore<ShellEnvironmentState> {

    /**
     * Package-private so the shell function can read it. It is also the only entry in
     * getDependencies.
     */
    final DataStoreEntryRef<ShellStore> host;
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
        // Both fields must be set, and the host must be a shell store.
        Validators.nonNull(location);
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
    }

    /**
     * Splits off the first word and adds it as a file under binPath, joined with a backslash. Any
     * remaining text is added as one argument string. For example, "bash --login" gives
     * binPath\bash followed by "--login", while "bash" alone gives just the file.
     */
    private CommandBuilder joinCommand(FilePath binPath, String sourceCommand) {
        var split = sourceCommand.split("\\s+", 2);
        var finalPath = binPath + "\\" + split[0];
        var builder = CommandBuilder.of().addFile(finalPath);
        return split.length > 1 ? builder.add(split[1]) : builder;
    }

    ShellOpenFunction createOpenFunction() {
        // Computed once per open function: the location, then usr, then bin.
        var binPath = FilePath.of(location, "usr", "bin");
        return new ShellOpenFunction() {

            private final GitForWindowsStore store = GitForWindowsStore.this;

            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                // Without an init command, bash's login launch command is resolved in usr\bin.
                return store.joinCommand(binPath, ShellDialects.BASH.getLaunchCommand().loginCommand());
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                // The first word of the given command must name a program in usr\bin, because it
                // is run by that full path.
                return store.joinCommand(binPath, command);
            }
        };
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new GitForWindowsShellFunction(this);
    }
}
