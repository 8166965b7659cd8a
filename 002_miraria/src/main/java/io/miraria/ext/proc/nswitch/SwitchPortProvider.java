/*
 * Registers switch ports as a data store type and decides how each port entry appears in the hub:
 * whether it is listed, which terms search matches, which badges show, and that it nests under its
 * group. Visibility and the running badge both depend on the group's switch dialect turning a
 * port's raw status into a PortConnectionState. The badge opens a menu of the enable, shutdown and
 * reset actions, which it refers to by their ids.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.util.DocumentationLink;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public final class SwitchPortProvider implements DataStoreProvider {

  @Override
  public String getId() {
    return "nswitchPort";
  }

  @Override
  public DocumentationLink getHelpLink() {
    return DocumentationLink.NETWORK_SWITCH;
  }

  @Override
  public List<Class<?>> getStoreClasses() {
    return List.of(SwitchPortStore.class);
  }

  @Override
  public boolean shouldShow(StoreEntryWrapper wrapper) {
      var e = wrapper.getEntry();
      var store = (SwitchPortStore) e.getStore().asNeeded();
      var state = store.getState();
      // Ports with no group, or whose group has no dialect, are hidden. Otherwise a port is shown
      // unless it resolves to NOT_CONNECTED while the group's showAll flag is off.
      if (store.getGroup() != null && store.getGroup().getStore().getSwitchDialect() != null) {
          var resolvedState = store.getGroup().getStore().getSwitchDialect().resolveModel(state.getStatus());
          return resolvedState != PortConnectionState.NOT_CONNECTED || store.getGroup().getStore().getState().isShowAll();
      } else {
          return false;
      }
  }

  @Override
  public List<String> getSearchableTerms(DataStore store) {
    var switchPort = (SwitchPortStore) store.asNeeded();
    var custom = switchPort.getState().getCustomName();
    var vlan = switchPort.getState().getVlan();
    var index = switchPort.getName();
    var cable = switchPort.getState().getCustomName();
    var type = switchPort.getPortType();

    // Null fields are dropped, so a port with no VLAN or custom name can still be found by its
    // name and type.
    return Stream.of(custom, vlan, cable, type, index).filter(Objects::nonNull).toList();
  }

  @Override
  public StoreEntryInformation buildInformation(StoreSection section) {
    var store = (SwitchPortStore) section.getEntry().getStore();
    var state = store.getState();
    var vlan = store.getState().getVlan();
    // A VLAN starting with a digit becomes a label, for example 10 becomes VLAN 10. Any other
    // value is cut to its first character, for example trunk becomes t.
    if (vlan != null) {
      var first = vlan.charAt(0);
      if (Character.isDigit(first)) {
        vlan = "VLAN " + vlan;
      } else {
        vlan = first + "";
      }
    }

    var connState = store.getResolvedState();
    var runningBadge = StoreEntryBadge.ofRunningState(
            state.getStatus(), connState == PortConnectionState.CONNECTED, connState == PortConnectionState.DISABLED);
    // These ids must match getId of the three action providers. No badge is shown when
    // ofRunningState returns null.
    var badge = runningBadge != null
        ? runningBadge.withAction(StoreEntryBadge.Action.providerMenu(
            "enableNswitchPort", "shutDownNswitchPort", "resetNswitchPort"))
        : null;
    return StoreEntryInformation.of(
        badge,
        StoreEntryBadge.ofSetting(vlan),
        StoreEntryBadge.ofSetting(state.getSpeed()),
        StoreEntryBadge.ofSetting(state.getCustomName()));
  }

  @Override
  public DataStoreUsageCategory getUsageCategory() {
    return DataStoreUsageCategory.COMMAND;
  }

  @Override
  public boolean includeInConnectionCount() {
    return false;
  }

  @Override
  public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry entry) {
      var store = (SwitchPortStore) entry.getStore().asNeeded();
      return store.getGroup();
  }

  @Override
  public String getDisplayIconFileName(DataStore store) {
    return "switchPort_icon.svg";
  }
}
