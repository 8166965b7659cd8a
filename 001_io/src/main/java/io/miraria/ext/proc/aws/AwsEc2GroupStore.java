/*
 * Represents the compute-instance group under one cloud profile and fills it with a child entry
 * per instance that the profile's view reports. Children are listed without a filter, each
 * becoming a new instance entry that points back to this group, runs through the local gateway,
 * and has its persistent state seeded with the name, type, public address and state read from the
 * same listing. Completeness requires a parent that is a profile store which is itself complete,
 * and the extra state holds only a show-offline flag.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.core.JsonProcessingException;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.GroupStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.cloud.CloudHostStore;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.NonFinal;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("awsEc2Group")
@Value
@Jacksonized
@SuperBuilder
public class AwsEc2GroupStore
        implements DataStore,
                FixedChildStore,
                FixedHierarchyStore,
                GroupStore<AwsProfileStore>,
                SelfReferentialStore,
                StatefulDataStore<AwsEc2GroupStore.State>,
                CloudHostStore {

    /**
     * Profile whose command view supplies the instance listing; checkComplete requires it to be a
     * non-null profile store.
     */
    DataStoreEntryRef<AwsProfileStore> parent;

    @Override
    public OptionalInt getFixedId() {
        return OptionalInt.of(2);
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren()
            throws JsonProcessingException {
        // Each call runs a fresh unfiltered listing and builds new entries, so the children
        // reflect the account at that moment.
        var list = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
        var view = parent.getStore().view();
        list.addAll(view.listInstances(null).stream().map(instance -> {
            var ec2Store = Ec2InstanceStore.builder()
                    .parent(getSelfEntry().ref())
                    .instanceId(instance.getInstanceId())
                    .identity(IdentityValue.ofBreakout(getSelfEntry()))
                    .gateway(DataStorage.get()
                            .local()
                            .ref())
                    .useGatewayWithProxyJump(false)
                    .build();
            // The display name falls back to the instance id when the instance has no name tag.
            var entry = DataStoreEntry.createNew(
                    instance.getInstanceName() != null ? instance.getInstanceName() : instance.getInstanceId(), ec2Store);
            entry.setStorePersistentState(Ec2InstanceStore.Ec2InstanceState.builder()
                    .instanceName(instance.getInstanceName())
                    .instanceType(instance.getInstanceType())
                    .address(HostAddress.of(instance.getPublicDnsName()))
                    .state(instance.getState())
                    .build());
            return entry.ref();
        }).toList());
        return list;
    }

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(parent);
        Validators.isType(parent, AwsProfileStore.class);
        parent.checkComplete();
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHost() {
        return DataStorage.get().local().ref();
    }

    @EqualsAndHashCode(callSuper = true)
    @Value
    @NonFinal
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    public static class State extends DataStoreState {

        boolean showOffline;

        /**
         * Builds the result from this state's own values through toBuilder.
         */
        @Override
        public DataStoreState mergeCopy(DataStoreState state) {
            return toBuilder().showOffline(showOffline).build();
        }
    }
}
