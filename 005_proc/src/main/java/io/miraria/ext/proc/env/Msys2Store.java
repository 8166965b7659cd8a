package io.miraria.ext.proc.env;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ParentSystemAccess;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellEnvironmentStoreState;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.FilePath;

import lombok.NonNull;
import lombok.Value;
import lombok.experimental.PackagePrivate;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("msys2")
@Value
@Jacksonized
@SuperBuilder
public class Msys2Store implements ShellStore, StatefulDataStore<ShellEnvironmentStoreState> {

    /**
     * The field is package-private rather than private, and the providers in this package read it
     * through the generated getHost().
     */
    @PackagePrivate
    DataStoreEntryRef<ShellStore> host;

    String location;

    @Override
    public Class<ShellEnvironmentStoreState> getStateClass() {
        return ShellEnvironmentStoreState.class;
    }

    @Override
    public void checkComplete() throws ValidationException {
        // Both fields must be set and the host must hold a ShellStore. A null host is reported
        // before the type check runs.
        Validators.nonNull(location);
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
    }

    private CommandBuilder joinCommand(FilePath basePath, String command) {
        var sep = command.split("\\s+", 2);
        var a = basePath + "\\" + sep[0];
        var doubled = CommandBuilder.of().add(process -> {
            var s = process.getShellDialect().fileArgument(a);
            return sep.length > 1 ? s + " " + sep[1] : s;
        });
        return doubled;
    }

    final ShellOpenFunction createOpenFunction() {
        // MSYS2 keeps its bash under usr\bin below the install folder, so every open command is
        // resolved there.
        var bin = FilePath.of(location, "usr", "bin");
        return new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                // A plain open runs bash's login command from that folder.
                var loginCommand =
                        ShellDialects.BASH.getLaunchCommand().loginCommand();
                return joinCommand(bin, loginCommand);
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                // With an init command, its first word is treated as a program inside usr\bin.
                return joinCommand(bin, command);
            }
        };
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {

            @Override
            public ShellStore getParentStore() {
                return host.getStore();
            }

            @Override
            public ShellControl control(ShellControl parent) {
                var open = createOpenFunction();
                // Commands run through the host's shell, which is why this function names the host
                // as its parent store.
                var sc = parent.subShell();
                sc.setDumbOpen(open);
                sc.setTerminalOpen(open);
                // The exit hook cannot throw checked exceptions, so a failure to close stdin is
                // rethrown wrapped in a RuntimeException.
                sc.onExit(s -> {
                    try {
                        s.closeStdin();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
                // Files of the host are reachable through path translation, but the host's
                // executables, environment and users are reported as unusable from this shell.
                sc.setParentSystemAccess(new ParentSystemAccess() {
                    @Override
                    public boolean supportsFileSystemAccess() {
                        return true;
                    }

                    @Override
                    public boolean isIdentity() {
                        return false;
                    }

                    @Override
                    public boolean supportsExecutables() {
                        return false;
                    }

                    @Override
                    public boolean supportsExecutableEnvironment() {
                        return false;
                    }

                    @Override
                    public boolean supportsSameUsers() {
                        return false;
                    }

                    @Override
                    public FilePath translateFromLocalSystemPath(FilePath path) throws Exception {
                        // Runs cygpath in this store's own session to turn a host path into its
                        // MSYS form, taking stdout as the result. readStdoutOrThrow fails instead
                        // of returning partial output. The method below does the reverse with
                        // --windows.
                        return FilePath.of(Msys2Store.this.getOrStartSession().command(CommandBuilder.of().add("cygpath", "--unix").addFile(path)).readStdoutOrThrow());
                    }

                    @Override
                    public FilePath translateToLocalSystemPath(FilePath path) throws Exception {
                        return FilePath.of(Msys2Store.this.getOrStartSession().command(CommandBuilder.of().add("cygpath", "--windows").addFile(path)).readStdoutOrThrow());
                    }
                });
                sc.withSourceStore(Msys2Store.this);
                sc.withShellStateInit(Msys2Store.this);
                sc.withShellStateFail(Msys2Store.this);
                // Each time the shell starts, the dialect is asked for its version. Only the
                // shellName field of the current state is replaced, keeping the rest.
                sc.onInit(shellControl -> {
                    var name = shellControl.getShellDialect().queryVersion(shellControl);
                    var state = getState().toBuilder().shellName(name).build();
                    setState(state);
                });
                return sc;
            }
        };
    }
}
