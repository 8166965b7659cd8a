/*
 * Wraps the docker command line in command views that run on a shared ShellControl. Nearly every
 * command goes through the outer build, which prefixes "docker" and attaches an error formatter
 * and an exception converter. The nested Container, Compose, ComposeProject and Context views add
 * their own prefix, such as "--context <name> compose", and mark their commands with a cached
 * elevation check that runs "docker version". Their output is parsed either as JSON (compose) or
 * as semicolon-separated template lines (container and context lists). Each inner view's
 * startShell starts the outer shell and returns the view, so calls can be chained.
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
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.FilePath;
import io.miraria.core.JacksonMapper;
import io.miraria.core.OsType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.Value;

import com.fasterxml.jackson.databind.JsonNode;

public class DockerCommandView extends CommandViewBase {

    public DockerCommandView(ShellControl shellControl) {
        super(shellControl);
    }

    /**
     * Used as the error formatter in build and isSupported; every occurrence is removed, so
     * "a%2Fb" becomes "ab".
     */
    private static String removeEncodedSlash(String err) {
        // Strips URL-encoded path separators that can show up in docker error messages
        return err.replaceAll("%2F", "");
    }

    /**
     * Only process output exceptions are inspected here. The missing-"sh" message gets a
     * preconfigured description first. Every throwable, of any type, is then passed to
     * expectedIfContains with the listed phrases, and that call's result is returned.
     */
    private static <T extends Throwable> T convertException(T t) {
        if (t instanceof ProcessOutputException pe) {
            var p = pe;
            if (p.getOutput()
                    .contains(
                            "OCI runtime exec failed: exec failed: unable to start container process: exec: \"sh\": executable file not found in $PATH")) {
                // This message also contains "OCI runtime exec failed", so it matches the phrase
                // list below as well.
                ErrorEventFactory.preconfigure(
                        ErrorEventFactory.fromThrowable(t).description("Container does not contain a usable shell"));
            }
        }

        return ErrorEventFactory.expectedIfContains(
                t,
                "No such container:",
                "is the docker daemon running?",
                "this error may indicate that the docker daemon is not running",
                "the docker client must be run with elevated privileges to connect",
                "is not running",
                "failed to connect to the docker API",
                "OCI runtime exec failed");
    }

    /**
     * Returns a function cached under the single key "dockerRequiresElevation", whatever the
     * context is. On a Windows shell it never asks for elevation. Otherwise it runs "docker
     * [--context ctx] version" and asks for elevation only when that command fails.
     */
    private static ElevationFunction dockerElevation(String context) {
        return ElevationFunction.cached("dockerRequiresElevation", new ElevationFunction() {
            @Override
            public boolean apply(ShellControl sc) throws Exception {
                if (sc.getOsType() == OsType.WINDOWS) {
                    return false;
                }

                var docker = CommandBuilder.of().add("docker");
                // The Context view passes null here, so its probe runs plain "docker version".
                if (context != null) {
                    docker.add("--context").addQuoted(context);
                }
                docker.add("version");
                // A successful version call means the daemon is already reachable without
                // elevation.
                var accessAllowed = sc.command(docker).executeAndCheck();
                if (accessAllowed) {
                    return false;
                }

                return true;
            }

            @Override
            public boolean isSpecified() {
                return true;
            }

            @Override
            public String getPrefix() {
                return "docker";
            }
        });
    }

    public DockerCommandView startShell() throws Exception {
        shellControl.start();
        return this;
    }

    @Override
    protected CommandControl build(Consumer<CommandBuilder> builder) {
        // The caller's consumer appends everything after "docker", so the nested views inject
        // "--context" and their subcommand before the caller's own arguments.
        var full = CommandBuilder.of().add("docker");
        builder.accept(full);
        return this.shellControl
                .command(full)
                .withErrorFormatter(DockerCommandView::removeEncodedSlash)
                .withExceptionConverter(DockerCommandView::convertException);
    }

    /**
     * Builds the command from a raw string rather than through build, and reports only whether
     * "docker --help" succeeds.
     */
    public boolean isSupported() throws Exception {
        return shellControl
                .command("docker --help")
                .withErrorFormatter(DockerCommandView::removeEncodedSlash)
                .withExceptionConverter(DockerCommandView::convertException)
                .executeAndCheck();
    }

    /**
     * With output of the form "Docker version X.Y, build Z", "version " becomes "v" and everything
     * from the first comma on is dropped, leaving "Docker vX.Y".
     */
    public String getVersion() throws Exception {
        return build(command -> command.add("--version"))
                .readStdoutOrThrow()
                .replace("version ", "v")
                .replaceAll(",.+", "");
    }

    public Container container(String context) {
        return new Container(context);
    }

    @Override
    public CommandView start() throws Exception {
        return startShell();
    }

    public Compose compose(String context) {
        return new Compose(context);
    }

    /**
     * The list of config files is stored as given, and each file becomes a "-f" argument on every
     * command this project runs.
     */
    public ComposeProject composeProject(String context, List<FilePath> configFiles) {
        return new ComposeProject(context, configFiles);
    }

    public Context context() {
        return new Context();
    }

    public final class ComposeProject extends CommandView {

        private final String contextName;
        private final List<FilePath> configFiles;

        public ComposeProject(String contextName, List<FilePath> configFiles) {
            this.contextName = contextName;
            this.configFiles = configFiles;
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> builder) {
            return DockerCommandView.this
                    .build(st -> {
                        st.add("--context").addQuoted(contextName);
                        st.add("compose");
                        // The "-f" flags follow the list order, and each one comes before the
                        // caller's subcommand, as compose requires.
                        for (var file : configFiles) {
                            st.add("-f").addFile(file);
                        }
                        builder.accept(st);
                    })
                    .elevated(dockerElevation(contextName));
        }

        @Override
        protected ShellControl getShellControl() {
            return DockerCommandView.this.getShellControl();
        }

        public ComposeProject startShell() throws Exception {
            shellControl.start();
            return this;
        }

        /**
         * Lists the services with "compose ps -a --format json". When the output is not a JSON
         * array, each line is treated as one object and joined into an array, so two lines "{..}"
         * and "{..}" become "[{..},{..}]". Empty output becomes "[]" and yields an empty list.
         * Name is required; a missing Status or Image becomes null.
         */
        public List<Service> listServices() throws Exception {
            try (var sc = build(b -> b.add("ps", "-a", "--format", "json"))
                    .start()) {
                var stdout = sc.readStdoutOrThrow();
                if (!stdout.startsWith("[")) {
                    stdout = "[" + stdout.lines().collect(Collectors.joining(",")) + "]";
                }
                var tree = JacksonMapper.getDefault().readTree(stdout);
                var entries = new ArrayList<Service>();
                for (int i = 0; i < tree.size(); i++) {
                    var elem = tree.get(i);
                    var name = elem.required("Name").asText();
                    var statusNode = elem.get("Status");
                    var status = statusNode != null ? statusNode.asText() : null;
                    var imageNode = elem.get("Image");
                    // textValue returns null for a node that is not a string, whereas asText would
                    // convert it.
                    var image = imageNode != null ? elem.required("Image").textValue() : null;
                    entries.add(new Service(name, status, image));
                }
                return entries;
            }
        }

        /**
         * Lists every container in the context through a fresh view on the same shell. It then
         * runs one label inspect per container and keeps those whose compose project label equals
         * name exactly. Containers with no label, or a blank one, are skipped.
         */
        public List<Service> listServicesByProject(String name) throws Exception {
            var cons = new ArrayList<Service>();
            for(var container : new DockerCommandView(shellControl)
                    .container(contextName)
                    .listContainers()) {
                var c = DockerCommandView.this.container(contextName).inspectLabel(container.getName(), "com.docker.compose.project");
                if (c.isEmpty() || !c.get().equals(name)) {
                    continue;
                }

                cons.add(new Service(container.getName(), container.getStatus(), container.getImage()));
            }
            return cons;
        }

        /**
         * Chooses how to list services. A restricted entry lists by project label. A project whose
         * config files match no entry uses compose ps. If the config cannot be read, it lists by
         * projectId. If the config's top-level name differs from the matching entry's name, it
         * lists by the entry's name. Every other case uses compose ps.
         */
        public List<Service> findServices(
                String projectId, DockerRestriction restriction, List<Compose.ComposeProjectEntry> entries)
                throws Exception {
            // For these environments we know everything already
            if (restriction != null) {
                return listServicesByProject(projectId);
            }

            // Check if this is a custom file
            var matchingContainer = entries.stream()
                    .filter(composeElement -> composeElement.getConfigFiles().equals(configFiles))
                    .findFirst();
            if (matchingContainer.isEmpty()) {
                return listServices();
            }

            // Fallback to project name if this is listed with a real name instead of multiple config files
            var config = readConfig();
            if (config.isEmpty()) {
                return listServicesByProject(projectId);
            } else {
                // MULTILINE lets ^ and $ match at each line, so an unindented line "name: shop"
                // yields "shop". Indented name keys further down are not matched.
                Pattern pattern = Pattern.compile("^name: (.+)$", Pattern.MULTILINE);
                Matcher matcher = pattern.matcher(config.get());
                if (matcher.find()) {
                    var name = matcher.group(1);
                    if (!name.equals(matchingContainer.get().getName())) {
                        return listServicesByProject(matchingContainer.get().getName());
                    }
                }
            }

            return listServices();
        }

        /**
         * Runs "compose config" for this project's files. The result is empty when the output
         * cannot be read.
         */
        public Optional<String> readConfig() throws Exception {
            var b = build(a -> a.add("config"));
            return b.readStdoutIfPossible();
        }

        /**
         * SneakyThrows lets checked exceptions from execute escape without a throws clause.
         */
        @SneakyThrows
        public void up() {
            build(b -> b.add("up", "--detach")).execute();
        }

        @SneakyThrows
        public void pull() {
            build(b -> b.add("pull")).execute();
        }

        @SneakyThrows
        public void down() {
            build(c -> c.add("down")).execute();
        }

        /**
         * The unpause result is discarded, so a failed unpause, for example on a project that is
         * not paused, does not stop the start.
         */
        public void unpauseAndStart() throws Exception {
            build(b -> b.add("unpause")).executeAndCheck();
            build(b -> b.add("start")).execute();
        }

        public void stop() throws Exception {
            build(b -> b.add("stop")).execute();
        }

        public void pause() throws Exception {
            build(b -> b.add("pause")).execute();
        }

        /**
         * Returns the command without running it. It shows the last 100 lines and then follows new
         * output until the caller stops it.
         */
        public CommandControl logs() {
            var b = build(c -> {
                c.add("logs");
                c.add("-n", "100");
                c.add("-f");
            });
            return b;
        }

        @Override
        public CommandView start() throws Exception {
            return startShell();
        }

        /**
         * Lombok's Value makes this an immutable holder with getters, equals, hashCode and an
         * all-arguments constructor.
         */
        @Value
        public static class Service {
            String name;
            String status;
            String image;
        }
    }

    /**
     * Runs "docker --context <ctx> compose <args>" with docker elevation and no "-f" files, for
     * commands across all projects.
     */
    public final class Compose extends CommandView {

        private final String contextName;

        public Compose(String contextName) {
            this.contextName = contextName;
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> builder) {
            return DockerCommandView.this
                    .build(st -> {
                        st.add("--context").addQuoted(contextName);
                        st.add("compose");
                        builder.accept(st);
                    })
                    .elevated(dockerElevation(contextName));
        }

        @Override
        protected ShellControl getShellControl() {
            return DockerCommandView.this.getShellControl();
        }

        public Compose startShell() throws Exception {
            shellControl.start();
            return this;
        }

        /**
         * Reads "compose ls -a --format json" and builds one entry per project. Relative config
         * paths are resolved against a working directory found in the project cache, and projects
         * without one are dropped. A restriction is then chosen: PORTAINER, WSL, OTHER when
         * "compose config" fails, or null.
         */
        @SneakyThrows
        public List<ComposeProjectEntry> listProjects(DataStoreEntryRef<DockerContextStore> ref) {
            try (var c = build(b -> b.add("ls", "-a", "--format", "json")).start()) {
                var json = c.readStdoutOrThrow();
                var tree = JacksonMapper.getDefault().readTree(json);
                var entries = new ArrayList<ComposeProjectEntry>();

                // Loaded lazily, at most once per call, and only when some project has a relative
                // config path.
                DockerComposeProjectCache.CacheEntry composeFiles = null;
                for (int i = 0; i < tree.size(); i++) {
                    var elem = tree.get(i);
                    var name = elem.required("Name").asText();
                    var status = elem.required("Status").asText();
                    var configFiles = elem.has("ConfigFiles")
                            ? elem.required("ConfigFiles").asText()
                            : "";
                    // ConfigFiles is comma-separated, and blank parts become docker-compose.yml.
                    // For example, "/srv/a.yml, b.yml" gives [/srv/a.yml, b.yml], and a missing
                    // field gives "" and so [docker-compose.yml].
                    List<FilePath> configFilePaths = Arrays.stream(configFiles.split(","))
                            .map(String::strip)
                            .map(s -> {
                                if (s.isEmpty()) {
                                    return "docker-compose.yml";
                                }

                                return s;
                            })
                            .toList()
                            .stream()
                            .map(FilePath::of)
                            .toList();

                    FilePath commandPath = null;
                    // True when at least one config path is relative, because only those paths
                    // need a working directory.
                    boolean contexted = configFilePaths.stream().anyMatch(filePath -> {
                        if (!filePath.isAbsolute()) {
                            return true;
                        }
                        return false;
                    });
                    if (contexted) {
                        if (composeFiles == null) {
                            composeFiles = DockerComposeProjectCache.getCacheEntry(ref);
                        }

                        // The first container whose project tag equals this project's name and
                        // that has a working directory supplies the base directory. Containers
                        // missing either value are ignored.
                        for (var container : composeFiles.getContainers()) {
                            var containerName = composeFiles.getProjectTags().get(container);
                            if (containerName == null) {
                                continue;
                            }

                            if (!containerName.equals(name)) {
                                continue;
                            }

                            var path = composeFiles.getProjectWorkingDirs().get(container);
                            if (path == null) {
                                continue;
                            }

                            commandPath = path;
                            break;
                        }

                        if (commandPath != null) {
                            final FilePath dir = commandPath;
                            configFilePaths = configFilePaths.stream()
                                    .map(filePath -> {
                                        if (filePath.isAbsolute()) {
                                            return filePath;
                                        }

                                        // Absolute paths are kept; relative ones are joined onto
                                        // the found directory, so b.yml under /srv/app becomes
                                        // /srv/app/b.yml.
                                        return dir.join(filePath.toString());
                                    })
                                    .toList();
                        } else {
                            // No directory known for the relative config files, so the project is skipped
                            continue;
                        }
                    }

                    // A first path starting with "/" on a Windows shell is taken as WSL. Portainer
                    // needs any path under /data/ and is only checked when the project is not WSL,
                    // so at most one of the two applies.
                    var wsl = shellControl.getOsType() == OsType.WINDOWS && configFilePaths.getFirst().startsWith("/");
                    var isPortainerLabel = !wsl && configFilePaths.stream().anyMatch(filePath -> filePath.startsWith("/data/"));
                    var restriction = isPortainerLabel ? DockerRestriction.PORTAINER : wsl ? DockerRestriction.WSL : null;
                    if (restriction == null) {
                        final List<FilePath> files = configFilePaths;
                        var valid = build(comp -> {
                                    files.forEach(filePath -> {
                                        comp.add("-f").addFile(filePath);
                                    });
                                    comp.add("config");
                                })
                                .executeAndCheck();
                        if (!valid) {
                            restriction = DockerRestriction.OTHER;
                        }
                    }

                    entries.add(new ComposeProjectEntry(name, status, configFilePaths, restriction));
                }

                return entries;
            } catch (ProcessOutputException e) {
                if (e.getOutput().contains("docker: 'compose' is not a docker command.")
                        || e.getOutput().contains("unknown shorthand flag: 'a' in -a")
                        || e.getOutput().contains("unknown docker command: \"compose compose\"")) {
                    return List.of();
                }

                throw e;
            }
        }

        /**
         * Filters with an anchored pattern: name "web" becomes name="^web$". The result is null
         * unless the JSON is an array with exactly one element.
         */
        public String getProjectStatus(String name) throws Exception {
            var stdout = build(b -> b.add("ls", "-a", "--filter", "name=\"^" + name + "$\"", "--format=json"))
                    .readStdoutOrThrow();

            var tree = JacksonMapper.getDefault().readTree(stdout);
            if (!tree.isArray() || tree.size() != 1) {
                return null;
            }

            return tree.get(0).required("Status").asText();
        }

        @Override
        public CommandView start() throws Exception {
            return startShell();
        }

        @Value
        public static class ComposeProjectEntry {
            String name;
            String status;
            List<FilePath> configFiles;
            DockerRestriction restriction;
        }
    }

    /**
     * Runs "docker --context <ctx> container <args>" with docker elevation, and opens shells
     * inside containers.
     */
    public class Container extends CommandView {

        private final String contextName;

        public Container(String contextName) {
            this.contextName = contextName;
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> builder) {
            return DockerCommandView.this
                    .build(st -> {
                        st.add("--context").addQuoted(contextName);
                        st.add("container");
                        builder.accept(st);
                    })
                    .elevated(dockerElevation(contextName));
        }

        @Override
        protected ShellControl getShellControl() {
            return DockerCommandView.this.getShellControl();
        }

        public Container startShell() throws Exception {
            shellControl.start();
            return this;
        }

        /**
         * The Go template looks up the given label in the container's config labels. It is wrapped
         * in single quotes for PowerShell and in double quotes otherwise, and the inner quotes are
         * backslash-escaped. Blank output becomes an empty Optional, so a caller can tell "no
         * value" from a real one.
         */
        public Optional<String> inspectLabel(String container, String label) throws Exception {
            return build(builder ->
                            builder.add("inspect")
                                    .add(c -> {
                                        var quote = ShellDialects.isPowershell(c) ? "'" : "\"";
                                        return "--format=" + quote + "{{index (index .Config.Labels \\\"" + label + "\\\")}}" + quote;
                                    })
                                    .addQuoted(container))
                    .readStdoutIfPossible().filter(s -> !s.isBlank());
        }

        /**
         * Each output line has the form "name;image;status". Lines that do not split into exactly
         * three parts, or whose name is blank, are dropped.
         */
        @SneakyThrows
        public List<ContainerEntry> listContainers() {
            try (var sc = build(b -> b.add("ls -a --format=\"{{.Names}};{{.Image}};{{.Status}}\"")).start()) {
                var stdout = sc.readStdoutOrThrow();
                // This output counts as a failure with exit code 1. It is caught by the block
                // below and rethrown unchanged, since it lacks the "--format" message.
                if (stdout.contains("PROTECTION MODE ENABLED!")) {
                    throw ProcessOutputException.of(
                            sc.getDisplayCommand(),
                            1,
                            stdout);
                }
                return stdout.lines()
                        .filter(s -> s.split(";").length == 3)
                        .map(s -> new ContainerEntry(
                                s.split(";")[0],
                                s.split(";")[1],
                                s.split(";")[2]))
                        .filter(e -> !e.getName().isBlank())
                        .toList();
            } catch (ProcessOutputException e) {
                // A docker that does not know "--format" cannot produce the parsed layout, so the
                // failure is rethrown as an expected error with a prefix.
                if (e.getOutput().contains("unknown flag: --format")) {
                    throw ErrorEventFactory.expected(ProcessOutputException.withPrefix(
                            "Unsupported legacy docker version", e));
                } else {
                    throw e;
                }
            }
        }

        /**
         * The sub-shell opens through "docker container exec": "-i" for the dumb mode and "-it"
         * for the terminal mode. It gets the same exception converter and elevation as the view's
         * other commands.
         */
        public ShellControl openShell(String container, ShellDialect dt) {
            var sc = shellControl.subShell();
            sc.setDumbOpen(createOpenFunction(container, dt, false));
            sc.setTerminalOpen(createOpenFunction(container, dt, true));
            return sc.withExceptionConverter(DockerCommandView::convertException)
                    .elevated(dockerElevation(contextName));
        }

        /**
         * Both variants start from execPrefix and the quoted container name. The init variant
         * appends the given command as is, while the other one picks a shell when the command is
         * built.
         */
        private ShellOpenFunction createOpenFunction(String container, ShellDialect dt, boolean withPty) {
            return new ShellOpenFunction() {
                @Override
                public CommandBuilder prepareWithoutInitCommand() {
                    return execPrefix(withPty)
                            .addQuoted(container)
                            .add(sc -> {
                                // Windows containers are started with the dialect's own login command
                                return sc.getOsType() == OsType.WINDOWS && inspect(container).contains("\"Platform\": \"windows\"") ?
                                        dt.getLaunchCommand().loginCommand() : getShellCommand(dt, container);
                            });
                }

                @Override
                public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                    return execPrefix(withPty)
                            .addQuoted(container)
                            .add(command);
                }
            };
        }

        /**
         * Container names containing "gitea" get plain "sh"; every other container gets the
         * dialect's login command.
         */
        private static String getShellCommand(ShellDialect dt, String container) {
            if (container.contains("gitea")) {
                return "sh";
            } else {
                return dt.getLaunchCommand().loginCommand();
            }
        }

        /**
         * "-it" adds a pseudo-terminal to the interactive stdin, while "-i" only keeps stdin open.
         * The prefix is built directly rather than through build.
         */
        public CommandBuilder execPrefix(boolean pseudoTerminal) {
            return CommandBuilder.of().add("docker", "container", "exec", pseudoTerminal ? "-it" : "-i");
        }

        public void startContainer(String container) throws Exception {
            build(b -> b.add("start").addQuoted(container)).execute();
        }

        public void stopContainer(String container) throws Exception {
            build(b -> b.add("stop").addQuoted(container)).execute();
        }

        public void pauseContainer(String container) throws Exception {
            build(b -> b.add("pause").addQuoted(container)).execute();
        }

        public void unpauseContainer(String container) throws Exception {
            build(b -> b.add("unpause").addQuoted(container)).execute();
        }

        /**
         * Uses the anchored name filter, as getProjectStatus does, and returns the raw output.
         * That output can be empty when nothing matches, or hold several lines.
         */
        public String getContainerStatus(String container) throws Exception {
            return build(b -> b.add(
                            "ls", "-a", "-f", "name=\"^" + container + "$\"", "--format=\"{{.Status}}\""))
                    .readStdoutOrThrow();
        }

        public String inspect(String container) throws Exception {
            return build(b -> b.add("inspect").addQuoted(container)).readStdoutOrThrow();
        }

        public String port(String container) throws Exception {
            return build(b -> b.add("port").addQuoted(container)).readStdoutOrThrow();
        }

        /**
         * Returns the attach command without running it, so the caller decides how to run it.
         */
        public CommandControl attach(String container) {
            return build(b -> b.add("attach").addQuoted(container));
        }

        public CommandControl logs(String container) {
            var b = build(c -> c.add("logs")
                    .add("-n", "100")
                    .add("-f")
                    .addQuoted(container));
            return b;
        }

        @Override
        public CommandView start() throws Exception {
            return startShell();
        }

        @Value
        public static class ContainerEntry {
            String name;
            String image;
            String status;
        }
    }

    /**
     * Runs "docker context <args>". No "--context" is added, and the elevation probe is called
     * with a null context.
     */
    public final class Context extends CommandView {

        @Override
        protected CommandControl build(Consumer<CommandBuilder> builder) {
            return DockerCommandView.this
                    .build(st -> {
                        st.add("context");
                        builder.accept(st);
                    })
                    .elevated(dockerElevation(null));
        }

        @Override
        protected ShellControl getShellControl() {
            return DockerCommandView.this.getShellControl();
        }

        public Context startShell() throws Exception {
            shellControl.start();
            return this;
        }

        /**
         * Each line has the form "name;description;current". For example, "default;Current
         * DOCKER_HOST based configuration;true" becomes ("default", "Current configuration",
         * true). A line with an empty last field splits into two parts, because split drops
         * trailing empty strings, and so it is skipped. Current is true only for the exact text
         * "true".
         */
        public List<ContextEntry> listContexts() throws Exception {
            var stdout = build(b -> b.add("ls", "--format=\"{{.Name}};{{.Description}};{{.Current}}\""))
                    .readStdoutOrThrow();
            var entries = new ArrayList<ContextEntry>();
            stdout.lines().forEach(s -> {
                var split = s.split(";");
                if (split.length != 3) {
                    return;
                }

                var name = split[0];
                var desc = split[1];
                var current = split[2];
                var parsedDesc = desc.replace("DOCKER_HOST based ", "");
                var c = new ContextEntry(name, parsedDesc, "true".equals(current));
                entries.add(c);
            });

            return entries;
        }

        /**
         * Returns the raw inspect output for the quoted context name, and throws when the command
         * fails.
         */
        public String inspect(String context) throws Exception {
            return build(b -> b.add("inspect").addQuoted(context)).readStdoutOrThrow();
        }

        @Override
        public CommandView start() throws Exception {
            return startShell();
        }

        @Value
        public static class ContextEntry {
            String name;
            String description;
            boolean current;
        }
    }
}
