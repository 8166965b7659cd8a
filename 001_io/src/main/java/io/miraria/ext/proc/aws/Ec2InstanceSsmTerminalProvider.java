/*
 * Adds a hub leaf that opens a Systems Manager terminal session on an EC2 instance. createAction
 * only wraps the entry reference in an SsmTerminalAction. When run, the action checks the "aws"
 * licensed feature, climbs from the instance through its group to the profile store, and launches
 * that profile's session-start command for the instance id.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.action.AbstractAction;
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

public final class Ec2InstanceSsmTerminalProvider implements HubLeafProvider<Ec2InstanceStore> {

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<Ec2InstanceStore> store) {
        return AppI18n.observable("awsEc2InstanceSsmTerminal");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<Ec2InstanceStore> store) {
        return new LabelGraphic.IconGraphic("mdi2c-console");
    }

    @Override
    public Class<Ec2InstanceStore> getApplicableClass() {
        return Ec2InstanceStore.class;
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<Ec2InstanceStore> store) {
        // @Jacksonized on the @SuperBuilder class makes Jackson deserialize the action through the
        // same builder used here.
        return SsmTerminalAction.builder().ref(store).build();
    }

    @SuperBuilder
    @Jacksonized
    public static class SsmTerminalAction extends StoreAction<Ec2InstanceStore> {

        @Override
        public void executeImpl() throws Exception {
            // The license check comes first, so an unsupported feature throws before any store
            // lookup or AWS command is built.
            LicenseProvider.get().getFeature("aws").throwIfUnsupported();

            var store = ref.getStore();
            // The instance belongs to a group whose parent is the AWS profile store
            var profileStore = (AwsProfileStore) store.getParent()
                    .getStore()
                    .getParent()
                    .getStore();
            var view = profileStore.view();
            // pauseOnExit keeps the terminal open after the session ends, so its last output stays
            // readable.
            TerminalLaunch.builder()
                    .pauseOnExit(true)
                    .entry(ref.get())
                    .title("SSM Terminal")
                    .command(view.startSession(store.getInstanceId()))
                    .launch();
        }
    }

    @Override
    public String getId() {
        return "awsEc2InstanceSsmTerminal";
    }
}
