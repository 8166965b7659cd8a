/*
 * Supplies the hub leaf that opens an SSM terminal for an EC2 instance entry. createAction wraps
 * the entry reference in an Action. executeImpl resolves the AWS profile two parents up, asks it
 * for a start-session command for the instance id, and launches a terminal with that command.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.app.util.LicenseProvider;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public class AwsEc2InstanceSsmTerminalActionProvider implements HubLeafProvider<AwsEc2InstanceStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<AwsEc2InstanceStore> store) {
        return Action.builder().ref(store).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<AwsEc2InstanceStore> store) {
        return AppI18n.observable("awsEc2InstanceSsmTerminal");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<AwsEc2InstanceStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2c-console");
    }

    @Override
    public Class<AwsEc2InstanceStore> getApplicableClass() {
        return AwsEc2InstanceStore.class;
    }

    @Override
    public String getId() {
        return "awsEc2InstanceSsmTerminal";
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<AwsEc2InstanceStore> {

        @Override
        public void executeImpl() throws Exception {
            // The license check runs before any store lookup, so an unsupported feature throws
            // without touching the profile or launching anything.
            LicenseProvider.get().getFeature("aws").throwIfUnsupported();

            var instance = ref.getStore();
            // The instance's parent is the EC2 group, whose parent is the AWS profile
            var profile = instance.getParent().getStore()
                    .getParent()
                    .getStore()
                    .view();
            // pauseOnExit keeps the terminal open after the session ends, and entry ties the
            // launch to this instance's entry. The command comes from the profile view, not from
            // the instance store.
            TerminalLaunch.builder()
                    .pauseOnExit(true)
                    .entry(ref.get())
                    .title("SSM Terminal")
                    .command(profile.startSession(instance.getInstanceId()))
                    .launch();
        }
    }
}
