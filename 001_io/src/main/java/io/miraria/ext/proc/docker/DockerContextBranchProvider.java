/*
 * Groups the actions for DockerContextStore entries under one hub branch, with a localized name
 * and a Docker icon. getChildren builds the child list on each call, and the inspect action is its
 * only entry. isMajor returns true for every store.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class DockerContextBranchProvider implements HubBranchProvider<DockerContextStore> {

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DockerContextStore> store) {
        return AppI18n.observable("dockerContextActions");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DockerContextStore> store) {
        return new LabelGraphic.IconGraphic("mdi2d-docker");
    }

    @Override
    public Class<DockerContextStore> getApplicableClass() {
        return DockerContextStore.class;
    }

    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<DockerContextStore> store) {
        // A new provider is created on every call, so no state is shared between menus built for
        // different contexts.
        return List.of(new DockerContextInspectActionProvider());
    }
}
