/*
 * Runs the aws command-line tool through a shared local shell. Each command is built with fixed
 * timeouts, a single attempt, environment variables pointing at the chosen config and credentials
 * files, an optional CA bundle, and an exception converter that tags known CLI failures. create
 * picks the file paths from the first usable AwsInstallStore entry or falls back to user-home
 * defaults. listProfiles combines CLI output with INI data to build new profile store entries. The
 * inner ProfileCommandView adds the profile to each command built through its build and parses
 * EC2, STS and S3 output into small value types; both views share the parent's shell control.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.core.AppCertStore;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.Value;

import com.fasterxml.jackson.databind.JsonNode;

public class AwsCommandView extends CommandViewBase {

    /**
     * Created lazily by the first create call and then reused by every view that create returns;
     * create is synchronized so only one shell gets started.
     */
    private static ShellControl localShell;

    /**
     * A null value makes build skip AWS_CONFIG_FILE, so the CLI falls back to its own lookup.
     */
    @Getter
    private final Path configFile;

    @Getter
    private final Path credentialsFile;

    /**
     * Resolves the .aws/config path under the current user's home directory, used when no install
     * store or explicit path is available.
     */
    public static Path getDefaultConfigFile() {
        return AppSystemInfo.ofCurrent()
                .getUserHome()
                .resolve(".aws", "config");
    }

    public static Path getDefaultCredentialsFile() {
        return AppSystemInfo.ofCurrent()
                .getUserHome()
                .resolve(".aws", "credentials");
    }

    @SneakyThrows
    public static synchronized AwsCommandView create(Path configuredConfigFile) {
        if (localShell == null) {
            localShell = ProcessControlProvider.get().createLocalProcessControl(true).start();
        }

        // Takes the first entry, in storage order, that is usable and holds an AwsInstallStore;
        // unusable entries are skipped even if they are AWS installs.
        var storeType = DataStorage.get().getStoreEntries().stream()
                .filter(e -> {
                    if (!e.getValidity().isUsable()) {
                        return false;
                    }

                    return (e.getStore() instanceof AwsInstallStore);
                })
                .findFirst();

        if (storeType.isEmpty()) {
            return new AwsCommandView(
                    localShell,
                    configuredConfigFile != null ? configuredConfigFile : getDefaultConfigFile(),
                    getDefaultCredentialsFile());
        }

        var s = (AwsInstallStore) storeType.get().getStore();
        return new AwsCommandView(
                localShell,
                configuredConfigFile != null ? configuredConfigFile : s.getConfigFilePath(),
                s.getCredentialsFilePath());
    }

    /**
     * Returns the same exception it receives in every case. For process output failures it only
     * adds error-event metadata, and for one known message it also rewrites the output shown to
     * the user.
     */
    public static ProcessExceptionConverter exceptionConverter() {
        return (ex) -> {
            if (ex instanceof ProcessOutputException e) {
                // Marks the error as expected when the message contains "AccessDenied" or "Connect
                // timeout", so these are reported as user-side conditions.
                ErrorEventFactory.expectedIfContains(ex, "AccessDenied", "Connect timeout");

                // A null message is treated as empty so the substring checks below cannot throw.
                var msg = ex.getMessage() != null ? ex.getMessage() : "";
                if (msg.contains(
                        "SessionManagerPlugin is not found. Please refer to SessionManager Documentation here: http://docs.aws.amazon.com/console/systems-manager/session-manager-plugin-not-found")) {
                    ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex)
                            .link("https://docs.aws.amazon.com/systems-manager/latest/userguide/session-manager-working-with-install-plugin.html")
                            .expected());
                    // Replaces the raw CLI text with a short explanation that the SSM features
                    // need the session manager plugin.
                    e.replaceOutput("AWS CLI SessionManagerPlugin is not installed but required for SSM features");
                } else if (msg.contains(
                        "An error occurred (TargetNotConnected) when calling the StartSession operation")) {
                    ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex)
                            .link("https://docs.aws.amazon.com/systems-manager/latest/userguide/session-manager-getting-started.html"));
                }
            }
            return ex;
        };
    }

    public AwsCommandView(ShellControl shellControl, Path configFile, Path credentialsFile) {
        super(shellControl);
        this.configFile = configFile;
        this.credentialsFile = credentialsFile;
    }

    /**
     * Used as the error formatter so the CLI's error text reaches the user unchanged.
     */
    private static String passThrough(String output) {
        return output;
    }

    private static CommandBuilder baseCommand() {
        return CommandBuilder.of().addFile("aws");
    }

    /**
     * The order is fixed: "aws", then global options, then the customizer's arguments. For
     * example, hasConfiguredProfiles produces aws --cli-read-timeout 10 --cli-connect-timeout 10
     * configure list-profiles, with the file environment variables attached.
     */
    @Override
    protected CommandControl build(Consumer<CommandBuilder> customizer) {
        var cmd = baseCommand();
        cmd.add(
                "--cli-read-timeout", "10",
                "--cli-connect-timeout", "10");

        if (configFile != null) {
            cmd.fixedEnvironment("AWS_CONFIG_FILE", configFile.toString());
        }
        if (credentialsFile != null) {
            cmd.fixedEnvironment("AWS_SHARED_CREDENTIALS_FILE", credentialsFile.toString());
        }

        // Disable silent retries of the CLI
        cmd.fixedEnvironment("AWS_MAX_ATTEMPTS", "1");

        // AWS_CA_BUNDLE is set only when the application's certificate store provides a bundle
        // file; otherwise the CLI uses its default trust settings.
        var bundle = AppCertStore.getBundleFile();
        if (bundle.isPresent()) {
            cmd.fixedEnvironment("AWS_CA_BUNDLE", bundle.get().toString());
        }

        // The customizer runs last, so subcommand arguments come after the timeout flags and any
        // profile option a wrapping view inserts.
        customizer.accept(cmd);
        return shellControl.command(cmd)
                .withErrorFormatter(AwsCommandView::passThrough)
                .withExceptionConverter(exceptionConverter());
    }

    /**
     * Starts the shared shell and returns this view so calls can be chained.
     */
    public AwsCommandView startShell() throws Exception {
        shellControl.start();
        return this;
    }

    /**
     * Returns true only when the CLI lists at least one profile and the credentials file exists
     * and contains the text [default].
     */
    public boolean hasConfiguredProfiles() throws Exception {
        var anyConfigured =
                !build(c -> c.add("configure", "list-profiles")).readStdoutOrThrow().isEmpty();
        if (!anyConfigured) {
            return false;
        }

        // A default profile has to be present in the configured credentials file
        var credentialsFile =
                this.credentialsFile != null ? this.credentialsFile : getDefaultCredentialsFile();
        var exists = Files.exists(credentialsFile) && Files.readString(credentialsFile).contains("[default]");
        if (!exists) {
            return false;
        }

        return true;
    }

    /**
     * Runs "aws help" directly through the shell, without the timeouts or environment variables
     * that build adds. It reports whether the command succeeds.
     */
    public boolean isSupported() throws Exception {
        return shellControl
                .command(baseCommand().add("help"))
                .withErrorFormatter(AwsCommandView::passThrough)
                .withExceptionConverter(exceptionConverter())
                .executeAndCheck();
    }

    /**
     * Takes the first whitespace-separated token of the output and keeps the part after its first
     * slash. A first token aws-cli/X yields "aws-cli vX". A token without a slash makes the index
     * 1 access throw.
     */
    public String getVersion() throws Exception {
        var out = shellControl
                .command(baseCommand().add("--version"))
                .readStdoutOrThrow();
        var versionString = out.split("\\s+")[0];
        var simpleVersionName = versionString.split("/", 2)[1];
        return "aws-cli v" + simpleVersionName;
    }

    /**
     * Runs one list-profiles call, then for each profile reads MFA settings from the config INI
     * file. Only profiles without an MFA timeout trigger an extra "configure list" call to find
     * their region. Each profile becomes a new entry bound to the given install.
     */
    public List<DataStoreEntryRef<AwsProfileStore>> listProfiles(DataStoreEntryRef<AwsInstallStore> install)
            throws Exception {
        IniFile imported = null;
        var out = build(cc -> cc.add("configure", "list-profiles")).readStdoutOrThrow();
        var profiles = out.lines().toList();
        var cleanup = new ArrayList<DataStoreEntryRef<AwsProfileStore>>();
        for (String profile : profiles) {
            String region = null;
            // The INI file is loaded at most once, on the first profile. If the file does not
            // exist, imported stays null and no section is found for any profile.
            if (imported == null && Files.exists(configFile)) {
                imported = IniFile.load(configFile);
            }

            // Config file sections are named "default" for the default profile and "profile
            // <name>" for every other profile.
            var section = imported != null
                    ? imported.getEntries().get(profile.equals("default") ? "default" : "profile " + profile)
                    : null;
            AwsProfileStore.ConfigDetails details = null;
            if (section != null) {
                var mfaSerial = section.get("mfa_serial");
                var mfaDuration = section.get("duration_seconds");
                // mfaTimeout is null without mfa_serial. Otherwise it is duration_seconds parsed
                // as an integer, or 3600 if that key is absent; for example, mfa_serial with
                // duration_seconds 900 gives 900. A non-numeric duration throws
                // NumberFormatException.
                var mfaTimeout = mfaSerial != null ? (mfaDuration != null ? Integer.parseInt(mfaDuration) : 3600) : null;

                details = AwsProfileStore.ConfigDetails.builder().mfaTimeout(mfaTimeout).build();
                // For MFA profiles the region comes only from the INI section, because the CLI
                // lookup below is skipped for them.
                if (mfaTimeout != null) {
                    region = section.get("region");
                }
            }

            if (details == null || details.getMfaTimeout() == null) {
                // Read the region reported by the CLI for this profile
                var output = build(cc -> cc.add("configure", "list", "--profile").addQuoted(profile)).readStdoutOrThrow();
                // The first output line is skipped as a header. The first line starting with
                // "region" supplies the text after its first colon, stripped; for example,
                // "region: eu-west-1" gives eu-west-1. A region line without a colon makes
                // split[1] throw.
                var lines = output.lines().skip(1).toList();
                for (String line : lines) {
                    var split = line.split(":");
                    if (!line.startsWith("region")) {
                        continue;
                    }

                    region = split[1].strip();
                    // The CLI's "<not set>" placeholder is stored as a null region.
                    if (region.equals("<not set>")) {
                        region = null;
                    }
                    break;
                }
            }

            // The entry is named after the profile and flagged as sourced from a file.
            var entry = DataStoreEntry.createNew(
                    profile,
                    AwsProfileStore.builder()
                            .install(install)
                            .name(profile)
                            .region(region)
                            .configDetails(details)
                            .sourceFromFile(true)
                            .build());
            cleanup.add(entry.ref());
        }
        return cleanup;
    }

    @Override
    public CommandView start() throws Exception {
        return startShell();
    }

    /**
     * Each call creates a new view that shares this view's shell and file paths.
     */
    public ProfileCommandView forProfile(String name) {
        return new ProfileCommandView(name);
    }

    /**
     * An inner class, so it reads the enclosing view's configFile, credentialsFile and
     * shellControl directly.
     */
    public class ProfileCommandView extends CommandView {

        private final String profile;

        public ProfileCommandView(String profile) {
            this.profile = profile;
        }

        public AwsCommandView getParent() {
            return AwsCommandView.this;
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> customizer) {
            // Delegates to the parent build so timeouts and environment still apply, inserting
            // --profile <name> before the caller's arguments.
            return AwsCommandView.this.build(cmd -> {
                cmd.add("--profile").addQuoted(profile);
                customizer.accept(cmd);
            });
        }

        @Override
        protected ShellControl getShellControl() {
            return AwsCommandView.this.getShellControl();
        }

        public ProfileCommandView startShell() throws Exception {
            AwsCommandView.this.shellControl.start();
            return this;
        }

        /**
         * Returns the config and credentials paths, plus the CA bundle when one exists, as
         * environment entries. AWS_MAX_ATTEMPTS is not included. The Map.of result is copied into
         * a HashMap because Map.of is immutable and the bundle entry is added afterwards.
         */
        public Map<String, CommandBuilder.Element> getEnvironment() {
            var base = new HashMap<String, CommandBuilder.Element>(Map.of(
                    "AWS_CONFIG_FILE", new CommandBuilder.Fixed(configFile.toString()),
                    "AWS_SHARED_CREDENTIALS_FILE", new CommandBuilder.Fixed(credentialsFile.toString())));
            var bundle = AppCertStore.getBundleFile();
            if (bundle.isPresent()) {
                base.put("AWS_CA_BUNDLE", new CommandBuilder.Fixed(bundle.get().toString()));
            }
            return base;
        }

        /**
         * Builds a plain command string rather than going through build, so it has no timeout
         * flags or environment variables. The %p is left for the SSH client to substitute with the
         * port.
         */
        public String getSshCommand(String instanceId) {
            return "aws ssm start-session --profile " + profile + " --target " + instanceId
                    + " --document-name AWS-StartSSHSession --parameters portNumber=%p";
        }

        /**
         * The CLI's stdout is parsed as a JSON tree and returned to the caller unchanged.
         */
        public JsonNode getFederationToken(String name, String arns) throws Exception {
            var out = build(cc -> cc.add("sts", "get-federation-token", "--name")
                            .addQuoted(name)
                            .add("--policy-arns")
                            .addQuoted(arns))
                    .readStdoutOrThrow();
            return JacksonMapper.getDefault().readTree(out);
        }

        /**
         * Runs the command without reading its output; stopInstances and hibernateInstances work
         * the same way, with hibernate adding --hibernate.
         */
        public void startInstances(String instanceId) throws Exception {
            build(cc -> cc.add("ec2", "start-instances", "--instance-ids")
                            .addQuoted(instanceId))
                    .execute();
        }

        public void stopInstances(String instanceId) throws Exception {
            build(cc -> cc.add("ec2", "stop-instances", "--instance-ids").addQuoted(instanceId))
                    .execute();
        }

        public void hibernateInstances(String instanceId) throws Exception {
            build(cc -> cc.add("ec2", "stop-instances", "--hibernate", "--instance-ids")
                            .addQuoted(instanceId))
                    .execute();
        }

        /**
         * Returns the built control without running it, leaving execution to the caller.
         */
        public CommandControl startSession(String instanceId) {
            return build(cc -> cc.add("ssm", "start-session", "--target").addQuoted(instanceId));
        }

        @SneakyThrows
        public List<Ec2Instance> listInstances(String filter) throws ProcessOutputException {
            // The filter, when given, is passed as one quoted argument after --filters.
            var cc = build(builder -> {
                builder.add("ec2", "describe-instances");
                if (filter != null) {
                    builder.add("--filters").addQuoted(filter);
                }
            });

            var instances = new ArrayList<Ec2Instance>();
            var backgroundData = cc.readStdoutAndStderr();
            // If stdout is empty, Jackson returns a missing node. That case becomes an expected
            // ProcessOutputException with exit code 1 and stderr as its text.
            var rootNode = JacksonMapper.getDefault().readTree(backgroundData[0]);
            if (rootNode.isMissingNode()) {
                throw ErrorEventFactory.expected(ProcessOutputException.of(1, backgroundData[1]));
            }

            // required() throws if a field is absent, so an unexpected JSON shape fails the whole
            // listing instead of dropping one instance.
            var reservations = rootNode.required("Reservations");
            for (var reservation : reservations) {
                var reservationInstances = reservation.required("Instances");
                for (JsonNode instance : reservationInstances) {
                    var instanceId = instance.required("InstanceId").asText();
                    var publicDns = instance.required("PublicDnsName").asText();
                    // An empty PublicDnsName becomes null. PublicIpAddress may be missing
                    // entirely, and both an absent and an empty value give null.
                    publicDns = publicDns.isEmpty() ? null : publicDns;
                    var publicIp = Optional.ofNullable(instance.get("PublicIpAddress"))
                            .map(jsonNode -> jsonNode.asText())
                            .filter(s -> !s.isEmpty())
                            .orElse(null);
                    String name = null;
                    // The name is taken from the tag whose Key is "Name"; it stays null if there
                    // are no tags or no such tag.
                    if (instance.has("Tags")) {
                        var tags = instance.required("Tags");
                        for (var tag : tags) {
                            if (tag.required("Key").asText().equals("Name")) {
                                name = tag.required("Value").asText();
                            }
                        }
                    }
                    var type = instance.required("InstanceType").asText();
                    var state = instance.required("State").required("Name").asText();
                    var awsInstance = new Ec2Instance(name, instanceId, type, publicDns, publicIp, state);
                    instances.add(awsInstance);
                }
            }

            return instances;
        }

        public List<S3Bucket> listBuckets() throws Exception {
            var instances = new ArrayList<S3Bucket>();
            var cc = build(builder -> {
                builder.add("s3", "ls");
            });

            var out = cc.readStdoutOrThrow();
            // Each line is split into at most three whitespace-separated parts, and the third part
            // is the bucket name. For example, "<date> <time> my-bucket" yields my-bucket. Lines
            // with fewer parts are skipped.
            out.lines()
                    .forEach(s -> {
                        var split = s.split("\\s+", 3);
                        if (split.length != 3) {
                            return;
                        }
                        var name = split[2];
                        var awsInstance = new S3Bucket(name);
                        instances.add(awsInstance);
                    });

            return instances;
        }

        @Override
        public CommandView start() throws Exception {
            return startShell();
        }
    }

    @Value
    public static class Ec2Instance {
        String instanceName;
        String instanceId;
        String instanceType;
        String publicDnsName;
        String publicIpv4;
        String state;
    }

    /**
     * Holds only the bucket name parsed from one line of the s3 ls listing.
     */
    @Value
    public static class S3Bucket {
        String name;
    }
}
