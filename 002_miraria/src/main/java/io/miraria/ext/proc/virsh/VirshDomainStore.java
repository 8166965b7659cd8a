/*
 * Represents one libvirt domain of a hypervisor as an immutable SSH-capable store with lifecycle
 * control and a state probe. Start, stop and pause check the libvirt license, issue the command
 * through the hypervisor's command view, then call refreshVmState so the running flag matches
 * virsh. updateGuestState refreshes the state first, then resolves the IP, unless a custom IP is
 * in use, and tests SSH reachability. If that fails, it falls back to running a command through
 * the QEMU guest agent with virsh qemu-agent-command and polling its exit status. A
 * "reachableCheck" cache entry holds a positive result and is cleared whenever the domain is seen
 * not running.
 */
package io.miraria.ext.proc.virsh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FailableFunction;
import io.miraria.core.JacksonMapper;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.ThreadHelper;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.store.PauseableStore;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;
import io.miraria.ext.proc.network.PortReachability;
import io.miraria.ext.proc.util.GuestExecPredicates;
import io.miraria.ext.proc.vm.VmReachability;
import io.miraria.ext.proc.vm.VmSshStore;
import io.miraria.ext.proc.vm.VmStoreState;

import java.util.Objects;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;

@SuperBuilder(toBuilder = true)
@Jacksonized
@Value
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonTypeName("virshDomain")
public final class VirshDomainStore extends VmSshStore<VmStoreState>
        implements FixedChildStore, NameableStore, PauseableStore, StartableStore, StoppableStore {

    /**
     * Required by checkComplete; supplies the connection URI and the command view for every virsh
     * call.
     */
    DataStoreEntryRef<VirshHypervisorStore> hypervisor;
    /**
     * Domain name passed to every virsh command; its hash is also the fixed child id.
     */
    String name;

    @Override
    protected VmSshStore<?> withUseGatewayOption(Boolean dontUseGateway) {
        // The store is immutable, so changing the gateway option produces a modified copy.
        return toBuilder().dontUseGateway(dontUseGateway).build();
    }

    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
        super.checkComplete();
        Validators.nonNull(hypervisor);
        // The type check runs before the hypervisor's own completeness check, so a wrong store
        // type is reported first.
        Validators.isType(hypervisor, VirshHypervisorStore.class);
        hypervisor.checkComplete();
        Validators.nonNull(name);
        Validators.notEmpty(name);
    }

    @Override
    protected Exception createReachableException() {
        var ex = super.createReachableException();
        // Attaches the KVM networking help link to the error event for this exception before it is
        // returned.
        ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex).documentationLink(DocumentationLink.KVM_NETWORKING));
        return ex;
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHypervisorHost() {
        // Yields null when either the hypervisor or its install is missing.
        if (hypervisor == null || hypervisor.getStore().getInstall() == null) {
            return null;
        }

        return hypervisor.getStore().getInstall().getStore().getHost();
    }

    @Override
    public FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl parent) {
        return cmd -> {
            // The first base part is the program path and the rest are its arguments, e.g.
            // ["/bin/sh", "-c", "'echo hi'"] becomes path "/bin/sh" with arg ["-c", "echo hi"].
            var base = cmd.buildBaseParts(parent);

            // {"execute": "guest-exec",
            //  "arguments": {
            //     "path": "/bin/sh",
            //     "arg": [ "-c", "echo hi" ],
            //}

            var command = JsonNodeFactory.instance.objectNode();
            command.put("path", base.getFirst());

            var argsArray = command.putArray("arg");
            argsArray.addAll(base.subList(1, base.size()).stream()
                    .map(s -> {
                        // guest-exec receives an argument array rather than a shell line, so
                        // single quotes added for a shell would otherwise reach the program
                        // literally.
                        if (s.startsWith("'") && s.endsWith("'")) {
                            return s.substring(1, s.length() - 1);
                        }

                        return s;
                    })
                    .map(s -> JsonNodeFactory.instance.textNode(s))
                    .toList());
            var c = JsonNodeFactory.instance.objectNode();
            c.put("execute", "guest-exec");
            c.set("arguments", command);

            // Runs virsh -c <uri> qemu-agent-command <name> <json> on the parent shell; the JSON
            // goes in as a literal so its quotes and braces are not rewritten.
            var out = parent.command(CommandBuilder.of().add("virsh", "-c")
                            .addQuoted(
                                    getHypervisor().getStore().getUri())
                            .add("qemu-agent-command")
                            .addQuoted(name)
                            .addLiteral(c.toString()))
                    .readStdoutIfPossible();
            // No stdout means the agent call gave nothing usable, so the guest is treated as not
            // executable.
            if (out.isEmpty()) {
                return false;
            }

            var pid = readPid(out.get());
            if (pid.isEmpty()) {
                return false;
            }

            // Polls at most 20 times with a 500 ms pause after each miss, about 10 seconds of
            // waiting plus command time.
            for (int i = 0; i < 20; i++) {
                var exitCode = readExit(parent, pid.getAsInt());
                if (!exitCode.isEmpty()) {
                    // Only exit code 0 counts as success; any other code returns false at once.
                    return exitCode.getAsInt() == 0;
                }

                ThreadHelper.sleep(500);
            }

            // Too long
            return false;
        };
    }

    @Override
    public Class<VmStoreState> getStateClass() {
        return VmStoreState.class;
    }

    @Override
    public void prepareGuestShell(ShellControl sc) {
        sc.requireLicensedFeature(LicenseProvider.get().getFeature("libvirt"));
    }

    @Override
    public void updateGuestState(ShellControl sc) {
        var virsh = getHypervisor().getStore().commandView();
        // Refreshing first ensures the running check below sees the state virsh reports now.
        refreshVmState(virsh);

        if (!getState().getRunning()) {
            // The check for the SSH server should routinely fail if the VM is not running
            setCache("reachableCheck", null);
            return;
        }

        var vmstate = getState().toBuilder();
        // The IP is looked up through virsh unless a custom IP is set and marked for use.
        if (getCustomIp() == null || !getCustomIp().use()) {
            var newIp = virsh.getIp(name);
            if (newIp.isEmpty()) {
                // The cleared IP and unreachable flag are saved before throwing, so the stored
                // state reflects the failure.
                vmstate.ip(null);
                vmstate.reachable(false);
                setState(vmstate.build());
                var ex = new IllegalStateException(
                        "Unable to determine external IP address for vm " + name
                                + "\n\nIs the VM fully started up, has the network interface initialized,"
                                + " and is the QEMU guest agent running on the guest?");
                ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex)
                        .expected()
                        .documentationLink(DocumentationLink.KVM_NETWORKING));
                throw ex;
            }

            vmstate.ip(newIp.get());
            setState(vmstate.build());
        }

        // A cached true skips the network probe; otherwise SSH is tested on the configured port,
        // or 22 when none is set.
        var reachable = getCache("reachableCheck", Boolean.class, false)
                || PortReachability.isSshReachable(sc, getEffectiveIp(), getPort() != null ? getPort() : 22);
        setCache("reachableCheck", reachable);

        // Only check again if we don't know that it is already available
        vmstate.reachable(reachable);
        if (!reachable) {
            // Last resort: Still assume reachable if we can start a guest shell before the timeout
            var viaGuest = GuestExecPredicates.wrap(guestExecPredicate(sc));
            // Runs only when SSH is unreachable: reachability is then decided by whether a guest
            // shell can be started through the guest agent.
            vmstate.reachable(VmReachability.checkReachable(this, sc, viaGuest));
        }

        setState(vmstate.build());
    }

    @SneakyThrows
    private OptionalInt readPid(String out) {
        // Parse errors are rethrown unchecked through SneakyThrows; a non-object reply yields
        // empty, while an object without "return" makes required throw.
        var tree = JacksonMapper.getDefault().readTree(out);
        if (!tree.isObject()) {
            return OptionalInt.empty();
        }

        var resp = tree.required("return");
        if (!resp.has("pid")) {
            return OptionalInt.empty();
        }

        return OptionalInt.of(resp.get("pid").asInt());
    }

    /**
     * Asks the guest agent for the status of a started process; empty is returned when the reply
     * lacks an exit code, which the polling loop treats as not finished.
     */
    private OptionalInt readExit(ShellControl parent, int pid) throws Exception {
        var args = JsonNodeFactory.instance.objectNode();
        args.put("pid", pid);
        var command = JsonNodeFactory.instance.objectNode();
        command.put("execute", "guest-exec-status");
        command.set("arguments", args);

        var out = parent.command(CommandBuilder.of().add("virsh", "-c")
                        .addQuoted(
                                getHypervisor().getStore().getUri())
                        .add("qemu-agent-command")
                        .addQuoted(name)
                        .addLiteral(command.toString()))
                .readStdoutIfPossible();
        if (out.isEmpty()) {
            return OptionalInt.empty();
        }

        var tree = JacksonMapper.getDefault().readTree(out.get());
        if (!tree.isObject()) {
            return OptionalInt.empty();
        }

        var resp = tree.required("return");
        if (!resp.has("exitcode")) {
            return OptionalInt.empty();
        }

        return OptionalInt.of(resp.get("exitcode").asInt());
    }

    /**
     * Only the exact state string "running" counts as running; any other value also drops the
     * cached reachability result.
     */
    private void refreshVmState(VirshCommandView.Uri virsh) {
        var vmstate = getState().toBuilder();
        var stateString = virsh.getStateString(name);
        vmstate.stateString(stateString);

        var running = "running".equals(stateString);
        vmstate.running(running);
        if (!running) {
            setCache("reachableCheck", null);
        }
        setState(vmstate.build());
    }

    @Override
    public void start() throws Exception {
        // The license check precedes any virsh call, so an unlicensed user changes nothing on the
        // hypervisor.
        LicenseProvider.get().getFeature("libvirt").throwIfUnsupported();
        var commands = getHypervisor().getStore().commandView();
        commands.start(name);
        refreshVmState(commands);
    }

    @Override
    public void stop() throws Exception {
        LicenseProvider.get().getFeature("libvirt").throwIfUnsupported();
        // The open session is ended before the domain is stopped.
        stopSessionIfNeeded();
        var commands = getHypervisor().getStore().commandView();
        commands.stop(name);
        refreshVmState(commands);
    }

    @Override
    public void pause() throws Exception {
        LicenseProvider.get().getFeature("libvirt").throwIfUnsupported();
        var commands = getHypervisor().getStore().commandView();
        commands.pause(name);
        refreshVmState(commands);
    }

    @Override
    public OptionalInt getFixedId() {
        // The id depends only on the name, so a re-listed domain with the same name maps to the
        // same child entry.
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public FixedChildStore merge(FixedChildStore newer) {
        var n = (VirshDomainStore) newer;
        // All fields come from this store except identity, which is taken from the newer store
        // only when this one has none.
        return toBuilder().identity(identity != null ? identity : n.identity).build();
    }
}
