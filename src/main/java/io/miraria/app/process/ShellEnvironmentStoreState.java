package io.miraria.app.process;

import io.miraria.app.ext.DataStoreState;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * The state of a shell environment inside another shell: the shell's name as it reports it and
 * whether the environment was made the default one of its host.
 */
@Getter
@SuperBuilder(toBuilder = true)
@Jacksonized
@EqualsAndHashCode(callSuper = true)
public class ShellEnvironmentStoreState extends ShellStoreState {

    private final String shellName;
    private final Boolean setDefault;

    @Override
    public DataStoreState mergeCopy(DataStoreState newer) {
        var builder = toBuilder();
        mergeBuilder((ShellStoreState) newer, builder);
        if (newer instanceof ShellEnvironmentStoreState s) {
            builder.shellName(useNewer(shellName, s.getShellName()))
                    .setDefault(useNewer(setDefault, s.getSetDefault()));
        }
        return builder.build();
    }
}
