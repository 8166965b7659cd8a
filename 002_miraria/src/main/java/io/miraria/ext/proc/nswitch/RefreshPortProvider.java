/*
 * Adds a major refresh action to each switch port entry. Instead of reloading the port alone, it
 * rebuilds the children of the port's owning group, so all sibling ports are reloaded together.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreActionCategory;
import io.miraria.app.hub.action.impl.RefreshChildrenHubLeafProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

public final class RefreshPortProvider implements HubLeafProvider<SwitchPortStore> {

  @Override
  public StoreActionCategory getCategory() {
    return StoreActionCategory.CONFIGURATION;
  }

  @Override
  public boolean isMajor() {
    return true;
  }

  @Override
  public Class<?> getApplicableClass() {
    return SwitchPortStore.class;
  }

  @Override
  public AbstractAction createAction(DataStoreEntryRef<SwitchPortStore> ref) {
    // The ref given to the refresh action is the group, not the port, so getGroup must be non-null
    // here, as checkComplete on SwitchPortStore requires.
    return RefreshChildrenHubLeafProvider.Action.builder()
        .ref(ref.getStore().getGroup().asNeeded())
        .build();
  }

  @Override
  public ObservableValue<String> getName(DataStoreEntryRef<SwitchPortStore> ref) {
    return AppI18n.observable("refresh");
  }

  @Override
  public LabelGraphic getIcon(DataStoreEntryRef<SwitchPortStore> ref) {
    return new LabelGraphic.IconGraphic("mdi2r-refresh");
  }
}
