/*
 * Represents one libvirt domain on a hypervisor, identified by its name, with SSH settings
 * inherited from VmSshStore. State comes from the hypervisor's virsh command view. refreshVmState
 * records the state string and running flag. updateGuestState also resolves the guest IP and
 * reachability, and falls back to a guest-agent command when the network check fails. Start, stop
 * and pause check the "libvirt" license, issue the virsh action and then refresh state. A cached
 * "reachableCheck" flag is shared by these methods and cleared whenever the domain is seen not
 * running.
 */
package io.miraria.ext.proc.virsh;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.ThreadHelper;
import io.miraria.app.util.Validators;
import io.miraria.core.FailableFunction;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.base.store.PauseableStore;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;
import io.miraria.ext.proc.network.NetworkChecks;
import io.miraria.ext.proc.util.ExecPredicates;
import io.miraria.ext.proc.vm.VmSshStore;
import io.miraria.ext.proc.vm.VmStateChecker;
import io.miraria.ext.proc.vm.VmStoreState;

import java.util.Objects;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("virshDomain")
@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public final class VirshDomainStore extends VmSshStore<VmStoreState>
        implements FixedChildStore, NameableStore, PauseableStore, StartableStore, StoppableStore {

    /**
     * Many methods cast this ref's store to VirshHypervisorStore and dereference it without a null
     * check. checkComplete enforces both the non-null value and the type.
     */
    private final DataStoreEntryRef<VirshHypervisorStore> hypervisor;

    private final String name;

    /**
     * The checks run in order: the super checks first, then a non-null hypervisor before its type
     * and completeness are checked, then a non-null, non-empty name.
     */
    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
        super.checkComplete();
        Validators.nonNull(hypervisor);
        Validators.isType(hypervisor, VirshHypervisorStore.class);
        hypervisor.checkComplete();
        Validators.nonNull(name);
        Validators.notEmpty(name);
    }

    /**
     * Returns a copy of this store with dontUseGateway set to the given value.
     */
    @Override
    protected VmSshStore<?> withUseGatewayOption(Boolean orElse) {
        return toBuilder().dontUseGateway(orElse).build();
    }

    /**
     * Attaches the KVM networking documentation link to the exception built by the superclass and
     * returns that same instance.
     */
    @Override
    protected Exception createReachableException() {
        var ex = super.createReachableException();
        ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex).documentationLink(DocumentationLink.KVM_NETWORKING));
        return ex;
    }

    /**
     * Follows hypervisor to its install entry and then to that entry's host shell. Returns null
     * when no hypervisor is set.
     */
    @Override
    public DataStoreEntryRef<ShellStore> getHypervisorHost() {
        return hypervisor != null
                ? hypervisor.getStore().getInstall().getStore().getHost()
                : null;
    }

    /**
     * Runs the command inside the guest through the QEMU guest agent's guest-exec. It then polls
     * guest-exec-status up to 20 times, 500 ms apart (about 10 s). The result is true only for
     * exit code 0. No output, no pid or a timeout all give false.
     */
    @Override
    public FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl sc) {
        return cmd -> {
            var parts = cmd.buildBaseParts(sc);
            var args = JsonNodeFactory.instance.objectNode();
            // The first built part is the executable path; the remaining parts become the argument
            // array.
            args.put("path", parts.getFirst());
            var arrayNode = args.putArray("arg");
            arrayNode.addAll(parts.subList(1, parts.size()).stream()
                    .map(s -> {
                        // Strips one pair of surrounding single quotes: 'my file' becomes my file.
                        // A part quoted at only one end is kept as is.
                        if (s.startsWith("'") && s.endsWith("'")) {
                            return s.substring(1, s.length() - 1);
                        }

                        return s;
                    })
                    .map(s -> JsonNodeFactory.instance.textNode(s))
                    .toList());
            // For example, {"execute":"guest-exec","arguments":{"path":"ls","arg":["-l"]}}.
            var guestExec = JsonNodeFactory.instance.objectNode();
            guestExec.put("execute", "guest-exec");
            guestExec.set("arguments", args);
            var out = sc.command(CommandBuilder.of()
                            .add("virsh", "-c")
                            .addQuoted(
                                    ((VirshHypervisorStore) getHypervisor().getStore())
                                            .getUri())
                            .add("qemu-agent-command")
                            .addQuoted(getName())
                            .addLiteral(guestExec.toString()))
                    .readStdoutIfPossible();
            if (out.isEmpty()) {
                return false;
            }

            var pid = readPid(out.get());
            if (pid.isEmpty()) {
                return false;
            }

            // While the guest process runs, readExit is empty, so this loop keeps waiting.
            for (int i = 0; i < 20; i++) {
                var execReturn = readExit(sc, pid.getAsInt());
                if (execReturn.isEmpty()) {
                    ThreadHelper.sleep(500);
                    continue;
                }

                // Returns on the first exit code reported, whether zero or not.
                return execReturn.getAsInt() == 0;
            }

            return false;
        };
    }

    @Override
    public Class<VmStoreState> getStateClass() {
        return VmStoreState.class;
    }

    @Override
    public void prepareGuestShell(ShellControl shellControl) {
        shellControl.requireLicensedFeature(LicenseProvider.get().getFeature("libvirt"));
    }

    @Override
    public void updateGuestState(ShellControl sc) {
        VirshCommand.VirshCommandView view = ((VirshHypervisorStore) getHypervisor().getStore()).commandView();
        refreshVmState(view);

        // refreshVmState has just set running, so this unboxing sees a non-null value.
        if (!getState().getRunning()) {
            setCache("reachableCheck", null);
            return;
        }

        var newState = getState().toBuilder();

        // Looks up the IP only when no custom IP is in use. With a custom IP in use, the stored ip
        // is left unchanged.
        if (getCustomIp() == null || !getCustomIp().use()) {
            var foundIp = view.findIp(name);
            if (foundIp.isEmpty()) {
                // Records ip as null and reachable as false before throwing, so the stored state
                // reflects the failure.
                setState(newState.ip(null).reachable(false).build());
                var ex = new IllegalStateException("Unable to determine external IP address for vm "
                        + name + "\n\n" + "Is the VM fully started up, has the network interface initialized, and is the QEMU guest agent running on the guest?");
                ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex)
                        .expected().documentationLink(DocumentationLink.KVM_NETWORKING));
                throw ex;
            }

            newState.ip(foundIp.get());
            setState(newState.build());
        }

        // Once a network probe has succeeded, later refreshes skip it until the cache is cleared,
        // which happens when the domain is seen not running. Without a set port, 22 is probed.
        var reachable = getCache("reachableCheck", Boolean.class, false)
                ? true
                : NetworkChecks.isReachable(
                        sc,
                        getEffectiveIp(), getPort() != null ? getPort() : 22);
        setCache("reachableCheck", reachable);
        newState.reachable(reachable);

        // Fall back to running a command through the guest agent
        if (!reachable) {
            // This fallback result is not cached, so it runs on every refresh in which the network
            // probe fails.
            newState.reachable(VmStateChecker.check(
                    this,
                    sc,
                    ExecPredicates.of(guestExecPredicate(sc))
            ));
        }

        setState(newState.build());
    }

    /**
     * Expects {"return":{"pid":N}}. A non-object reply gives empty. A reply missing "return" makes
     * required throw.
     */
    private OptionalInt readPid(String guestOut) throws JsonProcessingException {
        var parsed = JacksonMapper.getDefault().readTree(guestOut);
        if (!parsed.isObject()) {
            return OptionalInt.empty();
        }

        JsonNode returnNode = parsed.required("return");
        if (!returnNode.has("pid")) {
            return OptionalInt.empty();
        }

        return OptionalInt.of(returnNode.get("pid").asInt());
    }

    /**
     * Sends guest-exec-status for the pid. The reply lacks "exitcode" while the process is still
     * running, which gives empty here.
     */
    private OptionalInt readExit(ShellControl sc, int pid) throws Exception {
        var guestExec = JsonNodeFactory.instance.objectNode();
        var args = JsonNodeFactory.instance.objectNode();
        args.put("pid", pid);
        guestExec.put("execute", "guest-exec-status");
        guestExec.set("arguments", args);

        var out = sc.command(CommandBuilder.of()
                        .add("virsh", "-c")
                        .addQuoted(
                                ((VirshHypervisorStore) getHypervisor().getStore())
                                        .getUri())
                        .add("qemu-agent-command")
                        .addQuoted(getName())
                        .addLiteral(guestExec.toString()))
                .readStdoutIfPossible();
        if (out.isEmpty()) {
            return OptionalInt.empty();
        }

        var parsed = JacksonMapper.getDefault().readTree(out.get());
        if (!parsed.isObject()) {
            return OptionalInt.empty();
        }

        JsonNode returnNode = parsed.required("return");
        if (!returnNode.has("exitcode")) {
            return OptionalInt.empty();
        }

        return OptionalInt.of(returnNode.get("exitcode").asInt());
    }

    /**
     * Only the exact string "running" counts as running. Any other state, such as "paused", clears
     * the reachability cache.
     */
    private void refreshVmState(VirshCommand.VirshCommandView view) {
        var newState = getState().toBuilder();
        var state = view.getStateString(name);
        newState.stateString(state);
        var isRunning = "running".equals(state);
        newState.running(isRunning);
        if (!isRunning) {
            setCache("reachableCheck", null);
        }
        setState(newState.build());
    }

    /**
     * The license check comes first, so an unsupported feature throws before any virsh command
     * runs.
     */
    @Override
    public void start() throws Exception {
        LicenseProvider.get().getFeature("libvirt").throwIfUnsupported();

        var view = ((VirshHypervisorStore) getHypervisor().getStore()).commandView();
        view.start(name);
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

    /**
     * Objects.hash(name) equals 31 + name.hashCode(). Domains with the same name get the same id.
     */
    @Override
    public OptionalInt getFixedId() {
        return OptionalInt.of(Objects.hash(name));
    }

    /**
     * Keeps this store's fields and takes the identity from other only when this store has none.
     * Casts other, so it must be a VirshDomainStore.
     */
    @Override
    public FixedChildStore merge(FixedChildStore other) {
        var o = (VirshDomainStore) other;
        return toBuilder().identity(identity != null ? identity : o.identity).build();
    }
}
