/*
 * Represents a local tsh installation whose children are the nodes tsh reports. Listing children
 * first checks through CommandSupport that tsh is available on the local shell. It then stores the
 * tsh version in the store state and asks TshControl for hosts, passing this store's own entry as
 * the install. If the profile has expired, an interactive login opens instead of children being
 * returned.
 */
package io.miraria.ext.proc.teleport;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@JsonTypeName("tsh")
public final class TshInstallStore
        implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<TshInstallStore.State> {

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    @SneakyThrows
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        var listed = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
        var control = new TshControl(LocalShell.getShell());
        CommandSupport.isSupported(
                control::isInstalled, "Teleport CLI", DataStorage.get().local());

        var ver = control.getVersion();
        // The version is saved on every listing and before any hosts are queried, so it is kept
        // even when the host listing fails.
        setState(getState().toBuilder().tshVersion(ver).build());

        try {
            var own = control.listHosts(getSelfEntry().ref());
            listed.addAll(own);
            return listed;
        } catch (ProcessOutputException ex) {
            if (!ex.getOutput().contains("Active profile expired")) {
                throw ex;
            }

            // The login runs in a separate terminal, and the listing is not retried after it.
            control.launchLogin();
            return null;
        }
    }

    /**
     * Every TshInstallStore equals every other one, since the class declares no fields of its own;
     * hashCode matches this with a constant.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TshInstallStore)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        var result = 1;
        return result;
    }

    @Override
    public String toString() {
        return "TshInstallStore()";
    }

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Getter
    @EqualsAndHashCode(callSuper = true)
    @ToString
    public static final class State extends DataStoreState {
        private final String tshVersion;
    }
}
