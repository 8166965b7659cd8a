/*
 * Describes one AWS CLI profile and prepares the CLI to use it. A profile either comes from the
 * configuration file of its install, or carries its own access key, which view writes into a
 * per-entry config and credentials file pair in the temp directory on every call. The environment
 * built from that view is applied either directly to a shell or as script lines. The store exposes
 * two fixed children, an EC2 group and an S3 group, both pointing back to it.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.util.Validators;
import io.miraria.core.InPlaceSecretValue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;

import lombok.Builder;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * An AWS account as a profile of the CLI: one of the configuration files' profiles, or one whose keys the vault keeps.
 * Its children are its EC2 instances and S3 buckets.
 */
@Value
@Jacksonized
@SuperBuilder(toBuilder = true)
@JsonTypeName("awsProfile")
public class AwsProfileStore implements FixedChildStore, FixedHierarchyStore, SelfReferentialStore {

    DataStoreEntryRef<AwsInstallStore> install;
    String name;
    String region;
    ConfigDetails configDetails;
    /**
     * A null value counts as false, so such a profile is treated as one that carries its own keys.
     */
    Boolean sourceFromFile;
    String accessKeyId;
    InPlaceSecretValue secretAccessKey;

    public boolean isFromFile() {
        return sourceFromFile != null && sourceFromFile;
    }

    public boolean requiresMfa() {
        // MFA counts as required whenever an MFA timeout is set, whatever its value.
        return configDetails != null && configDetails.getMfaTimeout() != null;
    }

    public AwsCommandView.ProfileCommandView view() {
        if (isFromFile()) {
            return AwsCommandView.create(install.getStore().getConfigFilePath()).forProfile(name);
        }

        // For profiles with their own keys, the files are rewritten from the current field values
        // on each call.
        var dir = writeProfileFiles();
        return new AwsCommandView(LocalShell.getShell(), dir.resolve("config"), dir.resolve("credentials"))
                .forProfile(name);
    }

    /**
     * Points the CLI of a shell at this profile.
     */
    public void setEnvironment(ShellControl sc) throws Exception {
        for (var e : environment().entrySet()) {
            sc.view().setEnvironmentVariable(e.getKey(), e.getValue());
        }
    }

    /**
     * The commands that point the CLI of a terminal of the shell at this profile, each ended by a new line.
     */
    public String createScriptEnvironment(ShellControl sc) {
        var dialect = sc.getShellDialect();
        var commands = new StringBuilder();
        for (var e : environment().entrySet()) {
            commands.append(dialect.getSetEnvironmentVariableCommand(e.getKey(), e.getValue())).append("\n");
        }
        return commands.toString();
    }

    private Map<String, String> environment() {
        // Uses the config and credentials paths of the view, so the variables point at the
        // install's file or at the files just written.
        var owner = view().getParent();
        // Insertion order is kept, so the generated script sets the variables in the order they
        // are put below.
        var env = new LinkedHashMap<String, String>();
        env.put("AWS_CONFIG_FILE", owner.getConfigFile().toString());
        env.put("AWS_SHARED_CREDENTIALS_FILE", owner.getCredentialsFile().toString());
        env.put("AWS_PROFILE", name);
        if (region != null) {
            env.put("AWS_DEFAULT_REGION", region);
        }
        return env;
    }

    @SneakyThrows
    private Path writeProfileFiles() {
        var dir = AppSystemInfo.ofCurrent().getTemp().resolve("miraria-aws-profiles")
                .resolve(getSelfEntry().getUuid().toString());
        Files.createDirectories(dir);
        // The config file names a non-default section profile NAME while the credentials file uses
        // the bare name, the layout the AWS CLI reads.
        var section = name.equals("default") ? "default" : "profile " + name;
        writePrivate(dir.resolve("config"), "[" + section + "]\n" + (region != null ? "region = " + region + "\n" : ""));
        writePrivate(dir.resolve("credentials"), "[" + name + "]\naws_access_key_id = " + accessKeyId
                + "\naws_secret_access_key = " + new String(secretAccessKey.getSecret()) + "\n");
        return dir;
    }

    private static void writePrivate(Path file, String content) throws IOException {
        // Only a new file gets owner-only permissions, and only on file systems with POSIX
        // attributes; an existing file keeps its permissions and is overwritten.
        if (!Files.exists(file)) {
            if (file.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                Files.createFile(file, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            } else {
                Files.createFile(file);
            }
        }
        Files.writeString(file, content);
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        var self = getSelfEntry().<AwsProfileStore>ref();
        // Each call creates new entries for the two groups.
        var ec2 = DataStoreEntry.createNew("EC2 instances", AwsEc2GroupStore.builder().parent(self).build());
        var s3 = DataStoreEntry.createNew("S3 buckets", S3GroupStore.builder().parent(self).build());
        return List.of(ec2.<AwsEc2GroupStore>ref(), s3.<S3GroupStore>ref());
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(install);
    }

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(install);
        Validators.isType(install, AwsInstallStore.class);
        Validators.nonNull(name);
        Validators.notEmpty(name);
        // Keys are required only for profiles that do not come from a file.
        if (!isFromFile()) {
            Validators.nonNull(accessKeyId);
            Validators.notEmpty(accessKeyId);
            Validators.nonNull(secretAccessKey);
        }
    }

    @Override
    public OptionalInt getFixedId() {
        // The id depends on the name alone, so a profile rebuilt under the same name keeps the
        // same id.
        return OptionalInt.of(Objects.hash(name));
    }

    @Value
    @Builder
    @Jacksonized
    public static class ConfigDetails {

        Integer mfaTimeout;
    }
}
