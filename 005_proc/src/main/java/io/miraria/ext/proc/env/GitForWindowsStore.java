/*
 * Describes, in a form Jackson can store, a Git for Windows installation on a host shell: it holds
 * the host reference and the install path, and it carries shell environment state. Unlike the
 * Cygwin store, its open function does not change PATH; instead it starts programs directly from
 * the install's usr\bin directory by putting that directory in front of the command's first word.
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

@Getter
@EqualsAndHashCode
@ToString
@SuperBuilder
@Jacksonized
@JsonTypeName("gitWindows")
public final class GitForWindowsStore implements ShellStore, StatefulDataStore<ShellEnvironmentStoreState> {

    /**
     * Left package-visible, so GitWindowsShellControlFunction reads it directly.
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

    private CommandBuilder joinCommand(FilePath dir, String originalCommand) {
        var split = originalCommand.split("\\s+", 2);
        var win = dir + "\\" + split[0];
        var builder = CommandBuilder.of().addFile(win);
        return split.length > 1 ? builder.add(split[1]) : builder;
    }

    final ShellOpenFunction createOpenFunction() {
        var usrBin = FilePath.of(location, "usr", "bin");
        return new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                return joinCommand(usrBin, ShellDialects.BASH.getLaunchCommand().loginCommand());
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                return joinCommand(usrBin, command);
            }
        };
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new GitWindowsShellControlFunction(this);
    }
}
