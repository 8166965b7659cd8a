/*
 * Persists a network switch as a group store tied to a parent shell store and a dialect id.
 * listChildren opens or reuses the parent's shell session, asks the dialect's view for the switch
 * ports, and turns each one into a new port entry whose persistent state carries the listed custom
 * name, VLAN, speed and status. The showAll flag lives in a separate state object that the UI
 * toggle updates.
 */
package io.miraria.ext.proc.nswitch;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.GroupStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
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

@JsonTypeName("nswitchGroup")
@Value
@Jacksonized
@SuperBuilder
public class NswitchGroupStore
        implements DataStore, FixedHierarchyStore, GroupStore<ShellStore>, SelfReferentialStore, StatefulDataStore<NswitchGroupStore.NswitchGroupState> {

    DataStoreEntryRef<ShellStore> parent;
    String dialect;

    public SwitchDialect getSwitchDialect() {
        // Looks up the stored dialect id; an id that is not registered gives null.
        return (SwitchDialect) ShellDialects.byIdIfPresent(dialect).orElse(null);
    }

    public LicensedFeature getLicensedFeature() {
        if (getSwitchDialect().getLicenseFeatureId() != null) {
            return LicenseProvider.get().getFeature(getSwitchDialect().getLicenseFeatureId());
        }
        return null;
    }

    @SneakyThrows
    public SwitchView view() {
        var shell = parent.getStore().getOrStartSession();
        return ((SwitchDialect) shell.getShellDialect()).createView(shell);
    }

    public void restart() {
        view().restart();
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        var view = view();

        var ports = view.getPorts();
        var refs = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
        // The loop position becomes the port's index, which the group provider sorts by, so ports
        // keep the order in which the switch listed them.
        for (var ii = 0; ii < ports.size(); ii++) {
            var info = ports.get(ii);
            var portStore = NswitchPortStore.builder()
                    .group(getSelfEntry().ref())
                    .name(info.getName())
                    .portType(info.getType())
                    .index(ii)
                    .build();
            var e = DataStoreEntry.createNew(portStore);
            e.setStorePersistentState(SwitchPortState.builder()
                    .customName(info.getCustomName())
                    .vlan(info.getVlan())
                    .speed(info.getSpeed())
                    .status(info.getStatus())
                    .build());
            refs.add(e.ref());
        }
        return refs;
    }

    @Override
    public void checkComplete() throws Throwable {
        // The null check runs before the type check and before the parent's own completeness
        // check.
        Validators.nonNull(parent);
        Validators.isType(parent, ShellStore.class);
        parent.checkComplete();
        Validators.nonNull(dialect);
    }

    @Value
    @EqualsAndHashCode(callSuper = true)
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    public static final class NswitchGroupState extends DataStoreState {
        boolean showAll;

        @Override
        public DataStoreState mergeCopy(DataStoreState state) {
            return toBuilder().showAll(showAll).build();
        }
    }
}
