/*
 * Represents one libvirt domain that is reached through a hypervisor entry, and keeps its cached
 * VmState up to date. Start, stop, pause and guest refreshes all go through the hypervisor's
 * command view, and each one ends in refreshVmState so the running flag follows virsh's state
 * string. updateGuestState then resolves an IP and tests SSH reachability. If SSH does not answer,
 * it runs a command inside the guest through the QEMU guest agent, using guestExecPredicate, which
 * in turn uses readPid and readExit. The domain name is the key that every virsh call and the
 * fixed child id share.
 */
package io.miraria.ext.proc.virsh;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.ThreadHelper;
import io.miraria.app.util.Validators;
import io.miraria.core.FailableFunction;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.base.store.PauseableStore;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;
import io.miraria.ext.proc.ssh.SshConfigUtil;
import io.miraria.ext.proc.util.ExecPredicates;
import io.miraria.ext.proc.vm.VmGuestExec;
import io.miraria.ext.proc.vm.VmSshStore;
import io.miraria.ext.proc.vm.VmState;

import java.util.Objects;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@Value
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonTypeName("virshDomain")
public class VirshDomainStore extends VmSshStore<VmState>
        implements FixedChildStore, NameableStore, PauseableStore, StartableStore, StoppableStore {

    /**
     * Link to the hypervisor entry whose connection URI and command view every virsh call here
     * uses. checkComplete requires it to hold a VirshHypervisorStore, and the casts below rely on
     * that.
     */
    @Getter
    DataStoreEntryRef<VirshHypervisorStore> hypervisor;

    /**
     * Domain name as virsh knows it. It is passed to every domain command and hashed into the
     * fixed id.
     */
    @Getter
    String name;

    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
        // Parent checks run first, then the hypervisor link, then the name. The type check comes
        // before the hypervisor's own checkComplete and before the casts elsewhere. SneakyThrows
        // lets other checked exceptions from these checks pass through undeclared.
        super.checkComplete();
        Validators.nonNull(hypervisor);
        Validators.isType(hypervisor, VirshHypervisorStore.class);
        hypervisor.checkComplete();
        Validators.nonNull(name);
        Validators.notEmpty(name);
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHypervisorHost() {
        // The SSH host is the host of the hypervisor's install entry, not the hypervisor itself.
        // With no hypervisor link this returns null.
        return hypervisor != null ? ((VirshInstallStore) hypervisor.getStore().getInstall().getStore()).getHost() : null;
    }

    @Override
    public FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl parent) {
        // The predicate answers true only when the guest command exits with code 0. Missing
        // output, no pid, or no exit code within the polling window all count as false.
        return (builder) -> {
            // Element 0 is the executable path and the rest are its arguments, so the built parts
            // must hold at least one element.
            var parts = builder.buildBaseParts(parent);
            var pathObject = JsonNodeFactory.instance.objectNode();
            var path = parts.getFirst();
            pathObject.put("path", path);
            var array = pathObject.putArray("arg");
            var args = parts.subList(1, parts.size()).stream()
                    .map(s -> {
                        // No shell parses the arguments the agent receives, so one pair of
                        // surrounding single quotes is removed from each one; for example 'hello
                        // world' becomes hello world.
                        if (s.startsWith("'") && s.endsWith("'")) {
                            return s.substring("'".length(), s.length() - "'".length());
                        }

                        return s;
                    })
                    .map(s -> JsonNodeFactory.instance.textNode(s))
                    .toList();
            array.addAll(args);

            // The request follows the agent's execute-plus-arguments form, e.g.
            // {"execute":"guest-exec","arguments":{"path":"ls","arg":["-l"]}}.
            var argumentsObject = JsonNodeFactory.instance.objectNode();
            argumentsObject.put("execute", "guest-exec");
            argumentsObject.set("arguments", pathObject);

            // Start the command
            var startBuilder = CommandBuilder.of()
                    .add("virsh", "-c")
                    .addQuoted(
                            ((VirshHypervisorStore) getHypervisor().getStore())
                                    .getUri())
                    .add("qemu-agent-command")
                    .addQuoted(getName())
                    .addLiteral(argumentsObject.toString());
            // Empty stdout means the agent call gave nothing usable, so the check fails here
            // without polling.
            var start = parent.command(startBuilder).readStdoutIfPossible();
            if (start.isEmpty()) {
                return false;
            }

            // guest-exec only starts the process and replies with its pid; the exit code has to be
            // fetched in separate status calls.
            var pid = readPid(start.get());
            if (pid.isEmpty()) {
                return false;
            }

            // Twenty polls 500 ms apart limit the wait to about ten seconds. A process still
            // running after that is reported as failing.
            for (int i = 0; i < 20; i++) {
                // Poll the guest agent for the exit code every half second
                var exitCode = readExit(parent, pid.getAsInt());
                if (exitCode.isEmpty()) {
                    ThreadHelper.sleep(500);
                    continue;
                }

                // A non-zero exit code fails at once, with no further polling.
                return exitCode.getAsInt() == 0;
            }

            return false;
        };
    }

    @Override
    public Class<VmState> getStateClass() {
        return VmState.class;
    }

    @Override
    public void prepareGuestShell(ShellControl pc) {
        // Guest shells for this store need the libvirt licensed feature.
        pc.requireLicensedFeature(LicenseProvider.get().getFeature("libvirt"));
    }

    @Override
    public void updateGuestState(ShellControl pc) {
        // The state is refreshed first, so a domain that is not running returns early and keeps
        // the IP and reachability stored earlier.
        var view = ((VirshHypervisorStore) getHypervisor().getStore()).commandView();
        refreshVmState(view);
        if (!getState().getRunning()) {
            return;
        }

        var builder = getState().toBuilder();
        // The hypervisor IP lookup is skipped when a custom IP is set and enabled.
        if (getCustomIp() == null || !getCustomIp().use()) {
            var info = view.findIpAddress(name);
            if (info.isEmpty()) {
                // A failed lookup is saved as no IP and unreachable before the throw, so the
                // stored state does not keep an old address.
                setState(builder.ip(null).reachable(false).build());
                throw ErrorEventFactory.expected(
                        new IllegalStateException(
                                "Unable to determine external IP address for vm "
                                        + name
                                        + """


                                        Is the VM fully started up, has the network interface initialized, \
                                        and is the QEMU guest agent running on the guest? \
                                        For more information see https://wiki.libvirt.org/Qemu_guest_agent.html"""));
            }
            // The found IP is saved at once, before the reachability probe runs.
            builder.ip(info.get());
            setState(builder.build());
        }

        // Port 22 is used when no port is set.
        var r = SshConfigUtil.isReachable(
                pc, getEffectiveIp(), getPort() != null ? getPort().intValue() : 22);
        builder.reachable(r);
        // When the SSH port does not answer, reachability is decided by running a command in the
        // guest through the agent.
        if (!r) {
            var reachable = VmGuestExec.checkReachable(
                    this, pc, ExecPredicates.of(guestExecPredicate(pc)));
            builder.reachable(reachable);
        }

        setState(builder.build());
    }

    /**
     * Reads return.pid from the agent's JSON reply. Output that is not a JSON object, or a reply
     * with no pid, gives empty. A reply object with no return field makes required throw.
     */
    private OptionalInt readPid(String out) throws JsonProcessingException {
        var tree = JacksonMapper.getDefault().readTree(out);
        if (!tree.isObject()) {
            return OptionalInt.empty();
        }

        var obj = tree.required("return");
        if (!obj.has("pid")) {
            return OptionalInt.empty();
        }

        return OptionalInt.of(obj.get("pid").asInt());
    }

    /**
     * Asks the agent once, via guest-exec-status, about the given pid. exitcode is only present
     * after the process ends, so empty means still running or no usable output.
     */
    private OptionalInt readExit(ShellControl pc, int pid) throws Exception {
        var pidObject = JsonNodeFactory.instance.objectNode();
        pidObject.put("pid", pid);

        var pidArgumentsObject = JsonNodeFactory.instance.objectNode();
        pidArgumentsObject.put("execute", "guest-exec-status");
        pidArgumentsObject.set("arguments", pidObject);

        // Query the command status
        var pidBuilder = CommandBuilder.of()
                .add("virsh", "-c")
                .addQuoted(
                        ((VirshHypervisorStore) getHypervisor().getStore())
                                .getUri())
                .add("qemu-agent-command")
                .addQuoted(getName())
                .addLiteral(pidArgumentsObject.toString());
        var existsString = pc.command(pidBuilder).readStdoutIfPossible();
        if (existsString.isEmpty()) {
            return OptionalInt.empty();
        }

        var tree = JacksonMapper.getDefault().readTree(existsString.get());
        if (!tree.isObject()) {
            return OptionalInt.empty();
        }

        var obj = tree.required("return");
        if (!obj.has("exitcode")) {
            return OptionalInt.empty();
        }

        return OptionalInt.of(obj.get("exitcode").asInt());
    }

    /**
     * Only the exact string running sets the running flag; paused, shut off or a null state string
     * all leave it false.
     */
    private void refreshVmState(VirshCommandView view) {
        var builder = getState().toBuilder();
        var stateName = view.getStateString(name);
        builder.stateString(stateName);
        builder.running("running".equals(stateName));
        setState(builder.build());
    }

    @Override
    public void start() throws Exception {
        // The license check runs before any virsh call, so an unsupported setup fails without
        // touching the domain.
        LicenseProvider.get().getFeature("libvirt").throwIfUnsupported();

        var view = ((VirshHypervisorStore) getHypervisor().getStore()).commandView();
        view.start(name);
        // Reading the state again afterwards keeps the cached running flag in step with the action
        // just taken.
        refreshVmState(view);
    }

    @Override
    public void stop() throws Exception {
        LicenseProvider.get().getFeature("libvirt").throwIfUnsupported();

        var view = ((VirshHypervisorStore) getHypervisor().getStore()).commandView();
        view.stop(name);
        refreshVmState(view);
    }

    @Override
    public void pause() throws Exception {
        LicenseProvider.get().getFeature("libvirt").throwIfUnsupported();

        var view = ((VirshHypervisorStore) getHypervisor().getStore()).commandView();
        view.pause(name);
        refreshVmState(view);
    }

    @Override
    public OptionalInt getFixedId() {
        // Objects.hash with one argument gives 31 plus the name's hash code. The id therefore
        // depends only on the name and stays the same across refreshes of the same domain.
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public FixedChildStore merge(FixedChildStore newer) {
        // The merged store keeps every field of this instance. It takes only the identity from the
        // newer one, and only when this one has none.
        var n = (VirshDomainStore) newer;
        return toBuilder()
                .identity(identity != null ? identity : n.identity)
                .build();
    }
}
