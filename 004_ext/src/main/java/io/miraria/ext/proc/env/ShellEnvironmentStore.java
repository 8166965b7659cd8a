/*
 * Describes a stored shell environment that opens a sub-shell on top of a host shell store,
 * optionally switching dialect, user and elevation, then attaching scripts and raw init commands.
 * The anonymous function from shellFunction configures a sub-shell from whatever parent control it
 * is given. checkCompatibility compares the chosen dialect with a per-OS list, both when control
 * runs and again when a launch command is built. The state object is shared with the sub-shell:
 * its init hook writes the queried shell version into it. validate checks the executable on the
 * host only when the dialect's dumb mode allows no interaction.
 */
package io.miraria.ext.proc.env;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandSupport;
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
import io.miraria.app.util.Validators;
import io.miraria.core.OsType;
import io.miraria.ext.base.script.ScriptStore;
import io.miraria.ext.base.script.ScriptStoreSetup;
import io.miraria.ext.proc.AbstractShellControl;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Jackson deserializes through the Lombok builder, and the type name "shellEnvironment" selects
 * this class when the stored JSON is polymorphic.
 */
@Jacksonized
@SuperBuilder
@AllArgsConstructor
@EqualsAndHashCode
@ToString
@Getter
@JsonTypeName("shellEnvironment")
public final class ShellEnvironmentStore implements ShellStore, StatefulDataStore<ShellEnvironmentStoreState> {

    /**
     * Raw text that becomes a terminal init snippet when it is non-null.
     */
    final String commands;
    final DataStoreEntryRef<ShellStore> host;
    /**
     * When null, the sub-shell keeps the parent's dialect and no OS compatibility check is made.
     */
    final ShellDialect shell;
    private final boolean elevated;
    final String user;
    private final List<DataStoreEntryRef<ScriptStore>> scripts;
    private final Boolean defaultEnvironment;

    @Override
    public Class<ShellEnvironmentStoreState> getStateClass() {
        return ShellEnvironmentStoreState.class;
    }

    @Override
    public void checkComplete() throws Throwable {
        // The null check runs before the type check and host.checkComplete, because both of those
        // dereference host.
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.checkComplete();
    }

