/*
 * Immutable, serialized description of a Git for Windows install on a host shell, stored under the
 * type name "gitWindows" with EnvironmentState as its state. Unlike CygwinStore, its launch
 * commands do not change PATH; they call the first word of the command as a file under usr\bin of
 * the install location, followed by the rest of the command.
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

import lombok.NonNull;
import lombok.Value;
import lombok.experimental.PackagePrivate;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder
@Value
@JsonTypeName("gitWindows")
public class GitForWindowsStore implements ShellStore, StatefulDataStore<EnvironmentState> {

    /**
     * Package-private so GitForWindowsShellFunction can read the host as a field.
     */
    @PackagePrivate
    DataStoreEntryRef<ShellStore> host;

    String location;

    @Override
    public Class<EnvironmentState> getStateClass() {
        return EnvironmentState.class;
    }

    @Override
    public void checkComplete() throws ValidationException {
        Validators.nonNull(location);
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
    }

    private CommandBuilder joinCommand(FilePath binDir, String command) {
        // The limit of 2 keeps all arguments together: "bash -c echo hi" splits into "bash" and
        // "-c echo hi", so the result is the binDir path with "\bash" appended, followed by "-c
        // echo hi".
        var split = command.split("\\s+", 2);
        var bin = binDir + "\\" + split[0];
        return CommandBuilder.of().addFile(bin).add(split[1]);
    }

    ShellOpenFunction createOpenFunction() {
        // The bin directory is usr then bin under the install location, resolved once per open
        // function.
        var binDir = FilePath.of(location, "usr", "bin");
        return new ShellOpenFunction() {

            private final GitForWindowsStore store = GitForWindowsStore.this;

            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                // Without an init command, bash's login command is used, with its program resolved
                // under binDir.
                return store.joinCommand(binDir, ShellDialects.BASH.getLaunchCommand().loginCommand());
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                return store.joinCommand(binDir, command);
            }
        };
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new GitForWindowsShellFunction(this);
    }
}
