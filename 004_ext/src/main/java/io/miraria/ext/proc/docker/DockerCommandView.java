/*
 * Wraps the docker command line behind command views that run over one shared ShellControl, with
 * every command starting from the outer build method so it gets the "docker" prefix, cleaned error
 * text and converted exceptions. Nested views for a context, containers, compose, a single compose
 * project and the context list each add their own subcommand words (such as "--context <name>",
 * "container" or "compose -f ...") before the caller's arguments, and most attach an elevation
 * probe keyed to the same context. Listing methods parse docker's templated or JSON output into
 * small Lombok value classes. Compose project discovery reuses the container view to recover
 * working directories from container labels.
 */
package io.miraria.ext.proc.docker;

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
import io.miraria.core.FilePath;
import io.miraria.core.JacksonMapper;
import io.miraria.core.OsType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.Value;

public class DockerCommandView extends CommandViewBase {

    public DockerCommandView(ShellControl shellControl) {
        super(shellControl);
    }

    /**
     * Deletes every "%2F" sequence outright rather than turning it into a slash, so "a%2Fb"
     * becomes "ab"; used as the error formatter for all docker commands built here.
     */
    private static String removeSlashEscape(String s) {
        return s.replaceAll("%2F", "");
    }

    /**
     * Hands the exception and a fixed set of phrases about missing containers, a stopped daemon,
     * privileges and failed exec to ErrorEventFactory.expectedIfContains and returns whatever that
     * produces.
     */
    private static <T extends Throwable> T convertException(T inner) {
        return ErrorEventFactory.expectedIfContains(
                inner,
                "No such container:",
                "is the docker daemon running?",
                "this error may indicate that the docker daemon is not running",
                "the docker client must be run with elevated privileges to connect",
                "is not running",
                "OCI runtime exec failed");
    }

    /**
     * Builds the elevation probe shared by the per-context views; the context, which may be null,
     * is only used to target the probe's own "docker version" call.
     */
    private static ElevationFunction elevationFunction(String context) {
        return new ElevationFunction() {
            @Override
            public String getPrefix() {
                return "docker";
            }

            @Override
            public boolean isSpecified() {
                return true;
            }

            @Override
            public boolean apply(ShellControl parent) throws Exception {
                // On a Windows parent the probe never asks for elevation.
                if (parent.getOsType() == OsType.WINDOWS) {
                    return false;
                }

                // Runs "docker [--context <ctx>] version" as the current user; a successful run
                // yields false, and only a failed run yields true.
                var b = CommandBuilder.of().add("docker");
                if (context != null) {
                    b.add("--context").addQuoted(context);
                }
                b.add("version");
                var r = parent.command(b).executeAndCheck();
                if (r) {
                    return false;
                }

                return true;
            }
        };
    }

    /**
     * Starts the shared shell and returns this view so calls can be chained.
     */
    public DockerCommandView startShell() throws Exception {
        shellControl.start();
        return this;
    }

    @Override
    protected CommandControl build(Consumer<CommandBuilder> c) {
        var b = CommandBuilder.of().add("docker");
        c.accept(b);
        return shellControl
                .command(b)
                .withErrorFormatter(DockerCommandView::removeSlashEscape)
                .withExceptionConverter(DockerCommandView::convertException);
    }

    /**
     * Uses the exit status of "docker --help" as the availability check, so a missing binary or
     * any failing run gives false instead of output.
     */
    public boolean isDockerAvailable() throws Exception {
        return shellControl
                .command("docker --help")
                .withErrorFormatter(DockerCommandView::removeSlashEscape)
                .withExceptionConverter(DockerCommandView::convertException)
                .executeAndCheck();
    }

    /**
     * Shortens the version banner: for "Docker version 24.0.5, build abc", the first replace gives
     * "Docker v24.0.5, build abc" and the regex then drops everything from the first comma,
     * leaving "Docker v24.0.5".
     */
    public String getVersion() throws Exception {
        return build(commandBuilder -> commandBuilder.add("--version"))
                .readStdoutOrThrow()
                .replace("version ", "v")
                .replaceAll(",.+", "");
    }

