/*
 * Adds a major show-status action to switch port entries that opens a SwitchPortDialog for the
 * chosen port. It is not a batch provider, so it acts on one port at a time.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.action.StoreActionCategory;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class StatusPortProvider implements HubLeafProvider<SwitchPortStore> {

  @Override
  public StoreActionCategory getCategory() {
    return StoreActionCategory.CUSTOM;
  }

  @Override
  public Class<?> getApplicableClass() {
    return SwitchPortStore.class;
  }

  @Override
  public boolean isMajor() {
    return true;
  }

  @Override
  public ObservableValue<String> getName(DataStoreEntryRef<SwitchPortStore> ref) {
    return AppI18n.observable("showStatus");
  }

  @Override
  public LabelGraphic getIcon(DataStoreEntryRef<SwitchPortStore> ref) {
    return new LabelGraphic.IconGraphic("mdi2m-magnify-expand");
  }

  @Override
  public String getId() {
    return "statusNswitchPort";
  }

  @SuperBuilder
  @Jacksonized
  public static class StatusPortAction extends StoreAction<SwitchPortStore> {

    @Override
    public void executeImpl() {
      // No license check runs here, unlike enable, shutdown and reset. The dialog is built
      // straight from the entry ref.
      new SwitchPortDialog(ref).show();
    }
  }
}
