/*
 * Wraps kubectl invocations on a ShellControl so that callers can query the client version,
 * contexts and namespaces and then work with one context through the inner ContextCommandView.
 * Each command is built as a CommandBuilder that starts with kubectl, gets known connection and
 * permission errors marked as expected, and runs with an elevation function that decides once
 * whether kubectl needs elevated rights. ContextCommandView puts the context, namespace and
 * kubeconfig flags right after the kubectl element of every command. It lists pods and their
 * containers as new store entries and opens subshells that exec into a container. The shell must
 * be started before commands run; startShell and start do that.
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
     * Used as the exception converter on the commands here: a throwable whose text contains any of
     * these fragments is marked as expected.
     */
    private static <T extends Throwable> T markExpected(T t) {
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
     * The decision is cached under the key k8sRequiresElevation. Elevation is needed only when
     * kubectl config current-context fails on a non-Windows system.
     */
    protected ElevationFunction elevationFunction() {
        var prefix = "kubectl";
        return ElevationFunction.cached("k8sRequiresElevation", new ElevationFunction() {
            @Override
            public String getPrefix() {
                return prefix;
            }

            @Override
            public boolean isSpecified() {
                return true;
            }

            @Override
            public boolean apply(ShellControl pc) throws Exception {
                // Windows is never elevated, so the probe command runs only on other systems.
                if (pc.getOsType() == OsType.WINDOWS) {
                    return false;
                }

                var works = pc.command(CommandBuilder.of().add("kubectl", "config", "current-context"))
                        .withExceptionConverter(KubectlCommandView::markExpected)
                        .executeAndCheck();
                if (works) {
                    return false;
                }
                return true;
            }
        });
    }

    @Override
    protected CommandControl build(Consumer<CommandBuilder> f) {
        var b = CommandBuilder.of().add("kubectl");
        f.accept(b);
        return shellControl
                .command(b)
                .withExceptionConverter(KubectlCommandView::markExpected)
                .elevated(elevationFunction());
    }

    /**
     * Both checks must pass. kubectl --help must run, and hasKubectl must not reject the resolved
     * path.
     */
    public boolean isAvailable() throws Exception {
        var executable = shellControl
                .command("kubectl --help")
                .withExceptionConverter(KubectlCommandView::markExpected)
                .executeAndCheck();
        var noWsl = hasKubectl();
        return executable && noWsl;
    }

    public boolean hasKubectl() throws Exception {
        // A kubectl resolved under /mnt counts as missing. If no program is found, the result is
        // true.
        return shellControl.view().findProgram("kubectl").map(s -> !s.startsWith("/mnt")).orElse(true);
    }

    /**
     * Two output layouts are tried. GitVersion:"abc" gives "kubectl abc". If that fails, a line
     * "Client Version: abc" gives the same result. Null is returned when neither matches.
     */
    public String getVersion() throws Exception {
        var output = shellControl
                .command("kubectl version --client=true")
                .withExceptionConverter(KubectlCommandView::markExpected)
                .readStdoutOrThrow();

        var AGE = Pattern.compile("GitVersion:\"(.+?)\"");
        var m = AGE.matcher(output);
        if (m.find()) {
            var age = m.group(1);
            return "kubectl " + age;
        }

        var AGE_OLD = Pattern.compile("Client Version: (.+)");
        var mOld = AGE_OLD.matcher(output);
        if (mOld.find()) {
            var age = mOld.group(1);
            return "kubectl " + age;
        }

        return null;
    }

    /**
     * A null clusterConfig leaves out --kubeconfig, so kubectl uses its default configuration.
     */
    public String getCurrentContext(FilePath clusterConfig) throws Exception {
        var b = CommandBuilder.of().add("kubectl");
        if (clusterConfig != null) {
            b.add("--kubeconfig").addFile(clusterConfig);
        }
        b.add("config", "current-context");
        try (var c = shellControl
                .command(b)
                .withExceptionConverter(KubectlCommandView::markExpected)
                .elevated(elevationFunction())
                .start()) {
            return c.readStdoutOrThrow();
        }
    }

    public List<String> getContexts() throws Exception {
        try (var c = shellControl
                .command("kubectl config get-contexts -o name")
                .withExceptionConverter(KubectlCommandView::markExpected)
                .elevated(elevationFunction())
                .start()) {
            var output = c.readStdoutOrThrow();
            // Blank lines are dropped, so output with no contexts gives an empty list.
            return output.lines().filter(s -> !s.isEmpty()).toList();
        }
    }

    public List<String> getNamespaces() throws Exception {
        try (var c = shellControl
                .command("kubectl config view --minify -o jsonpath=\"{..namespace}\"")
                .withExceptionConverter(KubectlCommandView::markExpected)
                .elevated(elevationFunction())
                .start()) {
            var output = c.readStdoutOrThrow();
            // The jsonpath output lists the namespaces separated by whitespace. Empty output is
            // returned as an empty list rather than the result of a split.
            return output.isEmpty() ? List.of() : Arrays.asList(output.split("\\s+"));
        }
    }

    public ContextCommandView createContextView(ContextualFileReference kubeconfig, String context, String namespace) {
        return new ContextCommandView(kubeconfig, context, namespace);
    }

    @Override
    public CommandView start() throws Exception {
        return startShell();
    }

    /**
     * Runs kubectl commands scoped to one context, with an optional namespace and kubeconfig,
     * through the outer view's shell and elevation.
     */
    public class ContextCommandView extends CommandView {

        private final ContextualFileReference kubeconfig;
        private final String context;
        private final String namespace;

        public ContextCommandView(ContextualFileReference kubeconfig, String context, String namespace) {
            this.kubeconfig = kubeconfig;
            this.context = context;
            this.namespace = namespace;
        }

        public String getClusterNames() throws Exception {
            return build(commandBuilder -> {
                        commandBuilder.add("config", "view", "--minify", "-o", "jsonpath=\"{.clusters[].name}\"");
                    })
                    .readStdoutOrThrow();
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> consumer) {
            // The context flags are added before the caller's arguments. They are placed at index
            // 1, so they always sit directly after kubectl.
            return KubectlCommandView.this.build(commandBuilder -> {
                addContextArgs(commandBuilder);
                consumer.accept(commandBuilder);
            });
        }

        @Override
        protected ShellControl getShellControl() {
            return KubectlCommandView.this.getShellControl();
        }

        public ContextCommandView startShell() throws Exception {
            shellControl.start();
            return this;
        }

        @Override
        public CommandView start() throws Exception {
            return startShell();
        }

        /**
         * Null namespace or kubeconfig leaves its flag out, but --context is always added. The
         * kubeconfig path is given as a supplier, so it is resolved to an absolute path when the
         * command is built.
         */
        protected void addContextArgs(CommandBuilder b) {
            var ctxBuilder = CommandBuilder.of();
            ctxBuilder.add("--context").addQuoted(context);
            if (namespace != null) {
                ctxBuilder.add("--namespace").addQuoted(namespace);
            }
            if (kubeconfig != null) {
                ctxBuilder.add("--kubeconfig").addFile(kubeconfig::toAbsoluteFilePath);
            }
            // Index 1 is the position after kubectl in both build and execBuilder. For example,
            // "kubectl exec -i pod" becomes "kubectl --context c exec -i pod".
            b.add(1, ctxBuilder);
        }

        public String describePod(String pod) throws Exception {
            return build(cmd -> cmd.add("describe", "pod").addQuoted(pod)).readStdoutOrThrow();
        }

        public String getPodYaml(String pod) throws Exception {
            return build(cmd -> cmd.add("get", "pod").addQuoted(pod).add("-o", "yaml"))
                    .readStdoutOrThrow();
        }

        /**
         * The YAML is written to pod.yml in the system temporary directory. That same path is used
         * on every call, and the file is then passed to kubectl apply -f.
         */
        public void applyPodYaml(String target) throws Exception {
            var tempFile = shellControl
                    .view()
                    .writeTextFileDeterministic(
                            shellControl.getSystemTemporaryDirectory().join("pod.yml"), target);
            build(cmd -> cmd.add("apply", "-f").addFile(tempFile)).execute();
        }

        /**
         * SneakyThrows lets checked exceptions escape even though no throws clause is declared.
         */
        @SneakyThrows
        public boolean isNonLocalCluster() {
            String s;
            try {
                var control = build(cmd -> cmd.add(
                        "get",
                        "nodes",
                        "-o=json",
                        // Make sure we don't wait long if connection is not established correctly
                        "--request-timeout",
                        "5s"));
                s = control.readStdoutOrThrow();
            } catch (ProcessOutputException out) {
                // Lacking permission to list nodes is treated as a local cluster. Any other output
                // failure is rethrown.
                if (out.getOutput().contains("nodes is forbidden")) {
                    return false;
                }

                throw out;
            }

            // The node JSON is searched for markers of local or self-managed distributions. Any
            // single match makes the result false.
            if (s.contains("minikube")
                    || s.contains("rancher")
                    || s.contains("Rancher")
                    || s.contains("k3s")
                    || s.contains("k3d")
                    || s.contains("K0s")
                    || s.contains("kubeadm")
                    || s.contains("microk8s")
                    || s.contains("MicroK8s")) {
                return false;
            }

            return true;
        }

        public List<DataStoreEntryRef<PodStore>> listPods(DataStoreEntryRef<ClusterStore> ref) throws Exception {
            try (var c = build(cmd -> cmd.add(
                            "get",
                            "pods",
                            "-o=\"custom-columns=NAMESPACE:.metadata.namespace,NAME:.metadata.name,STATUS:.status.phase\""))
                    .start()) {
                var output = c.readStdoutOrThrow();
                // Line one is the column header, so it is skipped. Columns are split on whitespace
                // into namespace, name and status. For example, "default web-1 Running" gives pod
                // web-1 with state Running and running set to true.
                return output.lines().skip(1).map(s -> s.split("\\s+")).map(s -> {
                    var pod = new PodStore(ref, s[1]);
                    var e = DataStoreEntry.createNew(pod.getPodName(), pod);
                    e.setStorePersistentState(pod.getState().toBuilder()
                            .podState(s[2])
                            .running("Running".equals(s[2]))
                            .build());
                    return e.ref();
                }).toList();
            }
        }

        public List<DataStoreEntryRef<KubernetesContainerStore>> listContainers(DataStoreEntryRef<PodStore> pod)
                throws Exception {
            // The pod phase is read first and written to the pod's state, so the pod entry is
            // refreshed before its containers are listed.
            var podState = build(cmd -> cmd.add("get", "pods", pod.getStore().getPodName(), "-o")
                            .addQuoted("jsonpath={.status.phase}"))
                    .readStdoutOrThrow();
            var podStateFull = pod.getStore().getState().toBuilder()
                    .podState(podState)
                    .running("Running".equals(podState))
                    .build();
            pod.getStore().setState(podStateFull);

            try (var c = build(cmd -> cmd.add("get", "pods").addQuoted(pod.getStore().getPodName()).add("--output")
                            .addQuoted(
                                    "custom-columns=Namespace:.metadata.namespace,Containers:.spec.containers[*].name,Status:.status.phase,Image:.spec.containers[*].image"))
                    .start()) {
                var output = c.readStdoutOrThrow();
                return output.lines()
                        .skip(1)
                        .map(s -> s.split("\\s+"))
                        .flatMap(parts -> {
                            // A pod row holds comma-separated container names and images in
                            // columns 1 and 3. Column 2 is the pod phase, and every container of
                            // the pod is given that phase.
                            var containerNames = Arrays.stream(parts[1].split(",")).toList();
                            var containerImages =
                                    Arrays.stream(parts[3].split(",")).toList();
                            return IntStream.range(0, containerNames.size()).mapToObj(i -> {
                                var containerIndex = i;
                                var container =
                                        new KubernetesContainerStore(pod, containerNames.get(containerIndex));
                                var entry = DataStoreEntry.createNew(container.getContainerName(), container);
                                var containerState = container.getState().toBuilder()
                                        .containerState(parts[2])
                                        .running("Running".equals(parts[2]))
                                        .imageName(containerImages.get(
                                                Math.min(containerIndex, containerImages.size() - 1)))
                                        .build();
                                container.setState(containerState);
                                // The state is stored both on the store object and as the
                                // persistent state of the new entry.
                                entry.setStorePersistentState(containerState);
                                return entry.ref();
                            });
                        })
                        .toList();
            }
        }

        /**
         * The subshell has two open functions: the dumb one runs exec without -t, and the terminal
         * one runs it with -t.
         */
        public ShellControl containerShell(String podName, String containerName) {
            var subShell = shellControl.subShell();
            subShell.setDumbOpen(createOpenFunction(podName, containerName, false));
            subShell.setTerminalOpen(createOpenFunction(podName, containerName, true));
            return subShell
                    .withExceptionConverter(KubectlCommandView::markExpected)
                    .elevated(elevationFunction());
        }

        private ShellOpenFunction createOpenFunction(String podName, String containerName, boolean terminal) {
            return new ShellOpenFunction() {
                @Override
                public CommandBuilder prepareWithoutInitCommand() {
                    // With no init command, a login sh is launched after "--" inside the
                    // container.
                    return execBuilder(podName, containerName, terminal)
                            .add("--")
                            .add(ShellDialects.SH.getLaunchCommand().loginCommand());
                }

                @Override
                public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                    // Any given init command replaces the login shell after "--".
                    return execBuilder(podName, containerName, terminal).add("--").add(command);
                }
            };
        }

        public CommandBuilder execBuilder(String podName, String containerName, boolean terminal) {
            var b = CommandBuilder.of()
                    .add("kubectl", "exec", "-i")
                    .addIf(terminal, "-t")
                    .addQuoted(podName)
                    .add("--container")
                    .addQuoted(containerName);
            addContextArgs(b);
            return b;
        }
    }
}
