/*
 * Wraps kubectl calls on one shell control. Commands made through build start with kubectl, turn
 * known connection and permission failures into expected errors, and use the elevation rule from
 * elevation(). ContextCommandView, created by createContextView, adds context, namespace and
 * kubeconfig flags right after kubectl on each command and delegates to the outer view, so both
 * share one shell control. It turns kubectl table output into new pod and container entries, and
 * opens container shells as sub-shells that run kubectl exec.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandView;
import io.miraria.app.process.CommandViewBase;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import lombok.NonNull;
import lombok.SneakyThrows;

public class KubectlCommandView extends CommandViewBase {

    public KubectlCommandView(ShellControl shellControl) {
        super(shellControl);
    }

    /**
     * A failure whose text contains one of these fragments, such as "Error from server
     * (NotFound)", is marked expected; the converter is attached to every command here and to
     * container shells.
     */
    private static <T extends Throwable> T expectedErrors(T t) {
        return ErrorEventFactory.expectedIfContains(
                t,
                "You must be logged in to the server",
                "connect: connection refused",
                "Error from server (Forbidden)",
                "Error from server (NotFound)",
                "A connection attempt failed because the connected party did not properly respond after a period of time",
                "No connection could be made because the target machine actively refused it",
                "OCI runtime exec failed",
                "no such host",
                "Timeout occurred");
    }

    public KubectlCommandView startShell() throws Exception {
        shellControl.start();
        return this;
    }

    /**
     * Never elevates on Windows; elsewhere it runs kubectl config current-context without
     * elevation and elevates only when that check fails.
     */
    protected ElevationFunction elevation() {
        return new ElevationFunction() {

            @Override
            public boolean isSpecified() {
                return true;
            }

            @Override
            public boolean apply(ShellControl shellControl) throws Exception {
                if (shellControl.getOsType() == OsType.WINDOWS) {
                    return false;
                }

                // The result of executeAndCheck is negated: success means no elevation, failure
                // means elevation.
                return !shellControl.command(CommandBuilder.of().add("kubectl", "config", "current-context"))
                        .withExceptionConverter(KubectlCommandView::expectedErrors)
                        .executeAndCheck();
            }

            @Override
            public String getPrefix() {
                return "kubectl";
            }
        };
    }

    /**
     * The caller's arguments follow kubectl; ContextCommandView overrides this to insert its flags
     * first.
     */
    @Override
    protected CommandControl build(Consumer<CommandBuilder> arguments) {
        var builder = CommandBuilder.of().add("kubectl");
        arguments.accept(builder);
        return shellControl
                .command(builder)
                .withExceptionConverter(KubectlCommandView::expectedErrors)
                .elevated(elevation());
    }

    public boolean isAvailable() throws Exception {
        var helpAvailable = shellControl
                .command("kubectl --help")
                .withExceptionConverter(KubectlCommandView::expectedErrors)
                .executeAndCheck();
        // Both must hold: kubectl answers --help, and the path findProgram reports does not start
        // with /mnt.
        var outsideMnt = isKubectlOutsideMnt();
        return helpAvailable && outsideMnt;
    }

    public boolean isKubectlOutsideMnt() throws Exception {
        var program = shellControl.view().findProgram("kubectl");
        // If findProgram cannot locate kubectl this check passes, leaving the --help result to
        // decide.
        return program.map(filePath -> !filePath.startsWith("/mnt")).orElse(true);
    }

    public String getVersion() throws Exception {
        var versionCmd = shellControl
                .command("kubectl version --client=true")
                .withExceptionConverter(KubectlCommandView::expectedErrors);
        var versionOutput = versionCmd.readStdoutOrThrow();
        // The GitVersion:"..." form is tried first, then a Client Version: line up to its end,
        // e.g. GitVersion:"abc" yields "kubectl abc"; if neither matches, null is returned.
        var versionPattern = Pattern.compile("GitVersion:\"(.+?)\"");
        var matcher = versionPattern.matcher(versionOutput);
        if (matcher.find()) {
            return "kubectl " + matcher.group(1);
        }
        var versionPattern2 = Pattern.compile("Client Version: (.+)");
        var matcher2 = versionPattern2.matcher(versionOutput);
        if (matcher2.find()) {
            return "kubectl " + matcher2.group(1);
        }
        return null;
    }

    public String getCurrentContext(FilePath kubeConfig) throws Exception {
        var cmd = CommandBuilder.of().add("kubectl");
        // With a null file no --kubeconfig flag is added, so kubectl uses its default
        // configuration.
        if (kubeConfig != null) {
            cmd.add("--kubeconfig").addFile(kubeConfig);
        }
        cmd.add("config", "current-context");
        // Assembled here instead of through build so --kubeconfig comes before config
        // current-context; error conversion and elevation are still the same.
        try (var c = shellControl
                .command(cmd)
                .withExceptionConverter(KubectlCommandView::expectedErrors)
                .elevated(elevation())
                .start()) {
            return c.readStdoutOrThrow();
        }
    }

    public List<String> getContexts() throws Exception {
        try (var c = shellControl
                .command("kubectl config get-contexts -o name")
                .withExceptionConverter(KubectlCommandView::expectedErrors)
                .elevated(elevation())
                .start()) {
            String output = c.readStdoutOrThrow();
            // One context name per line; blank lines, such as a trailing one, are dropped.
            return output.lines().filter(s -> !s.isEmpty()).toList();
        }
    }

    public List<String> getNamespaces() throws Exception {
        try (var c = shellControl
                .command("kubectl config view --minify -o jsonpath=\"{..namespace}\"")
                .withExceptionConverter(KubectlCommandView::expectedErrors)
                .elevated(elevation())
                .start()) {
            var output = c.readStdoutOrThrow();
            // The recursive ..namespace path prints all namespace fields of the minified config
            // separated by whitespace; empty output gives an empty list, not a list holding one
            // empty string.
            return output.isEmpty() ? List.of() : Arrays.asList(output.split("\\s+"));
        }
    }

    /**
     * The returned view shares this view's shell control; a null namespace or kubeConfig leaves
     * that flag out.
     */
    public ContextCommandView createContextView(ContextualFileReference kubeConfig, String context, String namespace) {
        return new ContextCommandView(kubeConfig, context, namespace);
    }

    @Override
    public CommandView start() throws Exception {
        return startShell();
    }

    public class ContextCommandView extends CommandView {

        private final ContextualFileReference kubeConfig;
        private final String context;
        private final String namespace;
        /**
         * Outer view whose build, elevation and shell control every command of this view goes
         * through.
         */
        private KubectlCommandView parent;

        public ContextCommandView(ContextualFileReference kubeConfig, String context, String namespace) {
            this.parent = KubectlCommandView.this;
            this.kubeConfig = kubeConfig;
            this.context = context;
            this.namespace = namespace;
        }

        public String getClusterNames() throws Exception {
            // Returns the raw stdout listing the cluster names from the minified config for this
            // context.
            var out = build((b) -> b.add("config", "view", "--minify", "-o", "jsonpath=\"{.clusters[].name}\""))
                    .readStdoutOrThrow();
            return out;
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> arguments) {
            // The outer build has only added kubectl when addContextArgs runs, so a call adding
            // describe pod "web" becomes kubectl --context "ctx" [--namespace, --kubeconfig]
            // describe pod "web".
            return parent.build(b -> {
                addContextArgs(b);
                arguments.accept(b);
            });
        }

        @Override
        protected ShellControl getShellControl() {
            return parent.getShellControl();
        }

        public ContextCommandView startShell() throws Exception {
            parent.shellControl.start();
            return this;
        }

        /**
         * Inserts at index 1, directly after the leading kubectl, whatever follows; in
         * buildExecCommand the flags land between kubectl and exec. The context is always passed;
         * namespace and kubeconfig only when non-null, the kubeconfig as its absolute path.
         */
        protected void addContextArgs(CommandBuilder command) {
            var sub = CommandBuilder.of();
            sub.add("--context").addQuoted(context);
            if (namespace != null) {
                sub.add("--namespace").addQuoted(namespace);
            }
            if (kubeConfig != null) {
                sub.add("--kubeconfig").addFile(kubeConfig::toAbsoluteFilePath);
            }
            command.add(1, sub);
        }

        public String describePod(String podName) throws Exception {
            return build(b -> b.add("describe", "pod").addQuoted(podName)).readStdoutOrThrow();
        }

        public String getPodYaml(String podName) throws Exception {
            return build(b -> b.add("get", "pod").addQuoted(podName).add("-o", "yaml"))
                    .readStdoutOrThrow();
        }

        public void applyPodYaml(String yaml) throws Exception {
            // The YAML goes to a fixed pod.yml in the system temporary directory, reused on every
            // call, and that file is then applied.
            var out = parent
                    .shellControl
                    .view()
                    .writeTextFileDeterministic(parent.shellControl.getSystemTemporaryDirectory().join("pod.yml"), yaml);
            build(b -> b.add("apply", "-f").addFile(out)).execute();
        }

        @SneakyThrows
        public boolean isStandardCluster() {
            String out;
            try {
                // The 5s request timeout bounds the wait when the cluster does not answer.
                var outCmd =
                        build(b -> b.add("get", "nodes", "-o=json", "--request-timeout", "5s"));
                out = outCmd.readStdoutOrThrow();
            } catch (ProcessOutputException ex) {
                // Some clusters are restricted and do not allow listing nodes
                if (ex.getOutput().contains("nodes is forbidden")) {
                    // A forbidden node listing is reported as non-standard rather than as an
                    // error; other output errors are rethrown.
                    return false;
                }

                throw ex;
            }

            // Any of these markers anywhere in the node JSON makes the cluster non-standard;
            // contains is case-sensitive, hence both spellings for some names.
            if (out.contains("minikube")
                    || out.contains("rancher")
                    || out.contains("Rancher")
                    || out.contains("k3s")
                    || out.contains("k3d")
                    || out.contains("K0s")
                    || out.contains("kubeadm")
                    || out.contains("microk8s")
                    || out.contains("MicroK8s")) {
                return false;
            }

            return true;
        }

        public List<DataStoreEntryRef<K8sPodStore>> listPods(DataStoreEntryRef<K8sClusterStore> parent)
                throws Exception {
            // Inside this method parent is the cluster reference argument, shadowing the
            // outer-view field. The header row is skipped and each row is split on whitespace into
            // namespace, name and phase, e.g. "default web-1 Running" gives pod web-1 with
            // podState Running and running true.
            try (var c = build(b -> b.add(
                            "get",
                            "pods",
                            "-o=\"custom-columns=NAMESPACE:.metadata.namespace,NAME:.metadata.name,STATUS:.status.phase\""))
                    .start()) {
                var output = c.readStdoutOrThrow();
                return output.lines()
                        .skip(1)
                        .map(line -> line.split("\\s+"))
                        .map(split -> {
                            var pod = new K8sPodStore(parent, split[1]);
                            var e = DataStoreEntry.createNew(pod.getPodName(), pod);
                            e.setStorePersistentState(pod.getState().toBuilder()
                                    .podState(split[2])
                                    .running("Running".equals(split[2]))
                                    .build());
                            return e.<K8sPodStore>ref();
                        })
                        .toList();
            }
        }

        public List<DataStoreEntryRef<K8sContainerStore>> listContainers(DataStoreEntryRef<K8sPodStore> pod)
                throws Exception {
            {
                // Refreshes the pod's own phase and running flag on the pod store before its
                // containers are listed.
                var podStatusCmd = build(b -> b.add("get", "pods", pod.getStore().getPodName(), "-o")
                        .addQuoted("jsonpath={.status.phase}"));
                var podState = podStatusCmd.readStdoutOrThrow();
                var newPodState = pod.getStore().getState().toBuilder()
                        .podState(podState)
                        .running("Running".equals(podState))
                        .build();
                pod.getStore().setState(newPodState);
            }

            // Names and images come back comma-separated in one row and are paired by index; with
            // fewer images than names the last image is reused, e.g. names a,b,c with images x,y
            // give c the image y. Each container gets the pod phase as containerState.
            try (var c = build(b -> b.add("get", "pods")
                            .addQuoted(pod.getStore().getPodName())
                            .add("--output")
                            .addQuoted(
                                    "custom-columns=Namespace:.metadata.namespace,Containers:.spec.containers[*].name,Status:.status.phase,Image:.spec.containers[*].image"))
                    .start()) {
                var output = c.readStdoutOrThrow();
                return output.lines()
                        .skip(1)
                        .map(line -> line.split("\\s+"))
                        .flatMap(c2 -> {
                            var names =
                                    Arrays.stream(c2[1].split(",")).toList();
                            var images =
                                    Arrays.stream(c2[3].split(",")).toList();
                            return IntStream.range(0, names.size()).mapToObj(value -> {
                                var store = new K8sContainerStore(pod, names.get(value));
                                var e = DataStoreEntry.createNew(store.getContainerName(), store);
                                var state = store.getState().toBuilder()
                                        .containerState(c2[2])
                                        .running("Running".equals(c2[2]))
                                        .imageName(images.get(Math.min(value, images.size() - 1)))
                                        .build();
                                // The same state is set on the store and as the entry's persistent
                                // state.
                                store.setState(state);
                                e.setStorePersistentState(state);
                                return e.<K8sContainerStore>ref();
                            });
                        })
                        .toList();
            }
        }

        /**
         * The plain open and the terminal open differ only in the -t flag; both run kubectl exec
         * in the given pod and container, with the outer view's error conversion and elevation.
         */
        public ShellControl openShell(String podName, String container) {
            var sub = parent.shellControl.subShell();
            sub.setDumbOpen(createOpenFunction(podName, container, false));
            sub.setTerminalOpen(createOpenFunction(podName, container, true));
            return sub.withExceptionConverter(KubectlCommandView::expectedErrors)
                    .elevated(parent.elevation());
        }

        private ShellOpenFunction createOpenFunction(String podName, String container, boolean withPty) {
            return new ShellOpenFunction() {

                private ContextCommandView view = ContextCommandView.this;

                @Override
                public CommandBuilder prepareWithoutInitCommand() {
                    // Without an init command the sh login command runs after --; with one, that
                    // command runs after -- instead.
                    return view.buildExecCommand(podName, container, withPty)
                            .add("--")
                            .add(ShellDialects.SH.getLaunchCommand().loginCommand());
                }

                @Override
                public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                    return view.buildExecCommand(podName, container, withPty)
                            .add("--")
                            .add(command);
                }
            };
        }

        /**
         * Builds kubectl [context flags] exec -i [-t] "pod" --container "name"; callers append --
         * and the command to run.
         */
        public CommandBuilder buildExecCommand(String podName, String container, boolean pty) {
            var cmd = CommandBuilder.of()
                    .add("kubectl", "exec", "-i")
                    .addIf(pty, "-t")
                    .addQuoted(podName)
                    .add("--container")
                    .addQuoted(container);
            addContextArgs(cmd);
            return cmd;
        }

        @Override
        public CommandView start() throws Exception {
            return startShell();
        }
    }
}