    /**
     * The factory methods below create inner-class views bound to this instance, so they all share
     * its ShellControl.
     */
    public ContextView contextView(String context) {
        return new ContextView(context);
    }

    public Container containerView(String context) {
        return new Container(context);
    }

    public Compose composeView(String context) {
        return new Compose(context);
    }

    public ComposeProject composeProjectView(String context, List<FilePath> files) {
        return new ComposeProject(context, files);
    }

    public Context contextListView() {
        return new Context();
    }

    /**
     * Starting the view only starts the shell; no docker command runs here.
     */
    @Override
    public CommandView start() throws Exception {
        return startShell();
    }

    /**
     * View for commands that target one named docker context, prefixing "--context <name>" to
     * every command.
     */
    public final class ContextView extends CommandView {

        private final String context;

        public ContextView(String context) {
            this.context = context;
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> c) {
            return DockerCommandView.this.build(
                            builder -> {
                                builder.add("--context").addQuoted(context);
                                c.accept(builder);
                            })
                    .elevated(DockerCommandView.elevationFunction(context));
        }

        @Override
        protected ShellControl getShellControl() {
            return DockerCommandView.this.getShellControl();
        }

        public ContextView startContext() throws Exception {
            shellControl.start();
            return this;
        }

        /**
         * Reads stdout and stderr together and checks the exit code itself, so a failure raises a
         * ProcessOutputException carrying only stderr while success returns stdout; the try block
         * closes the started command on both paths.
         */
        public String readVersion() throws Exception {
            AtomicReference<String> stdout = new AtomicReference<>();
            AtomicReference<String> stderr = new AtomicReference<>();
            try (var c = build(commandBuilder -> commandBuilder.add("version"))
                    .start()) {
                var read = c.readStdoutAndStderr();
                stdout.set(read[0]);
                stderr.set(read[1]);
                var code = c.getExitCode();
                if (code != 0) {
                    throw ProcessOutputException.of(c.getDisplayCommand(), code, new String[]{stderr.get()});
                }
            }
            return stdout.get();
        }

        @Override
        public CommandView start() throws Exception {
            return startContext();
        }
    }

    /**
     * View for "docker --context <ctx> container ..." commands plus shells opened inside running
     * containers.
     */
    public class Container extends CommandView {

        private final String context;

        public Container(String context) {
            this.context = context;
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> c) {
            return DockerCommandView.this.build(
                            builder -> {
                                builder.add("--context").addQuoted(context);
                                builder.add("container");
                                c.accept(builder);
                            })
                    .elevated(DockerCommandView.elevationFunction(context));
        }

        @Override
        protected ShellControl getShellControl() {
            return DockerCommandView.this.getShellControl();
        }

        public Container initialize() throws Exception {
            shellControl.start();
            return this;
        }

        public Optional<String> getLabel(String container, String label) throws Exception {
            // The --format template is wrapped in single quotes for PowerShell dialects and double
            // quotes otherwise, with the label name inside escaped quotes; blank output, such as
            // for a container lacking the label, is reported as an empty Optional.
            var r = build(builder -> builder.add("inspect").add(shellDialect -> "--format=" + (ShellDialects.isPowershell(shellDialect) ? "'" : "\"") + "{{index (index .Config.Labels \\\"" + label + "\\\")}}" + (ShellDialects.isPowershell(shellDialect) ? "'" : "\"")).addQuoted(container))
                    .readStdoutIfPossible();
            return r.filter(s -> !s.isBlank());
        }

