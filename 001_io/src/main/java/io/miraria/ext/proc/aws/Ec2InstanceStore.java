/*
 * Models one EC2 instance as an SSH-capable host store whose parent is an EC2 group inside an AWS
 * profile store; every AWS call goes through the grandparent profile's command view. refreshState
 * asks that view for the instance matching instanceId and merges its name, type, public DNS
 * address and run state into the stored state. useSsm switches connection building between plain
 * SSH and an ssh config host entry that reaches the instance through an SSM ProxyCommand. Start,
 * stop and pause send lifecycle commands through the view and then refresh; start and stop also
 * poll.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.core.JsonProcessingException;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.ThreadHelper;
import io.miraria.app.util.Validators;
import io.miraria.core.KeyValue;
import io.miraria.ext.base.host.HostAddressSwitchStore;
import io.miraria.ext.base.identity.IdentitySwitchStore;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.store.PauseableStore;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;
import io.miraria.ext.proc.cloud.CloudHostSshStore;
import io.miraria.ext.proc.cloud.CloudHostSshStoreState;
import io.miraria.ext.proc.ssh.SshConfig;
import io.miraria.ext.proc.tunnel.SshTunnelHostStore;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode(callSuper = true)
@JsonTypeName("awsEc2Instance")
public final class Ec2InstanceStore
        extends CloudHostSshStore<AwsEc2GroupStore, Ec2InstanceStore.Ec2InstanceState>
        implements FixedChildStore,
                NameableStore,
                NetworkTunnelStore,
                SelfReferentialStore,
                ShellStore,
                HostAddressSwitchStore,
                PauseableStore,
                StartableStore,
                StoppableStore,
                SshTunnelHostStore {

    private final String instanceId;
    /**
     * A null useSsm is treated like false by every branch below; checkComplete rejects null.
     */
    private final Boolean useSsm;

    @Override
    protected void adaptShellControl(ShellControl sc) {
        sc.withExceptionConverter(AwsCommandView.exceptionConverter());
        sc.requireLicensedFeature(LicenseProvider.get().getFeature("aws"));
    }

    @Override
    protected void refreshState(boolean retrieve) throws JsonProcessingException {
        var ps = (AwsProfileStore) parent.getStore().getParent().getStore();
        var view = ps.view();
        // The filter for an id such as i-0abc is "Name=instance-id,Values=i-0abc", so the result
        // should hold one instance.
        var instances = view.listInstances("Name=instance-id,Values=" + instanceId);

        if (instances.isEmpty()) {
            throw ErrorEventFactory.expected(new IllegalStateException("Instance " + instanceId + " does not exist"));
        }

        // More than one match is reported as ambiguous rather than picking the first.
        if (instances.size() != 1) {
            throw ErrorEventFactory.expected(new IllegalStateException("Ambiguous instance id " + instanceId));
        }

        var instance = instances.getFirst();
        var newState = Ec2InstanceState.builder()
                .instanceName(instance.getInstanceName())
                .instanceType(instance.getInstanceType())
                .address(HostAddress.of(instance.getPublicDnsName()))
                .state(instance.getState())
                .build();
        // The new values are merged into a copy of the current state, so inherited state fields
        // are carried into the copy and the merge rules decide which value wins.
        setState(getState().mergeCopy(newState));
        // The state is stored before this check, so a stopped instance still shows its fresh state
        // when retrieve makes the call fail.
        if (retrieve && !"running".equals(getState().getState())) {
            throw ErrorEventFactory.expected(new IllegalStateException("Instance is not running"));
        }
    }

    @Override
    protected String distinctConfigHostName() {
        // Appending "_aws" keeps this store's ssh config host name distinct from the one the
        // superclass would produce.
        return super.distinctConfigHostName() + "_aws";
    }

    @Override
    @SneakyThrows
    protected Optional<SshConfig> buildBaseConfig() {
        if (useSsm == null || !useSsm) {
            return Optional.empty();
        }

        var s = (AwsProfileStore) parent.getStore().getParent().getStore();
        var view = s.view();
        // With SSM, the connection is tunneled through a proxy command instead of a direct host
        var config = new ArrayList<KeyValue>();
        config.add(new KeyValue("ProxyCommand", view.sshCommand(instanceId)));
        // @SneakyThrows lets checked exceptions from the username or command lookups escape
        // undeclared; user options from the default entry are appended after ProxyCommand and
        // User.
        config.add(new KeyValue("User", getUser().retrieveUsername()));
        var base = this.getAdditionalOptions();
        if (base != null) {
            config.addAll(base.getDefaultEntry().getConfig());
        }

        return Optional.of(new SshConfig(new SshConfig.HostEntry(distinctConfigHostName(), config)));
    }

    @Override
    @SneakyThrows
    public CommandBuilder buildBaseCommand() throws JsonProcessingException {
        if (useSsm == null || !useSsm) {
            return super.buildBaseCommand();
        }

        // Passing true throws unless the instance is "running", so no SSM command is built for a
        // stopped instance.
        refreshState(true);
        var hostName = distinctConfigHostName();
        // The ssh target is user@host when the identity has a username, for example "ec2-user@"
        // plus the "_aws" host name, otherwise the host name alone.
        var fullName =
                (identity.unwrap().getUsername().hasUser()
                                ? identity.unwrap().getUsername().retrieveUsername() + "@"
                                : "")
                        + hostName;
        var cmd = CommandBuilder.of().addQuoted(fullName);

        var profileStore = (AwsProfileStore) parent.getStore().getParent().getStore();
        var view = profileStore.view();
        // The profile view's environment is attached so the ssh process, and the ProxyCommand it
        // starts, runs with it.
        cmd.environment(view.environment());
        return cmd;
    }

    @Override
    @SneakyThrows
    public SshConfig toConfigHost() {
        var s = (AwsProfileStore) parent.getStore().getParent().getStore();
        var view = s.view();
        // The SSM host entry is only written when the default AWS config file is used
        if (!view.getOwner().getConfigFile().equals(AwsCommandView.defaultConfigPath())
                || useSsm == null
                || !useSsm) {
            return super.toConfigHost();
        }

        // Only the first host entry from the superclass is reused, and its config list is edited
        // in place: the direct HostName and Port are removed before the proxy and user are added.
        var hostEntry = super.toConfigHost().getHostEntries().getFirst();
        var config = hostEntry.getConfig();
        config.removeIf(keyValue -> keyValue.getKey().equals("HostName"));
        config.removeIf(keyValue -> keyValue.getKey().equals("Port"));
        config.add(new KeyValue("ProxyCommand", view.sshCommand(instanceId)));
        config.add(new KeyValue("User", getUser().retrieveUsername()));
        SshConfig cfg = new SshConfig(new SshConfig.HostEntry(distinctConfigHostName(), config));
        return cfg;
    }

    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
        super.checkComplete();
        // Order matters: parent is checked for null before its type, and only then is its own
        // validation run.
        Validators.nonNull(parent);
        Validators.isType(parent, AwsEc2GroupStore.class);
        parent.checkComplete();
        Validators.nonNull(instanceId);
        Validators.nonNull(useSsm);
    }

    @Override
    public Optional<HostAddressSwitchStore> withAddress(String address) {
        var newState = getState().toBuilder()
                .address(getState().getAddress().withValue(address))
                .build();
        setState(newState);
        // The address change is applied to this store's state, so no new store is returned.
        return Optional.empty();
    }

    @Override
    public String getName() {
        return getState().getInstanceName();
    }

    @Override
    public boolean supportsGateway() {
        // Gateway support is lost only when SSM is enabled.
        if (useSsm == null || !useSsm) {
            return true;
        }

        return false;
    }

    @Override
    public Class<Ec2InstanceState> getStateClass() {
        return Ec2InstanceState.class;
    }

    @Override
    public void pause() throws Exception {
        LicenseProvider.get().getFeature("aws").throwIfUnsupported();

        var profileStore = (AwsProfileStore) parent.getStore().getParent().getStore();
        var view = profileStore.view();
        // Hibernation is followed by a single refresh with no polling.
        view.hibernateInstance(instanceId);
        refreshState(false);
    }

    @Override
    public void start() throws Exception {
        LicenseProvider.get().getFeature("aws").throwIfUnsupported();

        var profileStore = (AwsProfileStore) parent.getStore().getParent().getStore();
        var view = profileStore.view();
        view.startInstance(instanceId);
        // Polls at most 20 times with 2000 ms sleeps, about 40 seconds, while the state is
        // "pending"; if it is still pending afterwards, the method returns without error.
        for (int i = 0; i < 20; i++) {
            refreshState(false);
            if (!"pending".equals(getState().getState())) {
                break;
            }

            ThreadHelper.sleep(2000);
        }
    }

    @Override
    public void stop() throws Exception {
        LicenseProvider.get().getFeature("aws").throwIfUnsupported();

        var profileStore = (AwsProfileStore) parent.getStore().getParent().getStore();
        var view = profileStore.view();
        view.stopInstance(instanceId);
        // Same polling as start, but up to 25 rounds, about 50 seconds, while the state reads
        // "stopping".
        for (int i = 0; i < 25; i++) {
            refreshState(false);
            if (!"stopping".equals(getState().getState())) {
                break;
            }

            ThreadHelper.sleep(2000);
        }
    }

    @Override
    public IdentitySwitchStore withIdentity(IdentityValue id) {
        // Returns a modified copy; this store keeps its old identity.
        return this.toBuilder().identity(id).build();
    }

    @Override
    public OptionalInt getFixedId() {
        // The fixed id depends only on instanceId, so a rediscovered instance with the same id
        // maps to the same child.
        return OptionalInt.of(Objects.hash(instanceId));
    }

    @Override
    public FixedChildStore merge(FixedChildStore other) {
        var o = (Ec2InstanceStore) other;
        // Keeps this store's identity unless it is null, then takes the other's; every other field
        // comes from this store.
        var newId = this.identity != null ? identity : o.identity;
        return toBuilder().identity(newId).build();
    }

    @Override
    public String toString() {
        return "AwsEc2InstanceStore(super=" + super.toString() + ", instanceId=" + getInstanceId() + ", useSsm="
                + getUseSsm() + ")";
    }

    /**
     * Adds the instance name and type to the inherited cloud host state; mergeCopy casts its
     * argument, so merging any other state type throws.
     */
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Getter
    @EqualsAndHashCode(callSuper = true)
    public static class Ec2InstanceState extends CloudHostSshStoreState {

        private final String instanceName;
        private final String instanceType;

        @Override
        public Ec2InstanceState mergeCopy(DataStoreState state) {
            var o = (Ec2InstanceState) state;
            var builder = toBuilder();
            mergeBuilder(o, builder);
            return builder.build();
        }

        protected void mergeBuilder(Ec2InstanceState o, Ec2InstanceStateBuilder<?, ?> builder) {
            super.mergeBuilder(o, builder);
            // Each field is combined through the inherited useNewer rule after the superclass has
            // merged its own fields into the same builder.
            builder.instanceName(useNewer(instanceName, o.instanceName));
            builder.instanceType(useNewer(instanceType, o.instanceType));
        }
    }
}
