/*
 * Represents one EC2 instance inside an AwsEc2GroupStore and is stored as JSON under the type name
 * "awsEc2Instance". Every AWS call goes through the view of the group's parent store. refreshState
 * looks the instance up by id and merges the result into State, and start and stop poll that
 * state. With useSsm on, SSH uses a generated host alias and a ProxyCommand from that view instead
 * of the instance address. Without SSM, the superclass config and command are used.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.core.KeyValue;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.ThreadHelper;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.host.HostAddressSwitchStore;
import io.miraria.ext.base.identity.IdentitySwitchStore;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.store.PauseableStore;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;

import io.miraria.ext.proc.cloud.CloudHostSshStore;
import io.miraria.ext.proc.cloud.CloudHostSshStoreState;
import io.miraria.ext.proc.ssh.SshConfig;
import io.miraria.ext.proc.tunnel.SshTunnelHost;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Jacksonized
@Getter
@JsonTypeName("awsEc2Instance")
public final class AwsEc2InstanceStore extends CloudHostSshStore<
                AwsEc2GroupStore, AwsEc2InstanceStore.State>
        implements FixedChildStore,
                NameableStore,
                NetworkTunnelStore,
                SelfReferentialStore,
                ShellStore,
                HostAddressSwitchStore,
                PauseableStore,
                StartableStore,
                StoppableStore,
                SshTunnelHost {

    /**
     * Serves both as the AWS lookup filter and as the source of the fixed child id.
     */
    private final String instanceId;
    /**
     * A null value is treated as off by every branch here, yet checkComplete rejects null.
     */
    private final Boolean useSsm;

    @Override
    @SneakyThrows
    protected Optional<SshConfig> buildBaseConfig() {
        // Without SSM there is no extra base SSH config, so only the address-based setup from the
        // superclass applies.
        if (useSsm == null || !useSsm) {
            return Optional.empty();
        }

        var profile = parent.getStore().getParent().getStore()
                .view();
        var options = new ArrayList<KeyValue>();
        // ProxyCommand and User come first, and any global additional options are appended after
        // them.
        options.add(KeyValue.raw("ProxyCommand", profile.getSshCommand(instanceId)));
        options.add(KeyValue.raw("User", getUser().retrieveUsername()));
        var additionalOptions = getAdditionalOptions();
        if (additionalOptions != null) {
            options.addAll(additionalOptions.getGlobalEntry().getConfig());
        }
        return Optional.of(new SshConfig(new SshConfig.HostEntry(distinctConfigHostName(), options)));
    }

    @Override
    protected String distinctConfigHostName() {
        var self = getSelfEntry();
        // Only a registered entry lends its name; each non-word character becomes an underscore,
        // so "web server-1" yields "web_server_1_aws_miraria", while an unregistered entry yields
        // "config_aws_miraria".
        var name = DataStorage.get().getStoreEntries().contains(self)
                ? self.getName().replaceAll("\\W", "_")
                : "config";
        return name + "_aws_miraria";
    }

    @Override
    @SneakyThrows
    public SshConfig toConfigHost() {
        var profile = parent.getStore().getParent().getStore()
                .view();
        // The exported host is rewritten only when the profile's parent uses the default config
        // file and SSM is on; every other case returns the superclass config unchanged.
        var sameDefault = profile.getParent()
                .getConfigFile()
                .equals(AwsCommandView.getDefaultConfigFile());
        if (!sameDefault || useSsm == null || !useSsm) {
            return super.toConfigHost();
        }

        var original = super.toConfigHost();
        // The first host entry's option list is edited in place: HostName and Port are dropped
        // because the ProxyCommand opens the connection to the instance itself.
        var options = original.getConfigEntries().getFirst().getConfig();
        options.removeIf(keyValue -> keyValue.getKey().equals("HostName"));
        options.removeIf(keyValue -> keyValue.getKey().equals("Port"));
        options.add(KeyValue.raw("ProxyCommand", profile.getSshCommand(instanceId)));
        options.add(KeyValue.raw("User", getUser().retrieveUsername()));
        return new SshConfig(new SshConfig.HostEntry(distinctConfigHostName(), options));
    }

    @Override
    protected void adaptShellControl(ShellControl parent) {
        // Every shell opened for this store converts errors through the AWS converter and needs
        // the "aws" licensed feature.
        parent.withExceptionConverter(AwsCommandView.exceptionConverter());
        parent.requireLicensedFeature(LicenseProvider.get().getFeature("aws"));
    }

    @Override
    @SneakyThrows
    public CommandBuilder buildBaseCommand() throws ProcessOutputException {
        if (useSsm == null || !useSsm) {
            return super.buildBaseCommand();
        }

        // Passing true makes the refresh throw unless the instance is running, so the command is
        // never built for a stopped instance.
        refreshState(true);
        // With an identity that has a user, the target becomes "user@alias"; otherwise the bare
        // alias is used.
        var sshUser = identity.unwrap().getUsername().hasUser()
                ? identity.unwrap().getUsername().retrieveUsername() + "@"
                : "";
        var host = sshUser + distinctConfigHostName();
        var b = CommandBuilder.of().addQuoted(host);
        // The profile view's environment is attached so that the ssh process, and the ProxyCommand
        // it launches, run with the AWS settings of that profile.
        b.environment(parent.getStore().getParent().getStore()
                .view()
                .getEnvironment());
        return b;
    }

    @Override
    protected void refreshState(boolean required) throws ProcessOutputException {
        var cmd = parent.getStore().getParent().getStore().view();
        // A lookup by instance id should match exactly one instance; no match and several matches
        // each raise an expected error before the state is touched.
        var instances = cmd.listInstances("Name=instance-id,Values=" + instanceId);
        if (instances.isEmpty()) {
            throw ErrorEventFactory.expected(new IllegalStateException("Instance " + instanceId + " does not exist"));
        }

        if (instances.size() != 1) {
            throw ErrorEventFactory.expected(new IllegalStateException("Ambiguous instance id " + instanceId));
        }

        var instance = instances.getFirst();
        var state = State.builder()
                .instanceName(instance.getInstanceName())
                .instanceType(instance.getInstanceType())
                .address(HostAddress.of(instance.getPublicDnsName(), instance.getPublicIpv4()))
                .state(instance.getState())
                .build();
        // The fetched state is merged into the existing one rather than replacing it, and the
        // running check reads the merged result.
        setState(getState().mergeCopy(state));
        if (required && !"running".equals(getState().getState())) {
            throw ErrorEventFactory.expected(new IllegalStateException("Instance is not running"));
        }
    }

    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
        super.checkComplete();

        Validators.nonNull(parent);
        Validators.isType(parent, AwsEc2GroupStore.class);
        parent.checkComplete();

        Validators.nonNull(instanceId);
        Validators.nonNull(useSsm);
    }

    @Override
    public OptionalInt getFixedId() {
        // The id depends only on instanceId, so the same instance keeps its id when state,
        // identity or other fields change.
        return OptionalInt.of(Objects.hash(instanceId));
    }

    @Override
    public FixedChildStore merge(FixedChildStore newer) {
        // This store's fields win, and only a missing identity is taken from the newer store.
        var n = (AwsEc2InstanceStore) newer;
        return toBuilder()
                .identity(identity != null ? identity : n.identity)
                .build();
    }

    @Override
    public Optional<HostAddressSwitchStore> withAddress(String s) {
        // The state is changed in place with the new address value, and empty is returned because
        // no new store object is produced.
        var newState = getState().toBuilder()
                .address(getState().getAddress().withValue(s))
                .build();
        setState(newState);
        return Optional.empty();
    }

    @Override
    public String getName() {
        // The display name is the instance name from the last refreshed state, not a stored field.
        return getState().getInstanceName();
    }

    @Override
    public boolean supportsGateway() {
        // SSM connections go through the ProxyCommand alias, so a gateway is offered only when SSM
        // is off.
        if (useSsm != null && useSsm) {
            return false;
        }

        return true;
    }

    @Override
    public Class<State> getStateClass() {
        return State.class;
    }

    @Override
    public void pause() throws Exception {
        // The license is checked before any AWS call; refreshing with false records the new state
        // without failing on a non-running instance.
        LicenseProvider.get().getFeature("aws").throwIfUnsupported();
        var cmd =
                parent.getStore().getParent().getStore().view();
        cmd.hibernateInstances(instanceId);
        refreshState(false);
    }

    @Override
    public void start() throws Exception {
        LicenseProvider.get().getFeature("aws").throwIfUnsupported();
        var cmd =
                parent.getStore().getParent().getStore().view();
        cmd.startInstances(instanceId);

        // Wait for it to come online
        int maxAttempts = 20;
        for (int i = 0; i < maxAttempts; i++) {
            refreshState(false);
            var pending = "pending".equals(getState().getState());
            if (!pending) {
                break;
            }

            ThreadHelper.sleep(2000);
        }
    }

    @Override
    public void stop() throws Exception {
        LicenseProvider.get().getFeature("aws").throwIfUnsupported();
        // Any open session is stopped before the instance is stopped, and polling then allows 25
        // attempts of 2 seconds each, about 50 seconds in total.
        stopSessionIfNeeded();
        var cmd =
                parent.getStore().getParent().getStore().view();
        cmd.stopInstances(instanceId);

        // Wait for it to finish stopping
        int maxAttempts = 25;
        for (int i = 0; i < maxAttempts; i++) {
            refreshState(false);
            var stopping = "stopping".equals(getState().getState());
            if (!stopping) {
                break;
            }

            ThreadHelper.sleep(2000);
        }
    }

    @Override
    public IdentitySwitchStore withIdentity(IdentityValue identityValue) {
        // A new store is returned with the identity replaced, leaving this one unchanged.
        return toBuilder().identity(identityValue).build();
    }

    @SuperBuilder(toBuilder = true)
    @Getter
    @Jacksonized
    @EqualsAndHashCode(callSuper = true)
    public static class State extends CloudHostSshStoreState {

        private final String instanceName;
        private final String instanceType;

        @Override
        public State mergeCopy(DataStoreState newState) {
            // The argument must be a State; the merge starts from a copy of this state and
            // overlays the newer values field by field.
            var n = (State) newState;
            var b = toBuilder();
            mergeBuilder(n, b);
            return b.build();
        }

        protected void mergeBuilder(State newer, State.StateBuilder<?, ?> b) {
            super.mergeBuilder(newer, b);
            // Name and type are combined with useNewer after the superclass has merged its own
            // fields into the same builder.
            b.instanceName(useNewer(instanceName, newer.instanceName));
            b.instanceType(useNewer(instanceType, newer.instanceType));
        }
    }
}
