/*
 * Adds a major branch to the hub menu of DockerStore entries that groups three compose menu items
 * under the containerActions label and a closed-package icon. Name, icon and children do not
 * depend on which entry is passed in, so every DockerStore entry gets the same branch.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

import javafx.beans.value.ObservableValue;

public class DockerComposeBranchProvider implements HubBranchProvider<DockerStore> {
    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DockerStore> store) {
        return AppI18n.observable("containerActions");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DockerStore> store) {
        return new LabelGraphic.IconGraphic("mdi2p-package-variant-closed");
    }

    @Override
    public Class<DockerStore> getApplicableClass() {
        return DockerStore.class;
    }

    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<DockerStore> store) {
        // Each call builds a new list of three new item providers, always in the order first,
        // second, third.
        return List.of(new ComposeMenuItemFirst(), new ComposeMenuItemSecond(), new ComposeMenuItemThird());
    }
}
