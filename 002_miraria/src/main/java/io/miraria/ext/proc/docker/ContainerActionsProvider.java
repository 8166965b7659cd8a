/*
 * Groups container-related actions under one branch in the hub menu of compose project stores. The
 * branch shows the "containerActions" label with a docker icon. getChildren supplies its nested
 * entries, currently just the logs action.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class ContainerActionsProvider implements HubBranchProvider<DockerComposeProjectStore> {

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DockerComposeProjectStore> store) {
        return AppI18n.observable("containerActions");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DockerComposeProjectStore> store) {
        return new LabelGraphic.IconGraphic("mdi2d-docker");
    }

    @Override
    public Class<DockerComposeProjectStore> getApplicableClass() {
        return DockerComposeProjectStore.class;
    }

    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<DockerComposeProjectStore> store) {
        // Built with List.of, so a new immutable list comes back on each call. Another nested
        // action for compose projects would be added to this list.
        return List.of(new LogsActionProvider());
    }
}