    public List<DataStoreEntryRef<ScriptStore>> getEffectiveScripts() {
        // A null list yields an empty list and null entries are dropped, so [a, null, b] becomes
        // [a, b].
        return scripts != null ? scripts.stream().filter(Objects::nonNull).toList() : List.of();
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
                ShellControl sub;
                if (shell != null) {
                    // This fails early against the parent. The launch lambdas below check again
                    // against the control they receive when the command is built.
                    checkCompatibility(parent);
                    // Null when the dumb mode switches to no other dialect.
                    var switchTo = shell.getDumbMode().getSwitchDialect();
                    sub = parent.subShell();
                    sub.setDumbOpen(new ShellOpenFunction() {
                        @Override
                        public CommandBuilder prepareWithoutInitCommand() {
                            return CommandBuilder.of().addAll(shellControl -> {
                                checkCompatibility(shellControl);
                                // Prefer the dialect that the dumb mode switches to, if any
                                if (switchTo != null) {
                                    // For example, with switchTo set, the login command comes from
                                    // that dialect and not from shell.
                                    return switchTo.getLaunchCommand().loginCommand(shellControl.getOsType());
                                } else {
                                    return shell.getLaunchCommand().loginCommand(shellControl.getOsType());
                                }
                            });
                        }

                        @Override
                        public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                            // With an explicit init command, that string is the whole command and
                            // no login command is added.
                            return CommandBuilder.ofString(command);
                        }
                    });
                    sub.setTerminalOpen(new ShellOpenFunction() {
                        @Override
                        public CommandBuilder prepareWithoutInitCommand() {
                            // Unlike the dumb open above, terminal opening always uses shell's own
                            // login command and ignores the switch dialect.
                            return CommandBuilder.of().addAll(shellControl -> {
                                checkCompatibility(shellControl);
                                return shell.getLaunchCommand().loginCommand(shellControl.getOsType());
                            });
                        }

                        @Override
                        public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                            return CommandBuilder.ofString(command);
                        }
                    });
                    // Makes shell the dialect that the init hook below queries for its version.
                    sub.setOriginalShellDialect(shell);
                } else {
                    // With no dialect chosen, the sub-shell reuses the parent's dialect.
                    sub = parent.identicalDialectSubShell();
                }

                sub.setUser(user);
                // Uses ParentSystemAccess.identity() to define how the sub-shell accesses its
                // parent system.
                sub.setParentSystemAccess(ParentSystemAccess.identity());
                if (isElevated()) {
                    sub.elevated(ElevationFunction.elevated(null));

                    // When the parent exposes its dialect, that dialect replaces the one set from
                    // shell, so after elevation the sub-shell is treated as the parent's shell
                    // type.
                    if (parent instanceof AbstractShellControl shellSession) {
                        var toPreserve = shellSession.getShellDialect();
                        if (toPreserve != null) {
                            // preserve old shell type if possible after
                            // elevation
                            sub.setOriginalShellDialect(toPreserve);
                        }
                    }
                }
                // The store is registered as the source, and as the handler for both shell state
                // initialization and state failure.
                sub.withSourceStore(ShellEnvironmentStore.this);
                sub.withShellStateInit(ShellEnvironmentStore.this);
                sub.withShellStateFail(ShellEnvironmentStore.this);
                sub.onInit(shellControl -> {
                    // A null version leaves the state untouched. Otherwise shellName is replaced
                    // in a copy of the current state, and the copy is stored.
                    var shellName = shellControl.getOriginalShellDialect().queryVersion(shellControl);
                    if (shellName != null) {
                        setState(getState().toBuilder().shellName(shellName).build());
                    }
                });
                // Attaches only the non-null script references from getEffectiveScripts.
                ScriptStoreSetup.controlWithScripts(sub, getEffectiveScripts(), true);
                if (commands != null) {
                    sub.withInitSnippet(
                            new ShellTerminalInitCommand() {
                                @Override
                                public Optional<String> terminalContent(ShellControl shellControl) {
                                    // The same commands text is returned whatever shell control
                                    // asks for it.
                                    return Optional.of(commands);
                                }

                                @Override
                                public boolean canPotentiallyRunInDialect(ShellDialect dialect) {
                                    // Allowed in any dialect, so the snippet is never filtered out
                                    // by dialect.
                                    return true;
                                }
                            },
                            true
                    );
                }
                return sub;
            }
        };
    }

    @Override
    public void validate() throws Exception {
        // A dialect whose dumb mode supports no interaction is only checked for being on the
        // host's PATH. The temporary control is closed by try-with-resources, and the default
        // validation is skipped.
        if (shell != null && !shell.getDumbMode().supportsAnyPossibleInteraction()) {
            try (var pc = getHost().getStore().tempControl().start()) {
                CommandSupport.isInPathOrThrow(pc, shell.getExecutableName());
            }
            return;
        }

        // Every other case falls back to the interface's default validation.
        ShellStore.super.validate();
    }

    void checkCompatibility(ShellControl parent) {
        // The parent's own OS type is preferred. The source store's SystemState is consulted only
        // when it is null.
        var sourcePlatform = parent.getOsType();
        if (sourcePlatform != null) {
            throwIfUnsupported(sourcePlatform);
            return;
        }

        var store = parent.getSourceStore();
        // When neither source gives an OS type, no check is made and the call returns normally.
        if (store.isPresent()) {
            if (store.get() instanceof StatefulDataStore<?> s) {
                if (s.getState() instanceof SystemState v) {
                    if (v.getOsType() != null) {
                        sourcePlatform = v.getOsType();
                        throwIfUnsupported(sourcePlatform);
                    }
                }
            }
        }
    }

    private void throwIfUnsupported(OsType.Any v) {
        var supported = getAvailableDialects(v);
        // Membership uses the list's equality check. For example, CMD on a Linux parent is absent
        // from the Linux list, so an expected error is thrown that names both the shell and the
        // system type.
        if (!supported.contains(shell)) {
            throw ErrorEventFactory.expected(new UnsupportedOperationException(
                    "Shell type " + shell.getDisplayName() + " is not supported for " + v.getName() + " systems"));
        }
    }

    private List<ShellDialect> getAvailableDialects(OsType.Any osType) {
        // The pattern switch picks the list from the runtime OS type. Linux is the only list with
        // XONSH, and only Windows includes CMD and POWERSHELL. Any other OS type allows just SH
        // and BASH.
        return switch (osType) {
            case OsType.Windows windows -> List.of(
                    ShellDialects.CMD, ShellDialects.POWERSHELL, ShellDialects.POWERSHELL_CORE, ShellDialects.NUSHELL);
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
            default -> List.of(ShellDialects.SH, ShellDialects.BASH);
        };
    }
}
