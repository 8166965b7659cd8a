/*
 * Holds a switch group: a parent shell store plus a dialect id, with a showAll flag kept in its
 * state. view obtains or starts a session on the parent and asks that session's own dialect for a
 * SwitchControl. restart and listChildren both go through view, so each call talks to the live
 * device. listChildren turns every listed port into a new SwitchPortStore entry that points back
 * at this group and carries the port's details as persistent state.
 */
package io.miraria.ext.proc.nswitch;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.GroupStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.Validators;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@JsonTypeName("nswitchGroup")
@Value
public class NswitchGroupStore
        implements DataStore,
                FixedHierarchyStore,
                GroupStore<ShellStore>,
                SelfReferentialStore,
                StatefulDataStore<NswitchGroupStore.State> {

    DataStoreEntryRef<ShellStore> parent;
    String dialect;

    @Override
    public void enableShowAll() {
        // State is immutable, so a modified copy replaces it, and toBuilder carries the other
        // state fields over.
        setState(getState().toBuilder().showAll(true).build());
    }

    public SwitchDialect getSwitchDialect() {
        // An unknown id yields null rather than an error; a known dialect that is not a switch
        // dialect raises an expected error.
        var d = ShellDialects.byIdIfPresent(dialect).orElse(null);
        if (d != null && !(d instanceof SwitchDialect)) {
            throw ErrorEventFactory.expected(
                    new UnsupportedOperationException(
                            "Shell type " + d.getDisplayName() + " does not support this operation"));
        }
        return (SwitchDialect) d;
    }

    public LicensedFeature getLicensedFeature() {
        // Null when the dialect names no license feature.
        return getSwitchDialect().getLicenseFeatureId() != null
                ? LicenseProvider.get().getFeature(getSwitchDialect().getLicenseFeatureId())
                : null;
    }

    @SneakyThrows
    public SwitchControl view() {
        // The dialect of the running session, not the stored dialect id, decides which control is
        // created.
        var sc = parent.getStore().getOrStartSession();
        if (!(sc.getShellDialect() instanceof SwitchDialect)) {
            throw ErrorEventFactory.expected(
                    new UnsupportedOperationException(
                            "Shell type " + sc.getShellDialect().getDisplayName() + " does not support this operation"));
        }

        return ((SwitchDialect) sc.getShellDialect()).createControl(sc);
    }

    public void restart() {
        view().restart();
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        var ports = view().listPorts();
        var refs = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
        // The list position becomes the port's index, which the provider sorts by, and the order
        // index is one higher. The first port therefore gets index 0 and order 1.
        for (int i = 0; i < ports.size(); i++) {
            var p = ports.get(i);
            var store = SwitchPortStore.builder()
                    .group(getSelfEntry().ref())
                    .name(p.getName())
                    .portType(p.getType())
                    .index(i)
                    .build();
            var entry = DataStoreEntry.createNew(store);
            entry.setStorePersistentState(SwitchPortState.builder()
                    .customName(p.getCustomName())
                    .vlan(p.getVlan())
                    .speed(p.getSpeed())
                    .status(p.getStatus())
                    .build());
            entry.setOrderIndex(i + 1);
            refs.add(entry.ref());
        }
        return refs;
    }

    @Override
    public void checkComplete() throws Throwable {
        // The parent is checked for null before its type and its own completeness; the dialect id
        // must then resolve to a known dialect.
        Validators.nonNull(parent);
        Validators.isType(parent, ShellStore.class);
        parent.checkComplete();
        Validators.nonNull(dialect);
        Validators.nonNull(ShellDialects.byIdIfPresent(dialect).orElse(null));
    }

    @Value
    @Jacksonized
    @SuperBuilder(toBuilder = true)
    @EqualsAndHashCode(callSuper = true)
    public static class State extends DataStoreState {
        boolean showAll;

        @Override
        public DataStoreState mergeCopy(DataStoreState state) {
            return toBuilder().showAll(this.showAll).build();
        }
    }
}
