/*
 * Offers a shutdown action for switch ports, usable on one entry or in batches. Executing it
 * disables the interface by name through the owning group's view, after a license check, and then
 * refreshes the group's children.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.BatchHubProvider;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.action.StoreActionCategory;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class ShutdownPortProvider implements BatchHubProvider<SwitchPortStore>, HubLeafProvider<SwitchPortStore> {

  @Override
  public String getId() {
    // SwitchPortProvider's badge menu matches this id exactly, including its capitalization, so it
    // must not change alone.
    return "shutDownNswitchPort";
  }

  @Override
  public ObservableValue<String> getName(DataStoreEntryRef<SwitchPortStore> store) {
    return AppI18n.observable("shutdownPort");
  }

  @Override
  public ObservableValue<String> getName() {
    return AppI18n.observable("shutdownPort");
  }

  @Override
  public LabelGraphic getIcon(DataStoreEntryRef<SwitchPortStore> store) {
    return new LabelGraphic.IconGraphic("mdi2p-power-off");
  }

  @Override
  public LabelGraphic getIcon() {
    return new LabelGraphic.IconGraphic("mdi2p-power-off");
  }

  @Override
  public Class<?> getApplicableClass() {
    return SwitchPortStore.class;
  }

  @Override
  public boolean requiresValidStore() {
    return true;
  }

  @Override
  public boolean isApplicable(DataStoreEntryRef<SwitchPortStore> ref) {
    return true;
  }

  @Override
  public StoreActionCategory getCategory() {
    return StoreActionCategory.CUSTOM;
  }

  @SuperBuilder
  @Jacksonized
  public static class ShutdownPortAction extends StoreAction<SwitchPortStore> {

    @Override
    public boolean forceConfirmation() {
      return "trunk".equals(ref.getStore().getState().getVlan());
    }

    @Override
    public void executeImpl() {
      // The store already holds the port name and group, so the action needs nothing beyond the
      // ref.
      var p = ref.getStore();
      p.shutdown();
    }
  }
}
