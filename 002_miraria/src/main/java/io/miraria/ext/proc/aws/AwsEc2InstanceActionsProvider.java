/*
 * Groups the actions for EC2 instance entries into one major hub branch with a localized name and
 * a package icon. Its only child is the SSM terminal action, created fresh on each getChildren
 * call.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

import javafx.beans.value.ObservableValue;

public class AwsEc2InstanceActionsProvider implements HubBranchProvider<AwsEc2InstanceStore> {

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<AwsEc2InstanceStore> store) {
        return AppI18n.observable("instanceActions");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<AwsEc2InstanceStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2p-package-variant-closed");
    }

    @Override
    public Class<AwsEc2InstanceStore> getApplicableClass() {
        return AwsEc2InstanceStore.class;
    }

    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<AwsEc2InstanceStore> store) {
        // A new provider is created on each call, and List.of returns an immutable list.
        return List.of(new AwsEc2InstanceSsmTerminalActionProvider());
    }
}
