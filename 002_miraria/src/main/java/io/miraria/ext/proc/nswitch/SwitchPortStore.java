/*
 * Immutable, serializable description of one port on a network switch, identified by its name
 * within the owning group store. Enable, shutdown and reset follow the same order: check the
 * group's license, call the group's view with the port name, then refresh the group's children so
 * the new state is loaded. Live state is held separately as SwitchPortState and resolved through
 * the group's switch dialect.
 */
package io.miraria.ext.proc.nswitch;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.util.Validators;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("nswitchPort")
@SuperBuilder(toBuilder = true)
@Jacksonized
@Value
public class SwitchPortStore implements FixedChildStore, NameableStore, SelfReferentialStore, StatefulDataStore<SwitchPortState> {

    DataStoreEntryRef<NswitchGroupStore> group;
    Integer index;
    String name;
    String portType;

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(group);
    }

    public void checkLicense() {
        var feat = getGroup().getStore().getLicensedFeature();
        // A null licensed feature means no restriction. Otherwise throwIfUnsupported stops the
        // operation before the switch is touched.
        if (feat != null) {
            feat.throwIfUnsupported();
        }
    }

    public PortConnectionState getResolvedState() {
        // Without a group the state is UNKNOWN. With a group, the group's dialect maps the port's
        // raw status to a state.
        if (getGroup() != null) {
            var switchDialect = getGroup().getStore().getSwitchDialect();
            SwitchPortState portState = getState();
            return switchDialect.resolveModel(portState.getStatus());
        } else {
            return PortConnectionState.UNKNOWN;
        }
    }

    public void refresh() {
        DataStorage.get()
            .refreshChildren(getGroup().get());
    }

    public void enable() {
        checkLicense();
        var view = group.getStore().view();
        view.enableInterface(name);
        refresh();
    }

    public void shutdown() {
        checkLicense();
        var view = group.getStore().view();
        view.disableInterface(name);
        refresh();
    }

    public void reset() {
        checkLicense();
        var view = group.getStore().view();
        view.resetInterface(name);
        refresh();
    }

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(index);
        Validators.nonNull(group);
        Validators.isType(group, NswitchGroupStore.class);
        group.checkComplete();
        Validators.nonNull(name);
    }

    @Override
    public OptionalInt getFixedId() {
        // The fixed id is the hash of the name alone, so index plays no part in it, and two ports
        // with the same name get the same id.
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public Class<SwitchPortState> getStateClass() {
        return SwitchPortState.class;
    }
}
