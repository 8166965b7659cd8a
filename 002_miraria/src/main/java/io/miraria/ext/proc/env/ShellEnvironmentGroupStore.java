/*
 * Group store that collects shell environments under one parent shell connection. Its only state
 * is the parent reference, which also defines equality and is serialized under the type name
 * "shellEnvironmentGroup".
 */
package io.miraria.ext.proc.env;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GroupStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.util.Validators;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Equality on parent alone lets code look up the stored group by building a new instance with the
 * same parent.
 */
@Jacksonized
@SuperBuilder
@Getter
@EqualsAndHashCode
@JsonTypeName("shellEnvironmentGroup")
@ToString
public final class ShellEnvironmentGroupStore implements DataStore, GroupStore<ShellStore> {

    private final DataStoreEntryRef<ShellStore> parent;

    @Override
    public void checkComplete() throws Throwable {
        // Checks run in order: presence, then type, then the parent's own completeness, so a null
        // parent fails before any call on it.
        Validators.nonNull(parent);
        Validators.isType(parent, ShellStore.class);
        parent.checkComplete();
    }
}
