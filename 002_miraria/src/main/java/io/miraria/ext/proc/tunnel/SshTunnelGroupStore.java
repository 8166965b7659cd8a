/*
 * An immutable store that holds only a reference to a parent shell entry, used as the synthetic
 * group entry under which one host's tunnels are listed.
 */
package io.miraria.ext.proc.tunnel;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GroupStore;
import io.miraria.app.ext.ShellStore;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Jackson identifies this store in serialized form by the type name in the annotation, not by the
 * class name.
 */
@SuperBuilder
@Jacksonized
@Getter
@EqualsAndHashCode
@ToString
@JsonTypeName("SshTunnelCategoryStore")
public final class SshTunnelGroupStore implements DataStore, GroupStore<ShellStore> {

    private final DataStoreEntryRef<ShellStore> parent;

}
