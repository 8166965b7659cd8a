/*
 * Defines an immutable store with the JSON type name "shellEnvironmentGroup" whose only state is a
 * reference to the parent shell store. The default-environment action locates a group by building
 * one of these with a given parent.
 */
package io.miraria.ext.proc.env;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GroupStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("shellEnvironmentGroup")
@Value
@SuperBuilder
@Jacksonized
public class ShellEnvironmentGroupStore implements DataStore, GroupStore<ShellStore> {

    DataStoreEntryRef<ShellStore> parent;

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(parent);
        Validators.isType(parent, ShellStore.class);
        parent.checkComplete();
    }
}