        /**
         * SneakyThrows lets the checked exceptions of start and read escape without a throws
         * clause.
         */
        @SneakyThrows
        public List<ContainerEntry> listContainers() {
            // Each output line is "name;image;status", using semicolons so the three fields can be
            // split apart.
            try (var c = build(commandBuilder -> commandBuilder.add("ls -a --format=\"{{.Names}};{{.Image}};{{.Status}}\""))
                    .start()) {
                var o = c.readStdoutOrThrow();
                // Output containing this banner is turned into a failure with exit code 1; it is
                // raised inside the try, so it also passes through the catch below and is rethrown
                // unchanged.
                if (o.contains("PROTECTION MODE ENABLED!")) {
                    throw ProcessOutputException.of(c.getDisplayCommand(), 1, new String[]{o});
                }
                return o.lines()
                        .filter(s -> s.split(";").length == 3)
                        .map(s -> {
                            var split = s.split(";");
                            return new ContainerEntry(
                                    split[0],
                                    split[1],
                                    split[2]
                            );
                        })
                        .toList();
            } catch (ProcessOutputException ex) {
                // Docker clients that reject the --format flag are reported as an expected
                // "Unsupported legacy docker version" error rather than a raw process failure.
                if (ex.getOutput().contains("unknown flag: --format")) {
                    throw ErrorEventFactory.expected(ProcessOutputException.withPrefix("Unsupported legacy docker version", ex));
                }

                throw ex;
            }
        }

        /**
         * Creates a subshell of the outer shell whose dumb open runs exec with -i and whose
         * terminal open runs exec with -it, with the same exception converter and context
         * elevation as other container commands.
         */
        public ShellControl openShell(String container) {
            var shellControl = DockerCommandView.this.shellControl.subShell();
            shellControl.setDumbOpen(createShellOpenFunction(container, false));
            shellControl.setTerminalOpen(createShellOpenFunction(container, true));
            return shellControl
                    .withExceptionConverter(DockerCommandView::convertException)
                    .elevated(DockerCommandView.elevationFunction(context));
        }

        private ShellOpenFunction createShellOpenFunction(String container, boolean pty) {
            return new ShellOpenFunction() {

                @Override
                public CommandBuilder prepareWithoutInitCommand() {
                    // The shell to launch is chosen lazily from the parent shell: on a Windows
                    // parent the container is inspected, and a "Platform": "windows" entry in that
                    // JSON selects a cmd login command.
                    return Container.this.execCommand(pty).addQuoted(container).add(parent -> {
                        if (parent.getOsType() == OsType.WINDOWS) {
                            var starting = inspect(container);
                            var windows = starting.contains("\"Platform\": \"windows\"");
                            if (windows) {
                                return ShellDialects.CMD.getLaunchCommand().loginCommand();
                            }
                        }

                        // Every other case, including any non-Windows parent, launches the shell
                        // returned by getShellCommand.
                        return getShellCommand(container);
                    });
                }

                @Override
                public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                    // With an init command the given command replaces the shell launch, so no
                    // platform inspection happens.
                    return Container.this.execCommand(pty).addQuoted(container).add(command);
                }
            };
        }

        /**
         * Any container name containing "gitea" gets a plain "sh"; all others get the sh dialect's
         * login command.
         */
        private static String getShellCommand(String container) {
            if (container.contains("gitea")) {
                return "sh";
            }

            return ShellDialects.SH.getLaunchCommand().loginCommand();
        }

        /**
         * Builds a bare "docker container exec" with -i or -it; it does not go through build, so
         * no --context, error formatter or elevation is attached here.
         */
        public CommandBuilder execCommand(boolean pty) {
            return CommandBuilder.of().add("docker", "container", "exec", pty ? "-it" : "-i");
        }

        /**
         * The lifecycle methods below run their subcommand with execute and do not parse output.
         */
        public void startContainer(String container) throws Exception {
            build(commandBuilder -> commandBuilder.add("start").addQuoted(container)).execute();
        }

        public void stopContainer(String container) throws Exception {
            build(commandBuilder -> commandBuilder.add("stop").addQuoted(container)).execute();
        }

        public void pauseContainer(String container) throws Exception {
            build(commandBuilder -> commandBuilder.add("pause").addQuoted(container)).execute();
        }

        public void unpauseContainer(String container) throws Exception {
            build(commandBuilder -> commandBuilder.add("unpause").addQuoted(container)).execute();
        }

        public String getStatus(String container) throws Exception {
            // The name filter is anchored as ^name$ so only an exact container name matches, and
            // the template prints only the Status column.
            return build(commandBuilder -> commandBuilder.add("ls", "-a", "-f", "name=\"^" + container + "$\"", "--format=\"{{.Status}}\""))
                    .readStdoutOrThrow();
        }

