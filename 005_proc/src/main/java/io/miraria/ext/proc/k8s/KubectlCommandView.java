/*
 * Builds and runs kubectl commands on a shared ShellControl. Commands start with the kubectl
 * executable, turn failures carrying known messages into expected errors, and can run elevated on
 * non-Windows systems when the current context can't be read without elevation. The outer view
 * answers global questions (availability, version, current context, contexts, namespaces).
 * ContextCommandView comes from forContext and splices context, namespace and kubeconfig options
 * in after the executable. It parses kubectl's column output into new pod and container entries
 * and opens exec sub-shells into containers.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.CommandSupport;
import io.miraria.app.util.CommandView;
import io.miraria.app.util.CommandViewBase;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import lombok.NonNull;
import lombok.SneakyThrows;

public class KubectlCommandView extends CommandViewBase {

    /**
     * The throwable goes to ErrorEventFactory.expectedIfContains with message fragments for login,
     * refused or timed-out connections, forbidden or missing resources, failed exec and unknown
     * hosts.
     */
    static <T extends Throwable> T markExpected(T t) {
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
                "Timeout occurred"
        );
    }

    public KubectlCommandView(ShellControl shellControl) {
        super(shellControl);
    }

    @Override
    protected CommandControl build(Consumer<CommandBuilder> builder) {
        // The caller's arguments are appended after "kubectl", so index 0 always holds the
        // executable; ContextCommandView relies on this when it inserts options at index 1.
        var cmd = CommandBuilder.of().add("kubectl");
        builder.accept(cmd);
        return shellControl.command(cmd).withExceptionConverter(KubectlCommandView::markExpected).elevated(
                getElevation());
    }

    public KubectlCommandView startShell() throws Exception {
        // This starts the shared shellControl that both this view and every ContextCommandView
        // built from it use.
        shellControl.start();
        return this;
    }

    @Override
    public CommandView start() throws Exception {
        return startShell();
    }

    protected ElevationFunction getElevation() {
        return new ElevationFunction() {
            @Override
            public String getPrefix() {
                return "kubectl";
            }

            @Override
            public boolean isSpecified() {
                return true;
            }

            // Elevate only if the current context can't be read without it
            @Override
            public boolean apply(ShellControl pc) throws Exception {
                // On Windows, elevation is never requested.
                if (pc.getOsType() == OsType.WINDOWS) {
                    return false;
                }

                // The check runs unelevated on the given shell each time elevation is decided, and
                // a failed `config current-context` turns into a request to elevate.
                var cfg = pc.command(CommandBuilder.of().add("kubectl", "config", "current-context"))
                        .withExceptionConverter(KubectlCommandView::markExpected)
                        .executeAndCheck();
                return !cfg;
            }
        };
    }

    public boolean isAvailable() throws Exception {
        // kubectl counts as available only if `kubectl --help` succeeds and the located program
        // also passes isProgramAvailable.
        var works = shellControl.command("kubectl --help")
                .withExceptionConverter(KubectlCommandView::markExpected)
                .executeAndCheck();
        var program = isProgramAvailable();
        return works && program;
    }

    public boolean isProgramAvailable() throws Exception {
        // A kubectl found under /mnt, such as "/mnt/c/tools/kubectl.exe", counts as unavailable.
        // When no program is found the result stays true, leaving the decision to the --help
        // check.
        return (boolean) CommandSupport.findProgram(shellControl, "kubectl")
                .map(file -> !file.startsWith("/mnt"))
                .orElse(true);
    }

    public String getVersion() throws Exception {
        var string =
                shellControl.command("kubectl version --client=true").withExceptionConverter(KubectlCommandView::markExpected).readStdoutOrThrow();

        // The older output style GitVersion:"X" yields "kubectl X". If that is absent, the "Client
        // Version: X" line yields the same form, and output matching neither gives null.
        var gitPattern = Pattern.compile("GitVersion:\"(.+?)\"");
        var gitMatcher = gitPattern.matcher(string);
        if (gitMatcher.find()) {
            return "kubectl" + " " + gitMatcher.group(1);
        }

        var clientPattern = Pattern.compile("Client Version: (.+)");
        var clientMatcher = clientPattern.matcher(string);
        if (clientMatcher.find()) {
            return "kubectl" + " " + clientMatcher.group(1);
        }

        return null;
    }

    public String getCurrentContext(FilePath file) throws Exception {
        var cmd = CommandBuilder.of().add("kubectl");
        // Without a file, kubectl falls back to its own default kubeconfig lookup.
        if ( file != null) {
            cmd.add("--kubeconfig").addFile(file);
        }
        cmd.add("config", "current-context");

        // Try-with-resources closes the started command after stdout has been read.
        try (var sc = shellControl.command(cmd).withExceptionConverter(KubectlCommandView::markExpected).elevated(getElevation()).start()) {
            var context = sc.readStdoutOrThrow();
            return context;
        }
    }

    public List<String> getContexts() throws Exception {
        CommandControl sc;
        var cmd = "kubectl config get-contexts -o name";
        try (var sc2 = sc = shellControl.command(cmd).withExceptionConverter(KubectlCommandView::markExpected).elevated(getElevation()).start()) {
            // Each non-blank output line is one context name.
            var names = sc.readStdoutOrThrow().lines().filter(s -> !s.isEmpty()).toList();
            return names;
        }
    }

    public List<String> getNamespaces() throws Exception {
        CommandControl sc;
        // The jsonpath "{..namespace}" recursively collects every namespace field of the minified
        // config, which is the current context only, separated by whitespace.
        var cmd = "kubectl config view --minify -o jsonpath=\"{..namespace}\"";
        try (var sc2 = sc = shellControl.command(cmd).withExceptionConverter(KubectlCommandView::markExpected).elevated(getElevation()).start()) {
            var namespaces = sc.readStdoutOrThrow();
            // Splitting an empty string would give a list with one empty name, so empty output
            // returns an empty list instead.
            if (!namespaces.isEmpty()) {
                return Arrays.asList(namespaces.split("\\s+"));
            } else {
                return List.of();
            }
        }
    }

    public ContextCommandView forContext(ContextualFileReference file,String context, String namespace) {
        return new ContextCommandView(file, context,namespace);
    }

    /**
     * A kubectl view bound to one context, with an optional namespace and kubeconfig, sharing the
     * outer view's shell and command building.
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
            return build(cmd -> {
                // This lists the cluster names of the minified config, meaning those reachable
                // from the selected context.
                cmd.add("config", "view", "--minify", "-o", "jsonpath=\"{.clusters[].name}\"");
            }).readStdoutOrThrow();
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> builder) {
            // Delegating to the outer build keeps the exception conversion and elevation; the
            // outer builder has already added "kubectl", and the context options go in before the
            // caller's subcommand.
            return KubectlCommandView.this.build(cmd -> {
                addContextArgs(cmd);
                builder.accept(cmd);
            });
        }

        @Override
        protected ShellControl getShellControl() {
            return KubectlCommandView.this.getShellControl();
        }

        public ContextCommandView startView() throws Exception {
            shellControl.start();
            return this;
        }

        // Inserts the context options right after the kubectl executable
        protected void addContextArgs(CommandBuilder cmd) {
            // With context "prod" and namespace "web", `kubectl get pods` becomes `kubectl
            // --context prod --namespace web get pods`, and --kubeconfig follows only when a file
            // is set.
            var builder = CommandBuilder.of();
            builder.add("--context").addQuoted(context);
            if (namespace != null) {
                builder.add("--namespace").addQuoted(namespace);
            }
            if (kubeconfig != null) {
                builder.add("--kubeconfig").addFile(kubeconfig::toAbsoluteFilePath);
            }
            cmd.add(1, builder);
        }

        public String describePod(String p) throws Exception {
            return build(cmd -> {
                cmd.add("describe", "pod").addQuoted(p);
            }).readStdoutOrThrow();
        }

        public String getPodYaml(String p) throws Exception {
            return build(cmd -> {
                cmd.add("get", "pod").addQuoted(p).add("-o", "yaml");
            }).readStdoutOrThrow();
        }

        public void applyManifest(String input) throws Exception {
            // The manifest is written to pod.yml in the system temporary directory and then
            // applied with `kubectl apply -f` on that path.
            var file = shellControl.view().writeTextFileDeterministic(shellControl.getSystemTemporaryDirectory().join("pod.yml"), input);
            build(cmd -> {
                cmd.add("apply", "-f").addFile(file);
            }).execute();
        }

        /**
         * SneakyThrows lets the checked exceptions from command execution escape without a throws
         * clause.
         */
        @SneakyThrows
        public boolean isStandardCluster() {
            String s;
            try {
                s = build(cmd -> {
                    cmd.add("get", "nodes", "-o=json", "--request-timeout", "5s");
                })
                        .readStdoutOrThrow();
            } catch (ProcessOutputException e) {
                // Being forbidden to list nodes counts as a non-standard cluster rather than an
                // error; any other process failure is rethrown.
                if (e.getOutput().contains("nodes is forbidden")) {
                    return false;
                }

                throw e;
            }

            // The node JSON is scanned as plain text, and any marker of minikube, Rancher/k3s/k3d,
            // k0s/kubeadm or MicroK8s makes the cluster non-standard.
            var minikube = s.contains("minikube");
            var rancherLabel = s.contains("rancher") || s.contains("Rancher") || s.contains("k3s") || s.contains("k3d");
            var k0s = s.contains("K0s") || s.contains("kubeadm");
            var microk8s = s.contains("microk8s") || s.contains("MicroK8s");
            return !minikube && !rancherLabel && !k0s && !microk8s;
        }

        public List<DataStoreEntryRef<K8sPodStore>> listPods(DataStoreEntryRef<K8sClusterStore> cluster) throws Exception {
            List<DataStoreEntryRef<K8sPodStore>> pods;
            try (var sc = build(cmd2 -> {
                // The custom columns give NAMESPACE, NAME and STATUS, so after the header line and
                // a whitespace split, "default web-1 Running" yields pod "web-1" with podState
                // "Running" and running true.
                cmd2.add("get", "pods", "-o=\"custom-columns=NAMESPACE:.metadata.namespace,NAME:.metadata.name,STATUS:.status.phase\"");
            }).start()) {
                var parts = sc.readStdoutOrThrow();
                pods = parts
                        .lines()
                        // Skip header
                        .skip(1)
                        .map(s -> s.split("\\s+"))
                        .map(s -> {
                            var p = new K8sPodStore(cluster, s[1]);
                            var e = DataStoreEntry.createNew(p.getPodName(), p);
                            e.setStorePersistentState(p.getState().toBuilder()
                                            .podState(s[2])
                                            .running("Running".equals(s[2])).build());
                            return e.ref();
                        })
                        .toList();
            }
            return pods;
        }

        public List<DataStoreEntryRef<K8sContainerStore>> listContainers(DataStoreEntryRef<K8sPodStore> pod) throws Exception {
            List<DataStoreEntryRef<K8sContainerStore>> containers;
            // The pod's phase is queried first and written into the pod store's state before its
            // containers are listed.
            var status = build(cmd -> {
                cmd.add("get", "pods", pod.getStore().getPodName(), "-o").addQuoted("jsonpath={.status.phase}");
            }).readStdoutOrThrow();
            var state =
                    pod.getStore().getState().toBuilder().podState(status).running("Running".equals(status)).build();
            pod.getStore().setState(state);

            // This returns one row per pod, with container names and images each comma-joined in
            // the Containers and Image columns.
            try (var sc = build(cmd -> {
                cmd.add("get", "pods")
                        .addQuoted(pod.getStore().getPodName())
                        .add("--output")
                        .addQuoted("custom-columns=Namespace:.metadata.namespace,Containers:.spec.containers[*].name,Status:.status.phase,Image:.spec.containers[*].image");
            }).start()) {
                var parts = sc.readStdoutOrThrow();
                containers = parts
                        .lines()
                        // Skip header
                        .skip(1)
                        .map(s -> s.split("\\s+"))
                        .flatMap(s -> {
                            // For the row "default app,sidecar Running img-a,img-b", s[1] gives
                            // two names and s[3] two images, and both containers get the pod phase
                            // "Running" as their state.
                            var names = Arrays.stream(s[1].split(",")).toList();
                            var images = Arrays.stream(s[3].split(",")).toList();
                            return IntStream.range(0, names.size()).mapToObj(i -> {
                                var c = new K8sContainerStore(pod, names.get(i));
                                var e = DataStoreEntry.createNew(c.getContainerName(), c);
                                var containerState = c.getState().toBuilder()
                                        .containerState(s[2])
                                        .running("Running".equals(s[2]))
                                        .imageName(images.get(Math.min(i, images.size() - 1)))
                                        .build();
                                // The state goes on the store for immediate use and into the
                                // entry's persistent state so that it is stored with the entry.
                                c.setState(containerState);
                                e.setStorePersistentState(containerState);
                                return e.ref();
                            });
                        })
                        .toList();
            }
            return containers;
        }

        public ShellControl openShell(String pod, String container) {
            // The sub-shell gets separate openers: the dumb one runs exec without -t and the
            // terminal one with a TTY.
            var sc = shellControl.subShell();
            sc.setDumbOpen(createOpenFunction(pod,container,false));
            sc.setTerminalOpen(createOpenFunction(pod,container,true));
            return sc.withExceptionConverter(KubectlCommandView::markExpected).elevated(getElevation());
        }

        private ShellOpenFunction createOpenFunction(String pod, String container, boolean tty) {
            return new ShellOpenFunction() {
                @Override
                public CommandBuilder prepareWithoutInitCommand() {
                    // With no init command, the sh launch command's login form is run inside the
                    // container after "--".
                    var builder = buildExecCommand(pod,container,tty)
                            .add("--")
                            .add(ShellDialects.SH.getLaunchCommand().loginCommand());
                    return builder;
                }

                @Override
                public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                    var builder = buildExecCommand(pod,container,tty)
                            .add("--")
                            .add(command);
                    return builder;
                }
            };
        }

        public CommandBuilder buildExecCommand(String pod, String container, boolean tty) {
            // This builds `kubectl exec -i [-t] <pod> --container <c>`, and addContextArgs then
            // inserts the context options at index 1, right after "kubectl".
            var c = CommandBuilder.of()
                    .add("kubectl", "exec", "-i")
                    .addIf(tty, "-t")
                    .addQuoted(pod)
                    .add("--container")
                    .addQuoted(container);
            addContextArgs(c);
            return c;
        }

        @Override
        public CommandView start() throws Exception {
            return startView();
        }
    }
}
