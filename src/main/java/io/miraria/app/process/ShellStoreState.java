/*
 * Persisted facts about a shell's system, merged field by field with a newer state. mergeCopy
 * starts from a builder copy of this state and lets mergeBuilder set each of the five fields to
 * useNewer of the old and new value. A subclass extends the merge by calling mergeBuilder and then
 * setting its own fields on the same builder.
 */
package io.miraria.app.process;

import io.miraria.app.ext.DataStoreState;
import io.miraria.core.OsType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * What is known about the system behind a shell connection, kept between sessions.
 */
@Getter
@SuperBuilder(toBuilder = true)
@Jacksonized
@EqualsAndHashCode(callSuper = true)
public class ShellStoreState extends DataStoreState implements SystemState {

    private final OsType.Any osType;
    private final String osName;
    private final ShellDialect shellDialect;
    private final ShellTtyState ttyState;
    private final Boolean running;

    @Override
    public DataStoreState mergeCopy(DataStoreState newer) {
        var builder = toBuilder();
        // The cast assumes newer is a ShellStoreState; any other DataStoreState throws
        // ClassCastException here.
        mergeBuilder((ShellStoreState) newer, builder);
        return builder.build();
    }

    protected void mergeBuilder(ShellStoreState newer, ShellStoreStateBuilder<?, ?> builder) {
        builder.osType(useNewer(osType, newer.getOsType()))
                .osName(useNewer(osName, newer.getOsName()))
                .shellDialect(useNewer(shellDialect, newer.getShellDialect()))
                .ttyState(useNewer(ttyState, newer.getTtyState()))
                .running(useNewer(running, newer.getRunning()));
    }
}
