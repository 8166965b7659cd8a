/*
 * Wraps a shell in which kubectl runs and builds kubectl commands on it, each with a shared error
 * converter and a cached elevation check. The outer view answers tool-level questions such as
 * support, version, contexts and namespaces. createView returns an inner ContextCommandView bound
 * to a kubeconfig, context and namespace. Its build delegates to the outer build after inserting
 * those flags right after the kubectl word. The inner view lists pods and containers as new store
 * entries with parsed state, reads and applies pod YAML, and creates sub-shells whose open
 * functions run kubectl exec into a given container. Both start methods start the shared shell and
 * return the view for chaining.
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
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.ContainerStoreState;
import io.miraria.app.util.ContextualFileReference;
import io.miraria.app.util.FilePath;
import io.miraria.app.util.OsType;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import lombok.NonNull;
import lombok.SneakyThrows;

public class KubectlCommandView extends CommandViewBase {

    public KubectlCommandView(ShellControl shellControl) {
        super(shellControl);
    }

    /**
     * Tags an exec failure with a clearer description first. It then marks the throwable as
     * expected when its text contains any of the listed login, connection, permission, lookup,
     * timeout or exec messages, and returns it for use as a command exception converter.
     */
    private static <T extends Throwable> T handleKnownErrors(T t) {
        if (t instanceof ProcessOutputException e && e.getOutput().contains("OCI runtime exec failed")) {
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(t)
                    .description("Container does not contain a usable shell"));
        }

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

    @Override
    public KubectlCommandView start() throws Exception {
        shellControl.start();
        return this;
    }

    protected ElevationFunction getElevationFunction() {
        // Wrapped with ElevationFunction.cached under a fixed key and shared by every command
        // built here and by the container sub-shells.
        return ElevationFunction.cached("k8sRequiresElevation", new ElevationFunction() {
            @Override
            public String getPrefix() {
                return "kubectl";
            }

            @Override
            public boolean isSpecified() {
                return true;
            }

            @Override
            public boolean apply(ShellControl dialect) throws Exception {
                // On Windows, elevation is never requested.
                var lin = dialect.getOsType() != OsType.WINDOWS;
                if (!lin) {
                    return false;
                }

                // Elevation is needed when a plain kubectl config current-context call fails;
                // success means kubectl works unelevated, so the check result is negated.
                var elevated = !dialect.command(CommandBuilder.of().add("kubectl", "config", "current-context"))
                        .withExceptionConverter(KubectlCommandView::handleKnownErrors)
                        .executeAndCheck();
                return elevated;
            }
        });
    }

    @Override
    protected CommandControl build(Consumer<CommandBuilder> builder) {
        // Commands always hold kubectl at index 0 before the caller's builder appends the
        // subcommand; the context view relies on this when it inserts flags at index 1.
        var cmd = CommandBuilder.of().add("kubectl");
        builder.accept(cmd);
        return shellControl
                .command(cmd)
                .withExceptionConverter(KubectlCommandView::handleKnownErrors)
                .elevated(getElevationFunction());
    }

    public boolean isSupported() throws Exception {
        // Both checks must pass: kubectl --help must succeed, and isKubectlInstalled must not
        // reject the found path.
        var kubectlSupported = shellControl
                .command("kubectl --help")
                .withExceptionConverter(KubectlCommandView::handleKnownErrors)
                .executeAndCheck();
        var clientInstalled = isKubectlInstalled();
        return kubectlSupported && clientInstalled;
    }

    public boolean isKubectlInstalled() throws Exception {
        // A found path starting with /mnt counts as not installed. When no kubectl is found at all
        // the result is true, leaving the --help check to decide.
        return shellControl.view().findProgram("kubectl").map(s -> !s.startsWith("/mnt")).orElse(true);
    }

    public String getVersion() throws Exception {
        var out = shellControl
                .command("kubectl version --client=true")
                .withExceptionConverter(KubectlCommandView::handleKnownErrors)
                .readStdoutOrThrow();
        // Output with a GitVersion field such as GitVersion:"X" yields kubectl X; the lazy group
        // stops at the first closing quote.
        Pattern p = Pattern.compile("GitVersion:\"(.+?)\"");
        var m = p.matcher(out);
        if (m.find()) {
            return "kubectl " + m.group(1);
        }

        // Otherwise a line Client Version: X yields kubectl X; if neither format matches, the
        // result is null.
        Pattern p2 = Pattern.compile("Client Version: (.+)");
        var m2 = p2.matcher(out);
        if (m2.find()) {
            return "kubectl " + m2.group(1);
        }

        return null;
    }

    /**
     * SneakyThrows lets checked failures from starting or reading the command propagate without a
     * throws clause.
     */
    @SneakyThrows
    public Optional<String> getCurrentContext(FilePath kubeconfig) {
        var cmd = CommandBuilder.of().add("kubectl");
        // A null kubeconfig omits the flag entirely.
        if (kubeconfig != null) {
            cmd.add("--kubeconfig").addFile(kubeconfig);
        }
        cmd.add("config", "current-context");

        try (var sub = shellControl
                .command(cmd)
                .withExceptionConverter(KubectlCommandView::handleKnownErrors)
                .elevated(getElevationFunction())
                .start()) {
            var out = sub.readStdoutOrThrow();
            return Optional.ofNullable(out);
        } catch (ProcessOutputException e) {
            // An unset context is an expected condition and maps to an empty Optional; every other
            // output failure is rethrown.
            if (e.getOutput().contains("current-context is not set")) {
                return Optional.empty();
            }

            throw e;
        }
    }

    public List<String> getContexts() throws Exception {
        try (var sub = shellControl
                .command("kubectl config get-contexts -o name")
                .withExceptionConverter(KubectlCommandView::handleKnownErrors)
                .elevated(getElevationFunction())
                .start()) {
            var out = sub.readStdoutOrThrow();
            // kubectl prints one context name per line; blank lines are dropped.
            return out.lines().filter(s -> !s.isEmpty()).toList();
        }
    }

    public List<String> getNamespaces() throws Exception {
        try (var sub = shellControl
                .command("kubectl config view --minify -o jsonpath=\"{..namespace}\"")
                .withExceptionConverter(KubectlCommandView::handleKnownErrors)
                .elevated(getElevationFunction())
                .start()) {
            // The output is split on whitespace, so default kube-system becomes a two-element
            // list; the list returned by Arrays.asList is fixed-size.
            var out = sub.readStdoutOrThrow();
            if (out.isEmpty()) {
                return List.of();
            } else {
                return Arrays.asList(out.split("\\s+"));
            }
        }
    }

    public ContextCommandView createView(ContextualFileReference kubeconfig, String context, String namespace) {
        return new ContextCommandView(kubeconfig, context, namespace);
    }

    /**
     * Binds kubectl commands to one kubeconfig, context and namespace while sharing the outer
     * view's shell and elevation check.
     */
    public class ContextCommandView extends CommandView {

        private final ContextualFileReference kubeconfig;
        private final String context;
        private final String namespace;
        private KubectlCommandView parentView;

        public ContextCommandView(ContextualFileReference kubeconfig, String context, String namespace) {
            this.parentView = KubectlCommandView.this;
            this.kubeconfig = kubeconfig;
            this.context = context;
            this.namespace = namespace;
        }

        public String getClusterNames() throws Exception {
            // The request timeout caps the call at five seconds, and minify limits the view to the
            // configuration of the selected context.
            return build(c -> c.add(
                            "config",
                            "view",
                            "--minify",
                            "-o",
                            "jsonpath=\"{.clusters[].name}\"",
                            "--request-timeout",
                            "5s"))
                    .readStdoutOrThrow();
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> builder) {
            // The outer build creates the kubectl command, then this consumer inserts the context
            // flags at index 1 and lets the caller append the subcommand, so the flags sit between
            // kubectl and the subcommand.
            return parentView.build(c -> {
                addContextArgs(c);
                builder.accept(c);
            });
        }

        @Override
        protected ShellControl getShellControl() {
            return parentView.getShellControl();
        }

        @Override
        public ContextCommandView start() throws Exception {
            parentView.shellControl.start();
            return this;
        }

        /**
         * For an exec command the result reads kubectl --context c --namespace n --kubeconfig path
         * exec -i -t pod --container name.
         */
        protected void addContextArgs(CommandBuilder cmd) {
            var context = CommandBuilder.of();
            // The context is always passed; namespace and kubeconfig are passed only when set,
            // with the kubeconfig resolved to an absolute path through the reference when the
            // command is built.
            context.add("--context").addQuoted(this.context);
            if (namespace != null) {
                context.add("--namespace").addQuoted(this.namespace);
            }
            if (kubeconfig != null) {
                context.add("--kubeconfig").addFile(this.kubeconfig::toAbsoluteFilePath);
            }
            // Insert the context arguments right after the kubectl executable
            cmd.add(1, context);
        }

        public String describePod(String namespace) throws Exception {
            // The argument is quoted and placed after describe pod.
            return build(c -> c.add("describe", "pod").addQuoted(namespace)).readStdoutOrThrow();
        }

        public String getPodYaml(String namespace) throws Exception {
            return build(c -> c.add("get", "pod").addQuoted(namespace).add("-o", "yaml"))
                    .readStdoutOrThrow();
        }

        public void applyPodYaml(String yaml) throws Exception {
            // The YAML is written to pod.yml in the system temporary directory and then applied
            // with kubectl apply -f, so every call uses the same file path.
            var temp = parentView
                    .shellControl
                    .view()
                    .writeTextFileDeterministic(
                            parentView.shellControl.getSystemTemporaryDirectory().join("pod.yml"), yaml);
            build(commandBuilder ->
                            commandBuilder.add("apply", "-f").addFile(temp))
                    .execute();
        }

        public List<DataStoreEntryRef<K8sPodStore>> listPods(DataStoreEntryRef<K8sClusterStore> cluster)
                throws Exception {
            // Requested columns are namespace, name and phase, separated by whitespace in the
            // output.
            try (var sc = build(cb -> cb.add(
                                    "get",
                                    "pods",
                                    "-o=\"custom-columns=NAMESPACE:.metadata.namespace,NAME:.metadata.name,STATUS:.status.phase\""))
                    .start()) {
                var text = sc.readStdoutOrThrow();
                // The first line is the column header and is skipped. For a row default web-1
                // Running, split[1] is the pod name and split[2] the phase, giving a pod entry
                // marked running.
                return text.lines()
                        .skip(1)
                        .map(s -> s.split("\\s+"))
                        .map(split -> {
                            var value = new K8sPodStore(cluster, split[1]);
                            // A fresh entry is created for each row and carries the parsed state
                            // as its persistent state.
                            var entry = DataStoreEntry.createNew(value.getPodName(), value);
                            var state = value.getState().toBuilder()
                                    .podState(split[2])
                                    .running("Running".equals(split[2]))
                                    .build();
                            entry.setStorePersistentState(state);
                            return entry.ref();
                        })
                        .toList();
            }
        }

        public List<DataStoreEntryRef<K8sContainerStore>> listContainers(DataStoreEntryRef<K8sPodStore> pod)
                throws Exception {
            // The pod's phase is fetched first and written to the pod store, so the pod's running
            // flag is refreshed even if the container listing below fails.
            var podState = build(cmd -> cmd.add("get", "pods", pod.getStore().getPodName(), "-o")
                            .addQuoted("jsonpath={.status.phase}"))
                    .readStdoutOrThrow();
            var newState = pod.getStore().getState().toBuilder()
                    .podState(podState)
                    .running("Running".equals(podState))
                    .build();
            pod.getStore().setState(newState);

            try (var sc = build(builder -> builder.add("get", "pods")
                            .addQuoted(pod.getStore().getPodName())
                            .add("--output")
                            .addQuoted(
                                    "custom-columns=Namespace:.metadata.namespace,Containers:.spec.containers[*].name,Status:.status.phase,Image:.spec.containers[*].image"))
                    .start()) {
                var text = sc.readStdoutOrThrow();
                // After the header, each row holds comma-joined container names in column 1 and
                // images in column 3. The row default app,sidecar Running img-a,img-b yields two
                // container entries that share the phase Running.
                return text.lines()
                        .skip(1)
                        .map(s -> s.split("\\s+"))
                        .flatMap(split -> {
                            var names = Arrays.stream(split[1].split(",")).toList();
                            var images = Arrays.stream(split[3].split(",")).toList();
                            List<DataStoreEntry> containers = IntStream.range(0, names.size())
                                    .mapToObj(i -> {
                                        var value = new K8sContainerStore(pod, names.get(i));
                                        var entry = DataStoreEntry.createNew(value.getContainerName(), value);
                                        var state = value.getState().toBuilder()
                                                .containerState(split[2])
                                                .running("Running".equals(split[2]))
                                                .imageName(images.get(Math.min(i, images.size() - 1)))
                                                .build();
                                        // The state is set on both the store and the entry, so the
                                        // store's getState and the entry's persisted state hold
                                        // the same values.
                                        value.setState(state);
                                        entry.setStorePersistentState(state);
                                        return entry;
                                    })
                                    .toList();
                            return containers.stream();
                        })
                        .map(dataStoreEntry -> dataStoreEntry.<K8sContainerStore>ref())
                        .toList();
            }
        }

        public ShellControl createShellControl(String podName, String containerName, ShellDialect dialect) {
            // The container shell is a sub-shell of the kubectl host shell; the dumb open runs
            // exec without a tty and the terminal open adds -t.
            var h = parentView.shellControl.subShell();
            h.setDumbOpen(createShellOpenFunction(podName, containerName, dialect, false));
            h.setTerminalOpen(createShellOpenFunction(podName, containerName, dialect, true));

            return h.withExceptionConverter(KubectlCommandView::handleKnownErrors)
                    .elevated(parentView.getElevationFunction());
        }

        private ShellOpenFunction createShellOpenFunction(
                String podName, String containerName, ShellDialect dialect, boolean tty) {
            return new ShellOpenFunction() {
                @Override
                public CommandBuilder prepareWithoutInitCommand() {
                    // Without an init command, the dialect's login command runs inside the
                    // container after the -- separator.
                    return buildExecCommand(podName, containerName, tty)
                            .add("--")
                            .add(s -> dialect.getLaunchCommand().loginCommand());
                }

                @Override
                public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                    // With an init command, that command runs after -- instead of a login shell.
                    return buildExecCommand(podName, containerName, tty)
                            .add("--")
                            .add(command);
                }
            };
        }

        public CommandBuilder buildExecCommand(String podName, String containerName, boolean tty) {
            // addContextArgs inserts the context flags after kubectl and ahead of exec, so the
            // bound context and namespace select the pod.
            var cmd = CommandBuilder.of().add("kubectl", "exec", "-i");
            cmd.addIf(tty, "-t").addQuoted(podName).add("--container").addQuoted(containerName);
            addContextArgs(cmd);
            return cmd;
        }
    }
}
