/*
 * Describes a shell environment nested inside a host shell store and turns it into a child shell
 * control on that host. The control function opens a sub shell in the configured dialect, or one
 * in the parent's dialect when none is set. It then applies the user, elevation, init commands and
 * scripts, and records the detected shell version in the store's state once the shell starts.
 * Before any dialect launch command is built, the target system's OS type is checked against a
 * fixed table of dialects per OS, and an unsupported pairing throws an expected error.
 */
package io.miraria.ext.proc.env;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.ParentSystemAccess;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellEnvironmentStoreState;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.process.ShellTerminalInitCommand;
import io.miraria.app.process.SystemState;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.CommandSupport;
import io.miraria.app.util.Validators;
import io.miraria.core.OsType;
import io.miraria.ext.base.script.ScriptStore;
import io.miraria.ext.base.script.ScriptStoreSetup;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("shellEnvironment")
@SuperBuilder
@Jacksonized
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public final class ShellEnvironmentStore implements ShellStore, StatefulDataStore<ShellEnvironmentStoreState> {

    /**
     * Snippet text passed unchanged as a terminal init command; null means no init snippet is
     * added.
     */
    final String commands;
    final DataStoreEntryRef<ShellStore> host;
    /**
     * Dialect to switch into; null keeps the parent's dialect and skips every OS compatibility
     * check.
     */
    final ShellDialect shell;
    private final boolean elevated;
    final String user;

    /**
     * May be null or contain null entries; read it through getEffectiveScripts rather than
     * directly.
     */
    private final List<DataStoreEntryRef<ScriptStore>> scripts;

    @Override
    public Class<ShellEnvironmentStoreState> getStateClass() {
        return ShellEnvironmentStoreState.class;
    }

    @Override
    public void checkComplete() throws Throwable {
        // The null check comes first so the type check and the host's own completeness check never
        // run on a missing reference.
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.checkComplete();
    }

    public List<DataStoreEntryRef<ScriptStore>> getEffectiveScripts() {
        // A null list yields an empty list and null entries are dropped, so a list holding one
        // null gives an empty result; Stream.toList returns an unmodifiable list.
        return scripts != null
                ? scripts.stream().filter(r -> r != null).toList()
                : List.of();
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {

            @Override
            public ShellControl control(ShellControl parent) {
                var sc = parent;
                if (shell != null) {
                    // Checked against the parent before the sub shell is created, so an
                    // unsupported dialect fails before any setup is done.
                    checkCompatibility(sc);
                    // When the dialect's dumb mode names a switch dialect, dumb opens launch that
                    // dialect instead, while terminal opens always launch the configured shell.
                    var switchDialect = shell.getDumbMode().getSwitchDialect();
                    sc = sc.subShell();
                    sc.setDumbOpen(new ShellOpenFunction() {
                        @Override
                        public CommandBuilder prepareWithoutInitCommand() {
                            // The launch command is computed lazily against the control that runs
                            // it, so compatibility is rechecked for that control's OS type.
                            return CommandBuilder.of().addAll(command -> {
                                checkCompatibility(command);
                                if (switchDialect != null) {
                                    return switchDialect.getLaunchCommand().loginCommand(command.getOsType());
                                } else {
                                    return shell.getLaunchCommand().loginCommand(command.getOsType());
                                }
                            });
                        }

                        @Override
                        public CommandBuilder prepareWithInitCommand(@NonNull String s) {
                            // A caller that already has an init command string uses it verbatim;
                            // no login command or compatibility check is applied.
                            return CommandBuilder.ofString(s);
                        }
                    });
                    sc.setTerminalOpen(new ShellOpenFunction() {
                        @Override
                        public CommandBuilder prepareWithoutInitCommand() {
                            return CommandBuilder.of().addAll(command -> {
                                checkCompatibility(command);
                                return shell.getLaunchCommand().loginCommand(command.getOsType());
                            });
                        }

                        @Override
                        public CommandBuilder prepareWithInitCommand(@NonNull String s) {
                            return CommandBuilder.ofString(s);
                        }
                    });
                    sc.setOriginalShellDialect(shell);
                } else {
                    sc = sc.identicalDialectSubShell();
                }

                sc.setUser(user);
                // Gives the child the same view of the parent system as the control it was made
                // from.
                sc.setParentSystemAccess(ParentSystemAccess.identity());
                if (isElevated()) {
                    sc.elevated(ElevationFunction.elevated(null));
                }

                if (commands != null) {
                    sc.withInitSnippet(new ShellTerminalInitCommand() {
                        @Override
                        public Optional<String> terminalContent(ShellControl sc) {
                            return Optional.of(commands);
                        }

                        @Override
                        public boolean canPotentiallyRunInDialect(ShellDialect dialect) {
                            // Allowing every dialect means the snippet is offered whichever
                            // dialect the shell ends up in.
                            return true;
                        }
                    });
                }

                // Registers this store as the source, state initializer and failure handler, which
                // lets checkCompatibility on nested controls find this store's SystemState.
                sc.withSourceStore(ShellEnvironmentStore.this);
                sc.withShellStateInit(ShellEnvironmentStore.this);
                sc.withShellStateFail(ShellEnvironmentStore.this);
                sc.onInit(shellControl -> {
                    var name = shellControl.getOriginalShellDialect().queryVersion(shellControl);
                    if (name != null) {
                        // State is immutable here: it is copied with the new shell name and
                        // replaced, and a null version leaves the old name in place.
                        setState(getState().toBuilder().shellName(name).build());
                    }
                });
                // Scripts are attached last, after user, elevation and init snippet are
                // configured.
                ScriptStoreSetup.controlWithScripts(sc, getEffectiveScripts());

                return sc;
            }

            @Override
            public ShellStore getParentStore() {
                return host.getStore();
            }
        };
    }

    @Override
    public void validate() throws Exception {
        // Dialects whose dumb mode supports any interaction, or no dialect at all, use the default
        // validation; otherwise the executable must be found on the host.
        if (shell == null || shell.getDumbMode().supportsAnyPossibleInteraction()) {
            ShellStore.super.validate();
            return;
        }

        // The temporary control is closed by try-with-resources even when the PATH lookup throws.
        try (var sc = ((ShellStore) getHost().getStore()).tempControl().start()) {
            CommandSupport.isInPathOrThrow(sc, shell.getExecutableName());
        }
    }

    void checkCompatibility(ShellControl command) {
        // The control's own OS type takes precedence over the source store's state, and when
        // neither is known no check is made and the call returns normally.
        var type = command.getOsType();
        if (type != null) {
            throwIfUnsupported(type);
            return;
        }

        var source = command.getSourceStore();
        // Only stateful source stores whose state is a SystemState can supply a fallback OS type.
        if (source.isPresent() && source.get() instanceof StatefulDataStore<?> s) {
            var input = s.getState();
            if (input instanceof SystemState sl) {
                var st = (OsType.Any) sl.getOsType();
                if (st != null) {
                    throwIfUnsupported(st);
                }
            }
        }
    }

    private void throwIfUnsupported(OsType.Any type) {
        // Example: a Windows system with BASH configured is not in the Windows list, so this
        // throws "Shell type ... is not supported for ... systems" with the shell's display name
        // and the OS name.
        var supported = getAvailableDialects(type).contains(shell);
        if (!supported) {
            throw ErrorEventFactory.expected(new UnsupportedOperationException(
                    "Shell type " + shell.getDisplayName() + " is not supported for " + type.getName() + " systems"));
        }
    }

    private List<ShellDialect> getAvailableDialects(OsType.Any type) {
        // The switch has no default branch, so every OsType.Any case must appear here. XONSH is
        // listed only for Linux, and POWERSHELL_CORE only for Linux, macOS and Windows.
        return switch (type) {
            case OsType.Linux linux -> List.of(
                    ShellDialects.SH,
                    ShellDialects.BASH,
                    ShellDialects.ZSH,
                    ShellDialects.FISH,
                    ShellDialects.ASH,
                    ShellDialects.DASH,
                    ShellDialects.POWERSHELL_CORE,
                    ShellDialects.NUSHELL,
                    ShellDialects.XONSH);
            case OsType.MacOs macOs -> List.of(
                    ShellDialects.SH,
                    ShellDialects.BASH,
                    ShellDialects.ZSH,
                    ShellDialects.FISH,
                    ShellDialects.ASH,
                    ShellDialects.DASH,
                    ShellDialects.POWERSHELL_CORE,
                    ShellDialects.NUSHELL);
            case OsType.Bsd bsd -> List.of(
                    ShellDialects.SH,
                    ShellDialects.BASH,
                    ShellDialects.ZSH,
                    ShellDialects.FISH,
                    ShellDialects.ASH,
                    ShellDialects.DASH,
                    ShellDialects.NUSHELL);
            case OsType.Solaris solaris -> List.of(
                    ShellDialects.SH,
                    ShellDialects.BASH,
                    ShellDialects.ZSH,
                    ShellDialects.FISH,
                    ShellDialects.ASH,
                    ShellDialects.DASH,
                    ShellDialects.NUSHELL);
            // Windows is the only OS listed with CMD and POWERSHELL, and it has none of the
            // POSIX-style dialects.
            case OsType.Windows windows -> List.of(
                    ShellDialects.CMD,
                    ShellDialects.POWERSHELL,
                    ShellDialects.POWERSHELL_CORE,
                    ShellDialects.NUSHELL);
        };
    }
}
