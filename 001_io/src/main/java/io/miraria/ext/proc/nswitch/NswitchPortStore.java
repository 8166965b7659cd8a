/*
 * Represents one port of a switch group as a stored entry whose live state is a SwitchPortState.
 * Enable, shutdown and reset each follow the same order: check the group's license, send one
 * command for this port's name through the group's view, then refresh the group's children. The
 * port holds no connection of its own, so every call goes through the group reference.
 */
package io.miraria.ext.proc.nswitch;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.Validators;

import java.util.Objects;
import java.util.OptionalInt;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@SuperBuilder(toBuilder = true)
@Jacksonized
@JsonTypeName("nswitchPort")
public class NswitchPortStore
    implements FixedChildStore, NameableStore, SelfReferentialStore, StatefulDataStore<SwitchPortState> {
    DataStoreEntryRef<NswitchGroupStore> group;
    Integer index;
    String name;
    String portType;

    /**
     * A null licensed feature skips the check. Otherwise throwIfUnsupported stops the caller
     * before any command is sent.
     */
    public void checkLicense(){
        LicensedFeature licensedFeature = getGroup().getStore().getLicensedFeature();
        if (licensedFeature != null) {
            licensedFeature.throwIfUnsupported();
        }
    }

    /**
     * The raw status text in the stored state is mapped to a PortStatus by the group's switch
     * dialect, so the mapping depends on that dialect.
     */
    public PortStatus getResolvedState() {
        return getGroup().getStore().getSwitchDialect().parsePortStatus(getState().getStatus());
    }

    public void refresh() {
        DataStorage.get().refreshChildren(getGroup().get());
    }

    public void enable() {
        checkLicense();
        group.getStore().getLicensedFeature().throwIfUnsupported();

        var view = group.getStore().view();
        view.enablePort(name);
        refresh();
    }

    public void shutdown() {
        checkLicense();

        var view = group.getStore().view();
        view.disablePort(name);
        refresh();

    }

    public void reset() {
        checkLicense();

        var view = group.getStore().view();
        view.resetPort(name);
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

    /**
     * The id is derived from the name only, so the index plays no part. For the name "a",
     * Objects.hash gives 31 + 97 = 128.
     */
    @Override
    public OptionalInt getFixedId() {
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public Class<SwitchPortState> getStateClass() {
        return SwitchPortState.class;
    }
}
