/*
 * Immutable group store that holds a parent shell store entry and is built by builder or by
 * Jackson; the tunnel provider uses it as the category that gathers a host's SSH tunnels.
 */
package io.miraria.ext.proc.tunnel;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GroupStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.storage.DataStoreEntryRef;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@Jacksonized
@SuperBuilder
@JsonTypeName("SshTunnelCategoryStore")
public final class SshTunnelGroupStore implements DataStore, GroupStore<ShellStore> {

    DataStoreEntryRef<ShellStore> parent;
}
