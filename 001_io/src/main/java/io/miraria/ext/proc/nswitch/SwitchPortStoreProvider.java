/*
 * Describes switch port entries to the hub. Not-connected ports are hidden unless the group
 * state's showAll is set. Ports are shown under their group entry with a coloured state indicator.
 * Search terms and an info line are built from the port state. The indicator and the info line are
 * bindings that are recomputed whenever the wrapper's persistent state changes.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;

public final class SwitchPortStoreProvider implements DataStoreProvider {

    @Override
    public boolean includeInConnectionCount() {
        // Ports are left out of the connection count.
        return false;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.NETWORK_SWITCH;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        NswitchPortStore store = w.getEntry().getStore().asNeeded();
        var state = store.getState();
        // The group's dialect parses the raw status string. A port is hidden only when that parse
        // yields NOT_CONNECTED and showAll is off, so an UNKNOWN or DISABLED port stays visible.
        var hideIfDisabled = store.getGroup().getStore().getSwitchDialect().parsePortStatus(state.getStatus()) == PortStatus.NOT_CONNECTED
                && !store.getGroup().getStore().getState().isShowAll();
        return !hideIfDisabled;
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        var v = Bindings.createObjectBinding(() -> {
            var store = (NswitchPortStore) w.getEntry().getStore();
            // CONNECTED maps to success, DISABLED to failure, and NOT_CONNECTED or UNKNOWN to a
            // neutral state. The switch expression has no default, so it must name every value.
            return switch (store.getResolvedState()) {
                case CONNECTED -> SystemStateComp.State.SUCCESS;
                case NOT_CONNECTED, UNKNOWN -> SystemStateComp.State.OTHER;
                case DISABLED -> SystemStateComp.State.FAILURE;
            };
        }, w.getPersistentState());
        return new SystemStateComp(v);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.COMMAND;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        NswitchPortStore s  = store.getStore().asNeeded();
        // The port is displayed under its group entry.
        return s.getGroup().get();
    }

    @Override
    public String getId() {
        return "nswitchPort";
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "switchPort_icon.svg";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(NswitchPortStore.class);
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        NswitchPortStore s = store.asNeeded();
        // Null fields are dropped, so a port with no state fields is searchable by port type and
        // name only.
        return Stream.of(s.getState().getCustomName(), s.getState().getVlan(), s.getState().getCustomName(), s.getPortType(),  s.getName()).filter(Objects::nonNull).toList();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return Bindings.createStringBinding(
                () -> {
                    var e = section.getWrapper().getEntry();
                    var status = ((NswitchPortStore) e.getStore()).getState().getStatus();
                    // Each present field is wrapped in brackets, and null fields are left out.
                    var statusString = status != null ? "[" + status + "]" : null;
                    var vlan = ((NswitchPortStore) e.getStore()).getState().getVlan();
                    // A VLAN starting with a digit is kept whole, for example "10" becomes "[10]".
                    // Otherwise only its first character is shown, for example "trunk" becomes
                    // "[t]". A null or empty VLAN is left out.
                    var cleanVlan = vlan != null && !vlan.isEmpty() ? "[" + (Character.isDigit(vlan.charAt(0)) ? vlan : vlan.charAt(0)) + "]" : null;
                    var speed = ((NswitchPortStore) e.getStore()).getState().getSpeed();
                    var speedString = speed != null ? "[" + speed + "]" : null;
                    var customNameString = ((NswitchPortStore) e.getStore()).getState().getCustomName();
                    var customName = customNameString != null ? "[" + customNameString + "]" : null;

                    // The parts are joined with single spaces. For example, status "up", VLAN
                    // "10", speed "1G" and no custom name give "[up] [10] [1G]".
                    return Stream.of(statusString, cleanVlan, speedString, customName)
                            .filter(Objects::nonNull)
                            .collect(Collectors.joining(" "));
                },
                section.getWrapper().getPersistentState());
    }
}