        public String inspect(String container) throws Exception {
            return build(commandBuilder -> commandBuilder.add("inspect").addQuoted(container)).readStdoutOrThrow();
        }

        public String getPorts(String container) throws Exception {
            return build(commandBuilder -> commandBuilder.add("port").addQuoted(container)).readStdoutOrThrow();
        }

        /**
         * Returns the command unstarted so the caller controls how the attach or log stream is run
         * and read.
         */
        public CommandControl attachContainer(String container) {
            return build(commandBuilder -> commandBuilder.add("attach").addQuoted(container));
        }

        public CommandControl streamLogs(String container) {
            return build(commandBuilder -> commandBuilder.add("logs").add("-f").addQuoted(container));
        }

        @Override
        public CommandView start() throws Exception {
            return initialize();
        }

        /**
         * Immutable row from listContainers; Lombok's Value generates the getters, equals,
         * hashCode and toString.
         */
        @Value
        public static class ContainerEntry {
            String name;
            String image;
            String status;
        }
    }

    /**
     * View for "docker --context <ctx> compose ..." commands that are not tied to one set of
     * config files.
     */
    public final class Compose extends CommandView {

        private final String context;

        public Compose(String context) {
            this.context = context;
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> c) {
            return DockerCommandView.this.build(
                            builder -> {
                                builder.add("--context").addQuoted(context);
                                builder.add("compose");
                                c.accept(builder);
                            })
                    .elevated(DockerCommandView.elevationFunction(context));
        }

        @Override
        protected ShellControl getShellControl() {
            return DockerCommandView.this.getShellControl();
        }

        public Compose startCompose() throws Exception {
            shellControl.start();
            return this;
        }

        /**
         * Turns each element of the JSON array from "compose ls -a" into an entry, resolving
         * relative config paths where it can and tagging each entry with a restriction.
         */
        @SneakyThrows
        public List<ComposeProjectEntry> listProjects() {
            try (var c = build(commandBuilder -> commandBuilder.add("ls", "-a", "--format", "json")).start()) {
                var output = c.readStdoutOrThrow();
                var parsed = JacksonMapper.getDefault().readTree(output);
                List<ComposeProjectEntry> found = new ArrayList<>();
                // Stays null until some project needs it, then holds one container listing reused
                // for every later project in the same call.
                List<Container.ContainerEntry> containers = null;
                for (int i = 0; i < parsed.size(); i++) {
                    var e = parsed.get(i);
                    var name = e.required("Name").asText();
                    var status = e.required("Status").asText();
                    // A missing ConfigFiles field becomes an empty string, which splits to a
                    // single empty entry and so becomes docker-compose.yml.
                    var configFilesString = e.has("ConfigFiles")
                            ? e.required("ConfigFiles").asText()
                            : "";
                    List<FilePath> configFiles = Arrays.stream(configFilesString.split(","))
                            .map(String::strip)
                            // Empty entries default to docker-compose.yml
                            .map(s -> s.isEmpty() ? "docker-compose.yml" : s)
                            .toList().stream().map(FilePath::of).toList();
                    var allGood = configFiles.stream().noneMatch(filePath -> !filePath.isAbsolute());
                    if (!allGood) {
                        if (containers == null) {
                            // Goes through a new DockerCommandView over the same shell so
                            // container listing uses the container view's own command prefix.
                            containers = new DockerCommandView(shellControl).containerView(context).listContainers();
                        }

                        // Resolve relative config files against the working directory of a container of this project
                        FilePath base = null;
                        for (var container : containers) {
                            var existingProjectName = containerView(context).getLabel(container.getName(), "com.docker.compose.project");
                            // Label lookups run one inspect per container, so a project with
                            // relative files costs one or two docker calls per listed container
                            // until a match is found.
                            if (existingProjectName.isEmpty() || !existingProjectName.get().equals(name)) {
                                continue;
                            }

                            var found2 = containerView(context).getLabel(container.getName(), "com.docker.compose.project.working_dir");
                            if (found2.isPresent()) {
                                base = FilePath.of(found2.get());
                                break;
                            }
                        }

                        if (base != null) {
                            FilePath finalBase = base;
                            configFiles = configFiles.stream().map(filePath -> {
                                if (filePath.isAbsolute()) {
                                    return filePath;
                                }

                                return finalBase.join(filePath.toString());
                            }).toList();
                        } else {
                            // A project whose relative config files cannot be resolved is left out
                            // of the result altogether.
                            continue;
                        }
                    }

                    // On a Windows shell, a first config file that starts with "/" marks the
                    // project as WSL-hosted.
                    var wsl = shellControl.getOsType() == OsType.WINDOWS && configFiles.getFirst().startsWith("/");

                    // Projects with config files under /data/ are marked as restricted to Portainer
                    var portainerRestricted = configFiles.stream().anyMatch(filePath -> filePath.startsWith("/data/"));

                    var project = new ComposeProjectEntry(
                            name,
                            status,
                            configFiles,
                            portainerRestricted ? DockerRestriction.PORTAINER : wsl ? DockerRestriction.WSL : null);
                    found.add(project);
                }
                return found;
            } catch (ProcessOutputException ex) {
                // These three outputs come from docker installs that lack compose or its -a flag,
                // and each yields an empty list instead of an error.
                if (ex.getOutput().contains("docker: 'compose' is not a docker command.")) {
                    return List.of();
                }
                if (ex.getOutput().contains("unknown shorthand flag: 'a' in -a")) {
                    return List.of();
                }
                if (ex.getOutput().contains("unknown docker command: \"compose compose\"")) {
                    return List.of();
                }
                throw ex;
            }
        }

        /**
         * Looks up one project by anchored exact name and returns null unless the JSON is an array
         * with exactly one element.
         */
        public String getServiceStatus(String composeProject) throws Exception {
            var r = build(commandBuilder -> commandBuilder.add("ls", "-a", "--filter", "name=\"^" + composeProject + "$\"", "--format=json"))
                    .readStdoutOrThrow();
            var json = JacksonMapper.getDefault().readTree(r);
            if (!json.isArray() || json.size() != 1) {
                return null;
            }
            return json.get(0).required("Status").asText();
        }

        @Override
        public CommandView start() throws Exception {
            return startCompose();
        }

        /**
         * Immutable project row; restriction is null when neither Portainer nor WSL applies.
         */
        @Value
        public static class ComposeProjectEntry {
            String name;
            String status;
            List<FilePath> configFiles;
            DockerRestriction restriction;
        }
    }

    /**
     * View for compose commands on one project, identified by its config files rather than by
     * name.
     */
    public final class ComposeProject extends CommandView {

        private final String context;
        private final List<FilePath> configFiles;

        public ComposeProject(String context, List<FilePath> configFiles) {
            this.context = context;
            this.configFiles = configFiles;
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> c) {
            return DockerCommandView.this.build(
                            builder -> {
                                builder.add("--context").addQuoted(context);
                                builder.add("compose");
                                for (var file : configFiles) {
                                    builder.add("-f").addFile(file);
                                }
                                c.accept(builder);
                            })
                    .elevated(DockerCommandView.elevationFunction(context));
        }

        @Override
        protected ShellControl getShellControl() {
            return DockerCommandView.this.getShellControl();
        }

        public ComposeProject startProject() throws Exception {
            shellControl.start();
            return this;
        }

        public List<Service> listServices() throws Exception {
            try (var c = build(commandBuilder -> commandBuilder.add("ps", "-a", "--format", "json"))
                    .start()) {
                var output = c.readStdoutOrThrow();
                // Some compose versions print one JSON object per line instead of an array, so
                // "{a}\n{b}" is rewritten to "[{a},{b}]" before parsing.
                if (!output.startsWith("[")) {
                    // Wrap line-separated JSON objects into an array
                    output = "[" + output.lines().collect(Collectors.joining(",")) + "]";
                }
                var parsed = JacksonMapper.getDefault().readTree(output);
                List<Service> found = new ArrayList<>();
                for (int i = 0; i < parsed.size(); i++) {
                    var e = parsed.get(i);
                    var name = e.required("Name").asText();
                    // Status is optional in the output, so a missing field gives a service with a
                    // null status while a missing Name fails the parse.
                    var status = e.get("Status");
                    var s = status != null ? status.asText() : null;
                    var project = new Service(name, s);
                    found.add(project);
                }
                return found;
            }
        }

        /**
         * Lists every container in the context and keeps those whose compose project label equals
         * the given name exactly, pairing each container's name with its ls status.
         */
        public List<Service> listContainersForProject(String composeProject) throws Exception {
            List<Service> result = new ArrayList<>();
            var containers = new DockerCommandView(shellControl).containerView(context).listContainers();
            for (var container : containers) {
                var actualProjectName = containerView(context).getLabel(container.getName(), "com.docker.compose.project");
                if (actualProjectName.isEmpty() || !actualProjectName.get().equals(composeProject)) {
                    continue;
                }

                result.add(new Service(container.getName(), container.getStatus()));
            }
            return result;
        }

        public String getConfig() throws Exception {
            return build(commandBuilder -> commandBuilder.add("config")).readStdoutOrThrow();
        }

        /**
         * Unpause uses executeAndCheck so its failure, for example when nothing is paused, does
         * not stop the following start.
         */
        public void resume() throws Exception {
            build(commandBuilder -> commandBuilder.add("unpause")).executeAndCheck();
            build(commandBuilder -> commandBuilder.add("start")).execute();
        }

        public void stop() throws Exception {
            build(commandBuilder -> commandBuilder.add("stop")).execute();
        }

        public void pause() throws Exception {
            build(commandBuilder -> commandBuilder.add("pause")).execute();
        }

        /**
         * Returned unstarted so the caller decides how to consume the followed log stream.
         */
        public CommandControl streamLogs() {
            return build(commandBuilder -> commandBuilder.add("logs").add("-f"));
        }

        @Override
        public CommandView start() throws Exception {
            return startProject();
        }

        /**
         * Immutable service row; status may be null when the source omitted it.
         */
        @Value
        public static class Service {
            String name;
            String status;
        }
    }

    /**
     * View for "docker context ..." commands; they take no --context prefix and use an elevation
     * probe with a null context.
     */
    public final class Context extends CommandView {

        public String inspect(String context) throws Exception {
            return build(commandBuilder -> commandBuilder.add("inspect").addQuoted(context)).readStdoutOrThrow();
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> c) {
            return DockerCommandView.this.build(
                            builder -> {
                                builder.add("context");
                                c.accept(builder);
                            })
                    .elevated(DockerCommandView.elevationFunction(null));
        }

        @Override
        protected ShellControl getShellControl() {
            return DockerCommandView.this.getShellControl();
        }

        public Context initialize() throws Exception {
            shellControl.start();
            return this;
        }

        /**
         * Each line is "name;description;current"; lines without exactly three fields are skipped,
         * the current flag holds only for the literal string "true", and the "DOCKER_HOST based "
         * text is stripped from descriptions.
         */
        public List<ContextEntry> listContexts() throws Exception {
            var found = build(commandBuilder -> commandBuilder.add("ls", "--format=\"{{.Name}};{{.Description}};{{.Current}}\"")).readStdoutOrThrow();
            List<ContextEntry> all = new ArrayList<>();
            found.lines().forEach(s -> {
                var split = s.split(";");
                if (split.length != 3) {
                    return;
                }

                var current = "true".equals(split[2]);
                var name = split[0];
                var description = split[1].replace("DOCKER_HOST based ", "");
                all.add(new ContextEntry(name, description, current));
            });
            return all;
        }

        @Override
        public CommandView start() throws Exception {
            return initialize();
        }

        /**
         * Immutable context row from listContexts; current marks the context docker reports as
         * active.
         */
        @Value
        public static class ContextEntry {
            String name;
            String description;
            boolean current;
        }
    }
}
