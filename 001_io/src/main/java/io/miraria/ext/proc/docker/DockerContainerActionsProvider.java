/*
 * Groups container lifecycle actions under one major Docker menu: start, stop, pause, restart and
 * the compose logs action.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.ext.base.store.StorePauseActionProvider;
import io.miraria.ext.base.store.StoreRestartActionProvider;
import io.miraria.ext.base.store.StoreStartActionProvider;
import io.miraria.ext.base.store.StoreStopActionProvider;

import java.util.List;

import javafx.beans.value.ObservableValue;

/**
 * getApplicableClass limits this branch to entries whose store is a DockerContainerStore.
 */
public class DockerContainerActionsProvider implements HubBranchProvider<DockerContainerStore> {

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DockerContainerStore> ref) {
        return AppI18n.observable("containerActions");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DockerContainerStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2d-docker");
    }

    @Override
    public Class<DockerContainerStore> getApplicableClass() {
        return DockerContainerStore.class;
    }

    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<DockerContainerStore> ref) {
        // Each call creates a new set of providers in this fixed menu order, so the submenu always
        // lists start, stop, pause, restart and logs.
        return List.of(
                new StoreStartActionProvider(),
                new StoreStopActionProvider(),
                new StorePauseActionProvider(),
                new StoreRestartActionProvider(),
                new DockerComposeProjectLogsActionProvider());
    }
}
