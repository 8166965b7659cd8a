/*
 * Persisted description of a Git for Windows environment: a host shell store plus an install
 * directory. Its open function runs a program from the usr/bin directory under that location by
 * prefixing the command's first word with that directory. With no command given, it uses bash's
 * login command. shellFunction passes the store to GitForWindowsControlFunction.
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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@JsonTypeName("gitWindows")
@Getter
@EqualsAndHashCode
@ToString
public final class GitForWindowsStore implements ShellStore, StatefulDataStore<ShellEnvironmentStoreState> {

    /**
     * Package-visible so GitForWindowsControlFunction can read it; checkComplete requires it to be
     * non-null and to refer to a shell store.
     */
    final DataStoreEntryRef<ShellStore> host;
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

    // Prefixes the executable of the command line with the given directory and passes the rest as one argument
    private CommandBuilder joinCommand(FilePath locationPath, String localCommand) {
        // Splits only at the first run of whitespace, so "bash -l -i" gives the program "bash" and
        // the single argument "-l -i". The program becomes the file <usr/bin path>\bash. The
        // command must contain whitespace, because split[1] is always read.
        var split = localCommand.split("\\s+", 2);
        var bash = locationPath + "\\" + split[0];
        return CommandBuilder.of().addFile(bash).add(split[1]);
    }

    ShellOpenFunction createOpenFunction() {
        // Resolved once when the open function is created, so both prepare methods use the same
        // directory.
        var locationPath = FilePath.of(location, "usr", "bin");
        return new ShellOpenFunction() {
            private GitForWindowsStore store = GitForWindowsStore.this;

            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                return store.joinCommand(locationPath, ShellDialects.BASH.getLaunchCommand().loginCommand());
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                // The caller's command is split the same way, so its first word must name a
                // program inside usr/bin.
                return store.joinCommand(locationPath, command);
            }
        };
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new GitForWindowsControlFunction(this);
    }
}
