/*
 * Adds a major "instance actions" branch to the hub menu of EC2 instance entries. The branch
 * gathers the generic start, stop, pause and restart actions, the SSM terminal leaf and the VM
 * actions.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.ext.base.store.StorePauseActionProvider;
import io.miraria.ext.base.store.StoreRestartActionProvider;
import io.miraria.ext.base.store.StoreStartActionProvider;
import io.miraria.ext.base.store.StoreStopActionProvider;
import io.miraria.ext.proc.vm.VmActionProvider;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class Ec2InstanceActionsProvider implements HubBranchProvider<Ec2InstanceStore> {

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<Ec2InstanceStore> store) {
        return AppI18n.observable("instanceActions");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<Ec2InstanceStore> store) {
        return new LabelGraphic.IconGraphic("mdi2p-package-variant-closed");
    }

    @Override
    public Class<Ec2InstanceStore> getApplicableClass() {
        return Ec2InstanceStore.class;
    }

    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<Ec2InstanceStore> store) {
        // A new list of new provider objects is built on each call, and the store argument is not
        // used to filter them; whether each action applies is left to the child providers.
        return List.of(
                new StoreStartActionProvider(),
                new StoreStopActionProvider(),
                new StorePauseActionProvider(),
                new StoreRestartActionProvider(),
                new Ec2InstanceSsmTerminalProvider(),
                new VmActionProvider());
    }
}
