/*
 * Wraps the aws command-line tool so callers can query and control a cloud account through a local
 * shell. Each command goes through build, which adds fixed timeouts, single-attempt retries and
 * the chosen config and credentials files as environment variables before running it on a shared
 * local shell. The factory picks those files from the first usable install entry or from the
 * home-directory defaults. The inner profile view routes every call back through the outer build
 * with a profile flag, and parses the text or JSON output into instances, buckets, tokens and
 * profile entries.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandView;
import io.miraria.app.process.CommandViewBase;
import io.miraria.app.process.ProcessExceptionConverter;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.IniFile;
import io.miraria.core.JacksonMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.Value;

public class AwsCommandView extends CommandViewBase {

    /**
     * One local shell reused by every view made through create; it is started lazily on the first
     * call and never replaced.
     */
    private static ShellControl sharedControl;

    @Getter
    private final Path configFile;
    @Getter
    private final Path credentialsFile;

    public static Path defaultConfigPath() {
        return AppSystemInfo.ofCurrent().getUserHome().resolve(".aws", "config");
    }

    public static Path defaultCredentialsPath() {
        return AppSystemInfo.ofCurrent().getUserHome().resolve(".aws", "credentials");
    }

    /**
     * Synchronized so concurrent first calls start only one shared shell. An explicit configFile
     * overrides any stored path, but the credentials path always comes from the first usable
     * install entry or, with none found, from the home-directory default.
     */
    @SneakyThrows
    public static synchronized AwsCommandView create(Path configFile) {
        if (sharedControl == null) {
            sharedControl = ProcessControlProvider.get()
                    .createLocalProcessControl(true)
                    .start();
        }

        var found = DataStorage.get().getStoreEntries().stream()
                .filter(dataStoreEntry -> dataStoreEntry.getValidity().isUsable()
                        && dataStoreEntry.getStore() instanceof AwsInstallStore)
                .findFirst();
        if (found.isEmpty()) {
            return new AwsCommandView(
                    sharedControl,
                    configFile != null ? configFile : defaultConfigPath(),
                    defaultCredentialsPath());
        }

        var store = (AwsInstallStore) found.get().getStore();
        return new AwsCommandView(sharedControl, configFile != null ? configFile : store.getConfigFilePath(), store.getCredentialsFilePath());
    }

    /**
     * Returns the same exception it receives in every case and only enriches its error-event
     * metadata. Access-denied and connect-timeout output is marked expected; a missing
     * session-manager plugin gets a help link, is marked expected and has its output replaced with
     * a short message; a not-connected target only gets a link.
     */
    public static ProcessExceptionConverter exceptionConverter() {
        return e -> {
            if (e instanceof ProcessOutputException processOutputException) {
                ErrorEventFactory.expectedIfContains(
                        e,
                        "AccessDenied",
                        "Connect timeout"
                );
                var msg = e.getMessage() != null ? e.getMessage() : "";
                if (msg.contains("SessionManagerPlugin is not found. Please refer to SessionManager Documentation here: http://docs.aws.amazon.com/console/systems-manager/session-manager-plugin-not-found")) {
                    ErrorEventFactory.preconfigure(
                            ErrorEventFactory.fromThrowable(e)
                                    .link("https://docs.aws.amazon.com/systems-manager/latest/userguide/session-manager-working-with-install-plugin.html")
                                    .expected()
                    );
                    processOutputException.replaceOutput("AWS CLI SessionManagerPlugin is not installed but required for SSM features");
                } else if (msg.contains(
                        "An error occurred (TargetNotConnected) when calling the StartSession operation")) {
                    ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(e)
                            .link("https://docs.aws.amazon.com/systems-manager/latest/userguide/session-manager-getting-started.html"));
                }
            }

            return e;
        };
    }

    public AwsCommandView(
            ShellControl shellControl,
            Path configFile,
            Path credentialsFile) {
        super(shellControl);
        this.configFile = configFile;
        this.credentialsFile = credentialsFile;
    }

    // Error output is passed through unchanged
    private static String keepMessage(String msg) {
        return msg;
    }

    /**
     * Adds the executable as a file element rather than a plain argument, so no profile or
     * environment is attached here.
     */
    private static CommandBuilder baseCommand() {
        return CommandBuilder.of().addFile("aws");
    }

    /**
     * The global flags are added before the caller's arguments, so every subcommand follows them.
     * With ten-second read and connect timeouts and a single attempt, an unreachable endpoint
     * fails after one try instead of being retried.
     */
    @Override
    protected CommandControl build(Consumer<CommandBuilder> cmd) {
        var format = baseCommand();
        format.add("--cli-read-timeout", "10", "--cli-connect-timeout", "10");

        if (configFile != null) {
            format.fixedEnvironment("AWS_CONFIG_FILE", configFile.toString());
        }

        if (credentialsFile != null) {
            format.fixedEnvironment("AWS_SHARED_CREDENTIALS_FILE", credentialsFile.toString());
        }

        format.fixedEnvironment("AWS_MAX_ATTEMPTS", "1");
        cmd.accept(format);
        return shellControl.command(format)
                .withErrorFormatter(AwsCommandView::keepMessage)
                .withExceptionConverter(exceptionConverter());
    }

    public AwsCommandView startShell() throws Exception {
        shellControl.start();
        return this;
    }

    /**
     * Both conditions must hold: at least one profile is listed, and the credentials file exists
     * and contains a default section; profiles that exist only in the config file still give
     * false.
     */
    public boolean isConfigured() throws Exception {
        var hasConfigs = !build(cmd -> cmd.add("configure", "list-profiles"))
                .readStdoutOrThrow().isEmpty();
        if (!hasConfigs) {
            return false;
        }

        var creds = credentialsFile != null ? credentialsFile : defaultCredentialsPath();
        if (Files.exists(creds) && Files.readString(creds).contains("[default]")) {
            return true;
        }

        return false;
    }

    /**
     * Runs the executable with only help and no file environment, so it tests that the tool can be
     * launched without depending on the configured files.
     */
    public boolean checkAvailable() throws Exception {
        var cmd = shellControl
                .command(baseCommand().add("help"))
                .withErrorFormatter(AwsCommandView::keepMessage)
                .withExceptionConverter(exceptionConverter());
        return cmd.executeAndCheck();
    }

    /**
     * Takes the first whitespace-separated token of the output and keeps the text after its first
     * slash; for a first token of the form name/X the result is "aws-cli vX". A first token
     * without a slash makes the index lookup throw.
     */
    public String getVersion() throws Exception {
        var out = shellControl
                .command(baseCommand().add("--version"))
                .readStdoutOrThrow();
        var first = out.split("\\s+")[0];
        var ver = first.split("/", 2)[1];
        return "aws-cli v" + ver;
    }

    /**
     * Runs the profile listing once, then resolves a region and optional timeout for each listed
     * name; an empty listing returns an empty list without touching the config file.
     */
    public List<DataStoreEntryRef<AwsProfileStore>> listProfiles(DataStoreEntryRef<AwsInstallStore> ref) throws Exception {
        var out = build(cmd -> cmd.add("configure", "list-profiles"))
                .readStdoutOrThrow();
        var profiles = out.lines().toList();

        IniFile ini = null;
        var list = new ArrayList<DataStoreEntryRef<AwsProfileStore>>();
        for (var p : profiles) {
            String region = null;
            // The ini file is loaded at most once, on the first profile, and only if the config
            // file exists; otherwise every section lookup below yields null.
            if (ini == null && Files.exists(configFile)) {
                ini = IniFile.load(configFile);
            }

            // Named profiles are stored under "profile <name>" sections while the default profile
            // uses its bare name.
            var key = p.equals("default") ? "default" : "profile " + p;
            var section = ini != null ? ini.getEntries().get(key) : null;
            AwsProfileStore.ConfigDetails details = null;
            if (section != null) {
                var mfa = section.get("mfa_serial");
                var durationInSeconds = section.get("duration_seconds");
                var timeoutInSeconds = (Integer) null;
                // A timeout is only set for profiles with an mfa_serial entry; it falls back to
                // 3600 seconds when duration_seconds is absent, and a non-integer duration makes
                // parseInt throw.
                if (mfa != null) {
                    timeoutInSeconds = durationInSeconds != null ? Integer.parseInt(durationInSeconds) : 3600;
                }

                details = AwsProfileStore.ConfigDetails.builder().mfaTimeout(timeoutInSeconds).build();

                if (timeoutInSeconds != null) {
                    region = section.get("region");
                }
            }

            // Labeled block so the first region line found can exit both the loop and the block at
            // once.
            checkRegion:
            {
                if (details == null || details.getMfaTimeout() == null) {
                    // For MFA profiles the region was already read from the ini file
                    var configOut = build(
                            cmd -> cmd.add("configure", "list", "--profile").addQuoted(p))
                            .readStdoutOrThrow();
                    // Skips the header line of the list output, then splits each remaining line on
                    // colons and uses the text after the first colon of the line starting with
                    // "region".
                    for (var configLine : configOut.lines().skip(1).toList()) {
                        var split = configLine.split(":");
                        if (!configLine.startsWith("region")) {
                            continue;
                        }

                        region = split[1].strip();
                        // AWS outputs <not set> if the value isn't defined
                        if (region.equals("<not set>")) {
                            region = null;
                        }
                        break checkRegion;
                    }
                }
            }

            // Creates a new, unsaved entry for each profile, linked to the given install reference
            // and marked as coming from the file.
            var profile = DataStoreEntry.createNew(
                    p,
                    AwsProfileStore.builder()
                            .install(ref)
                            .name(p)
                            .region(region)
                            .configDetails(details)
                            .sourceFromFile(true)
                            .build());
            list.add(profile.ref());
        }
        return list;
    }

    public ProfileCommandView forProfile(String profile) {
        return new ProfileCommandView(profile);
    }

    @Override
    public CommandView start() throws Exception {
        return startShell();
    }

    @Value
    public static class Ec2Instance {
        String instanceName;
        String instanceId;
        String instanceType;
        String publicDnsName;
        String state;
    }

    @Value
    public static class S3Bucket {
        String name;
    }

    /**
     * Bound to the enclosing view, so it shares that view's shell, files and exception handling.
     */
    public class ProfileCommandView extends CommandView {

        private final String profile;
        private AwsCommandView parent = AwsCommandView.this;

        public ProfileCommandView(String profile) {
            this.profile = profile;
        }

        public AwsCommandView getOwner() {
            return parent;
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> cmd) {
            // The profile flag is added before the caller's arguments, after the outer build's
            // global flags.
            return parent.build(c -> {
                c.add("--profile").addQuoted(profile);
                cmd.accept(c);
            });
        }

        /**
         * Returns the same two file variables that build sets; both paths must be non-null, since
         * toString and Map.of reject null.
         */
        public Map<String, CommandBuilder.Element> environment() {
            return Map.of(
                    "AWS_CONFIG_FILE",
                    new CommandBuilder.Fixed(parent.configFile.toString()),
                    "AWS_SHARED_CREDENTIALS_FILE",
                    new CommandBuilder.Fixed(parent.credentialsFile.toString()));
        }

        @Override
        protected ShellControl getShellControl() {
            return parent.getShellControl();
        }

        public ProfileCommandView startShell() throws Exception {
            parent.shellControl.start();
            return this;
        }

        /**
         * Returns a plain command string instead of running anything; the profile is inserted
         * unquoted and %p is left for whatever consumes the string.
         */
        public String sshCommand(String instanceId) {
            return "aws ssm start-session --profile " + profile + " --target " + instanceId
                    + " --document-name AWS-StartSSHSession --parameters portNumber=%p";
        }

        public JsonNode getFederationToken(String name, String policyArn) throws Exception {
            var out = build(b -> b.add("sts", "get-federation-token", "--name")
                            .addQuoted(name)
                            .add("--policy-arns")
                            .addQuoted(policyArn))
                    .readStdoutOrThrow();
            return JacksonMapper.getDefault().readTree(out);
        }

        public void startInstance(String instanceId) throws Exception {
            build(b -> b.add("ec2", "start-instances", "--instance-ids").addQuoted(instanceId)).execute();
        }

        public void stopInstance(String instanceId) throws Exception {
            build(b -> b.add("ec2", "stop-instances", "--instance-ids").addQuoted(instanceId))
                    .execute();
        }

        public void hibernateInstance(String instanceId) throws Exception {
            build(b -> b.add("ec2", "stop-instances", "--hibernate", "--instance-ids")
                            .addQuoted(instanceId))
                    .execute();
        }

        public CommandControl startSession(String target) {
            return build(b -> b.add("ssm", "start-session", "--target").addQuoted(target));
        }

        /**
         * Every field read through required throws if absent, so one malformed instance fails the
         * whole listing. Instances from all reservations are flattened into one list.
         */
        @SneakyThrows
        public List<Ec2Instance> listInstances(String filter) throws JsonProcessingException {
            var control = build(b -> {
                b.add("ec2", "describe-instances");
                if (filter != null) {
                    b.add("--filters").addQuoted(filter);
                }
            });
            var list = new ArrayList<Ec2Instance>();
            var node = (JsonNode) JacksonMapper.getDefault().readTree(control.readStdoutOrThrow());
            var reservations = node.required("Reservations");
            for (JsonNode reservationNode : reservations) {
                var instances = reservationNode.required("Instances");
                for (JsonNode i : instances) {
                    var id = i.required("InstanceId").asText();
                    var publicDns = i.required("PublicDnsName").asText();
                    // An empty public DNS name becomes null so callers can test for the absence of
                    // an address.
                    if (publicDns.isEmpty()) {
                        publicDns = null;
                    }
                    var tags = i.has("Tags") ? i.required("Tags") : null;
                    var name = (String) null;
                    if (tags != null) {
                        // If several tags have the key "Name", the last one wins; without one, the
                        // name stays null.
                        for (JsonNode t : tags) {
                            var key = t.required("Key").asText();
                            if (key.equals("Name")) {
                                name = t.required("Value").asText();
                            }
                        }
                    }
                    var type = i.required("InstanceType").asText();
                    var state = i.required("State").required("Name").asText();
                    var instance = new Ec2Instance(name, id, type, publicDns, state);
                    list.add(instance);
                }
            }

            return list;
        }

        public List<S3Bucket> listBuckets() throws Exception {
            var buckets = new ArrayList<S3Bucket>();
            var control = build(cmd -> cmd.add("s3", "ls"));
            control.readStdoutOrThrow().lines().forEach(line -> {
                // Splits each line into at most three whitespace-separated fields, so a line of
                // two leading fields followed by the name yields that name; lines with fewer than
                // three fields are skipped.
                var split = line.split("\\s+", 3);
                if (split.length != 3) {
                    return;
                }
                var name = split[2];
                buckets.add(new S3Bucket(name));
            });
            return buckets;
        }

        @Override
        public CommandView start() throws Exception {
            return startShell();
        }
    }
}
