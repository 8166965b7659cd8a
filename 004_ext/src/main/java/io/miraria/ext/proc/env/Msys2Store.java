/*
 * Persisted shell store for a bash installed under a location on a host shell, carrying a
 * ShellEnvironmentStoreState. createOpenFunction builds launch commands that point into
 * location/usr/bin. shellFunction hands this store to Msys2ShellFunction, which uses those
 * commands to open a sub-shell on the host.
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

@JsonTypeName("msys2")
@SuperBuilder
@Jacksonized
@Getter
@EqualsAndHashCode
@ToString
public final class Msys2Store implements ShellStore, StatefulDataStore<ShellEnvironmentStoreState> {

    /**
     * Reference to the host shell entry; checkComplete requires it to be non-null and of
     * ShellStore type.
     */
    final DataStoreEntryRef<ShellStore> host;
    private final String location;

    @Override
    public final Class<ShellEnvironmentStoreState> getStateClass() {
        return ShellEnvironmentStoreState.class;
    }

    @Override
    public final void checkComplete() throws ValidationException {
        Validators.nonNull(location);
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
    }

    /**
     * Splits the command at the first whitespace run into a program name and the rest, so "bash -l
     * -i" gives "bash" and "-l -i". The program becomes installPath's string form plus a backslash
     * plus the name, quoted by the dialect of whichever shell builds the command, followed by a
     * space and the untouched rest.
     */
    private CommandBuilder joinCommand(FilePath installPath, String command) {
        var split = command.split("\\s+", 2);
        var bash = installPath + "\\" + split[0];
        return CommandBuilder.of().add(shellControl -> {
            return shellControl.getShellDialect().fileArgument(bash) + " " + split[1];
        });
    }

    final ShellOpenFunction createOpenFunction() {
        var installPath = FilePath.of(location, "usr", "bin");
        ShellOpenFunction function = new ShellOpenFunction() {
            // Captures the enclosing store so that the anonymous function can call its private
            // joinCommand.
            private Msys2Store store = Msys2Store.this;

            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                // Without an init command, bash's login launch command is resolved against
                // usr/bin.
                var baseCommand = ShellDialects.BASH.getLaunchCommand().loginCommand();
                return store.joinCommand(installPath, baseCommand);
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                // With an init command, that command's first word is the program taken from
                // usr/bin.
                return store.joinCommand(installPath, command);
            }
        };
        return function;
    }

    @Override
    public final ShellControlFunction shellFunction() {
        return new Msys2ShellFunction(this);
    }
}
