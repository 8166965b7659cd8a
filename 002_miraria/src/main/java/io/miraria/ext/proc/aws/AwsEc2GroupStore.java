/*
 * Models an EC2 instance group that sits under an AWS profile entry. listChildren asks the parent
 * profile's view for instances and turns each one into a new AwsEc2InstanceStore entry. That
 * entry's parent is this group's own entry, and its persistent state is filled in from the
 * listing. The nested State holds one flag, showOffline, which enableShowAll sets and the
 * provider's toggle reads and writes. Equality and hashing use only the parent reference, so the
 * state plays no part in them.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.GroupStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.cloud.CloudStore;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@SuperBuilder
@Jacksonized
@JsonTypeName("awsEc2Group")
public class AwsEc2GroupStore
        implements DataStore,
                FixedChildStore,
                FixedHierarchyStore,
                GroupStore<AwsProfileStore>,
                SelfReferentialStore,
                StatefulDataStore<AwsEc2GroupStore.State>,
                CloudStore {

    /**
     * Reference to the owning AWS profile entry. checkComplete requires it to be non-null and of
     * type AwsProfileStore, and listChildren reads the instance list through it.
     */
    DataStoreEntryRef<AwsProfileStore> parent;

    @Override
    public void enableShowAll() {
        // Rebuilds the state with toBuilder so the other fields carry over and only showOffline
        // becomes true.
        setState(getState().toBuilder().showOffline(true).build());
    }

    @Override
    public OptionalInt getFixedId() {
        return OptionalInt.of(2);
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws ProcessOutputException {
        var list = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
        var view = parent.getStore().view();
        var instances = view.listInstances(null);
        list.addAll(instances.stream()
                .map(ec2Instance -> {
                    // Each child points back at this group's entry as its parent and takes its
                    // identity by breakout from that entry. It connects on port 22 through the
                    // local gateway, without ProxyJump.
                    var instanceStore = AwsEc2InstanceStore.builder()
                            .parent(getSelfEntry().ref())
                            .instanceId(ec2Instance.getInstanceId())
                            .identity(IdentityValue.ofBreakout(getSelfEntry()))
                            .gateway(DataStorage.get().local().ref())
                            .port(22)
                            .useGatewayWithProxyJump(false)
                            .build();
                    // The display name falls back to the instance id when the listing has no name,
                    // so an unnamed instance is shown by its id.
                    var entry = DataStoreEntry.createNew(
                            ec2Instance.getInstanceName() != null ? ec2Instance.getInstanceName() : ec2Instance.getInstanceId(),
                            instanceStore);

                    var state = AwsEc2InstanceStore.State.builder()
                            .instanceName(ec2Instance.getInstanceName())
                            .instanceType(ec2Instance.getInstanceType())
                            .address(HostAddress.of(
                                    ec2Instance.getPublicDnsName(),
                                    ec2Instance.getPublicIpv4()))
                            .state(ec2Instance.getState())
                            .build();
                    // Stores the listed name, type, address and run state on the new entry, so the
                    // entry carries these details from the start.
                    entry.setStorePersistentState(state);
                    return entry.<AwsEc2InstanceStore>ref();
                })
                .toList());
        return list;
    }

    @Override
    public void checkComplete() throws Throwable {
        // The null check comes first so a missing parent fails here rather than in the type check.
        // The parent's own checkComplete then validates the profile in turn.
        Validators.nonNull(parent);
        Validators.isType(parent, AwsProfileStore.class);
        parent.checkComplete();
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHost() {
        return DataStorage.get().local().ref();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AwsEc2GroupStore)) return false;
        final AwsEc2GroupStore other = (AwsEc2GroupStore) o;
        final Object this$parent = this.getParent();
        final Object other$parent = other.getParent();
        if (this$parent == null ? other$parent != null : !this$parent.equals(other$parent)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Only parent feeds the hash, matching equals. With a null parent the result is 1*59+43 =
        // 102.
        final int PRIME = 59;
        int result = 1;
        final Object $parent = this.getParent();
        result = result * PRIME + ($parent == null ? 43 : $parent.hashCode());
        return result;
    }

    /**
     * Per-entry state. showOffline starts false under the builder default and is set by
     * enableShowAll or by the provider's children toggle.
     */
    @Value
    @Jacksonized
    @SuperBuilder(toBuilder = true)
    @EqualsAndHashCode(callSuper = true)
    public static class State extends DataStoreState {

        boolean showOffline;

        @Override
        public DataStoreState mergeCopy(DataStoreState newer) {
            return toBuilder().showOffline(showOffline).build();
        }
    }
}
