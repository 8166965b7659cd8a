/*
 * Connects EC2 instance stores to the hub's entry list and detail view. Entries are shown only
 * when the instance state is "running" or the owning group's state allows offline entries. The
 * option panels show the instance id read-only and offer an SSM toggle. The toggle writes back by
 * rebuilding the store. The entry's information gets running-state, address and instance-type
 * badges on top of the superclass information.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.SystemState;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.util.DocumentationLink;

import io.miraria.ext.proc.cloud.CloudHostSshStoreState;
import io.miraria.ext.proc.cloud.CloudSshHostProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;

public final class AwsEc2InstanceProvider extends CloudSshHostProvider {

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry entry) {
        // The entry's store is resolved with asNeeded and cast, so the provider assumes only
        // AwsEc2InstanceStore entries reach it; the group it sits under becomes the display
        // parent.
        var store = entry.getStore().asNeeded();
        var instance = (AwsEc2InstanceStore) store;
        return instance.getParent();
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.AWS_EC2;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper entry) {
        var instance = (AwsEc2InstanceStore) entry.getEntry().getStore().asNeeded();
        // Any state other than exactly "running" falls through to the group's flag: a "stopped"
        // instance under a group whose state has isShowOffline false is hidden.
        if ("running".equals(instance.getState().getState())) {
            return true;
        }

        if (instance.getParent().getStore()
                .getState().isShowOffline()) {
            return true;
        }

        return false;
    }

    @Override
    public String getId() {
        return "awsEc2Instance";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(AwsEc2InstanceStore.class);
    }

    @Override
    protected OptionsBuilder buildStoreOptions(DataStore store) {
        var instance = (AwsEc2InstanceStore) store;
        return new OptionsBuilder().nameAndDescription("awsInstanceId").addStaticString(instance.getInstanceId());
    }

    @Override
    protected OptionsBuilder buildExtraOptions(Property<DataStore> store) {
        var instance = (AwsEc2InstanceStore) store.getValue();
        // A null useSsm starts the toggle as off, matching how the store treats null.
        var useSsm = new SimpleBooleanProperty(instance.getUseSsm() != null && instance.getUseSsm());
        return new OptionsBuilder()
                .nameAndDescription("awsInstanceUseSsm")
                .documentationLink(DocumentationLink.AWS_EC2_SSM)
                .addToggle(useSsm)
                .bind(
                        () -> {
                            // The bind re-reads store.getValue() instead of reusing the captured
                            // instance, so edits made to the store after the panel was built are
                            // kept and only useSsm is replaced.
                            return ((AwsEc2InstanceStore) store.getValue())
                                    .toBuilder()
                                    .useSsm(useSsm.get())
                                    .build();
                        },
                        store);
    }

    @Override
    public StoreEntryInformation buildAdditionalInformation(StoreSection section, SystemState systemState) {
        var instance = (AwsEc2InstanceStore) section.getEntry().getStore().asNeeded();
        var superInfo = super.buildAdditionalInformation(section, systemState);
        // The system state is cast without a check, so callers must pass the cloud host state; its
        // running flag and address feed the first two badges, while the type comes from the
        // store's own state.
        var state = (CloudHostSshStoreState) systemState;
        return superInfo.append(
                StoreEntryInformation.of(
                        StoreEntryBadge.ofRunningState(state.getState(), "Running", "Stopped"),
                        StoreEntryBadge.ofDynamicAddress(state.getAddress()),
                        StoreEntryBadge.ofSetting(instance.getState().getInstanceType())));
    }
}
