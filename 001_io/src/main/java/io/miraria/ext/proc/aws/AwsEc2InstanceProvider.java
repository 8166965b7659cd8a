/*
 * Shows EC2 instances in the store hub by extending the cloud SSH host provider. Each instance is
 * placed under the group it points to. Instances that are not running are hidden unless that
 * group's state asks to show offline ones. The instance's textual state is mapped to a status
 * level. The editing options show the instance ID as a fixed value and add one toggle, and each
 * change of that toggle is written back as a rebuilt copy of the store. The status line is the
 * parent class's information followed by the instance type.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.SystemState;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.proc.cloud.CloudHostSshProvider;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;

public final class AwsEc2InstanceProvider extends CloudHostSshProvider {

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // The display parent is the group entry referenced by the instance store itself, which is
        // what the hub nests the instance under.
        return store.<Ec2InstanceStore>getStore().asNeeded().getParent().get();
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.AWS_EC2;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        var store = w.getEntry().<Ec2InstanceStore>getStore().asNeeded();
        // A running instance is always shown. For any other state, such as stopped, visibility
        // depends only on the parent group's show-offline flag.
        return ("running".equals(store.getState().getState())
                || store.getParent()
                        .<AwsEc2GroupStore>getStore()
                        .getState()
                        .isShowOffline());
    }

    @Override
    public String getId() {
        return "awsEc2Instance";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(Ec2InstanceStore.class);
    }

    @Override
    protected OptionsBuilder createConnectionOptions(DataStore initialStore) {
        var s = (Ec2InstanceStore) initialStore;
        return new OptionsBuilder().nameAndDescription("awsInstanceId").addStaticString(s.getInstanceId());
    }

    @Override
    protected OptionsBuilder createExtraOptions(Property<DataStore> store) {
        var s = (Ec2InstanceStore) store.getValue();
        // A null useSsm counts as off, so stores built without the field start with the toggle
        // cleared.
        var prop = new SimpleBooleanProperty(s.getUseSsm() != null && s.getUseSsm());
        return new OptionsBuilder()
                .nameAndDescription("awsInstanceUseSsm")
                .documentationLink(DocumentationLink.AWS_EC2_SSM)
                .addToggle(prop)
                .bind(
                        () -> ((Ec2InstanceStore) store.getValue()).toBuilder()
                                .useSsm(prop.get())
                                .build(),
                        store);
    }

    @Override
    protected SystemStateComp.State toSystemState(String state) {
        // For example, pending gives OTHER, while terminated, stopped or any unknown string falls
        // through to FAILURE.
        return switch (state) {
            case "running" -> SystemStateComp.State.SUCCESS;
            case "pending", "stopping" -> SystemStateComp.State.OTHER;
            default -> SystemStateComp.State.FAILURE;
        };
    }

    @Override
    public List<String> formatAdditionalInformation(StoreSection section, SystemState initial) {
        var s = (Ec2InstanceStore) section.getWrapper().getEntry().getStore().asNeeded();
        // The result is copied into an ArrayList so the instance type can be appended after the
        // entries the parent class supplies.
        List<String> info = new ArrayList<>(super.formatAdditionalInformation(section, initial));
        info.add(s.getState().getInstanceType());
        return info;
    }
}
