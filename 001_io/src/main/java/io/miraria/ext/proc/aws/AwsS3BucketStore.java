/*
 * Immutable, JSON-serializable description of one S3 bucket, reached through a group store, that
 * builds a browsable file system on a local shell. checkComplete validates the fields, and the
 * fixed child id depends only on the bucket name. createFileSystem makes a new local shell and
 * requires the licensed aws feature. On init it applies the environment of the group's parent
 * store, and terminals opened from it print that environment plus a help notice. The shell and
 * name are then handed to S3FileSystem.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.FileSystemStore;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellTerminalInitCommand;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.Validators;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("awsS3Bucket")
@Value
@EqualsAndHashCode
@Jacksonized
@SuperBuilder(toBuilder = true)
public class AwsS3BucketStore implements FileSystemStore, FixedChildStore, NameableStore, SelfReferentialStore {

    /**
     * Owning group; its parent store supplies the environment variables that the cli reads.
     */
    DataStoreEntryRef<S3GroupStore> group;
    /**
     * Bucket name, used for the fixed id, for search and to address the bucket in S3FileSystem.
     */
    String name;

    @Override
    public void checkComplete() throws Throwable {
        // The null check comes first because the type check and group.checkComplete both
        // dereference group.
        Validators.nonNull(group);
        Validators.isType(group, S3GroupStore.class);
        group.checkComplete();
        Validators.nonNull(name);
    }

    @Override
    public OptionalInt getFixedId() {
        // Objects.hash of one value is 31 + name.hashCode(), so "a" (hash 97) gives 128. Equal
        // names give equal ids, and distinct names can collide.
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public FileSystem createFileSystem() {
        // A fresh local shell is created on every call, so separate file systems share no shell.
        var localC = ProcessControlProvider.get().createLocalProcessControl(true);
        localC.requireLicensedFeature(LicenseProvider.get().getFeature("aws"));
        // The aws cli picks up the profile credentials from the environment of the local shell
        localC.onInit(sc -> {
            // The group, then its parent, is resolved inside the hook, so it happens each time the
            // shell initialises rather than when createFileSystem runs.
            group.getStore().getParent().getStore().setEnvironment(sc);
        });
        localC.withInitSnippet(
                new ShellTerminalInitCommand() {
                    @Override
                    public Optional<String> terminalContent(ShellControl sc) {
                        var env = group.getStore().getParent().getStore()
                                .createScriptEnvironment(sc);
                        // Never empty: the parent's script environment comes first, followed by an
                        // echo of the notice.
                        return Optional.of(env + sc.getShellDialect()
                                .getEchoCommand(
                                        "Environment variables for the aws s3 cli commands have been set. For available commands, see "
                                                + "https://docs.aws.amazon.com/cli/latest/reference/s3"
                                                + " and "
                                                + "https://docs.aws.amazon.com/cli/latest/reference/s3api/",
                                        false));
                    }

                    @Override
                    public boolean canPotentiallyRunInDialect(ShellDialect dialect) {
                        // Accepting every dialect means the snippet is not filtered out for any
                        // shell type.
                        return true;
                    }
                },
                true);
        return new S3FileSystem(localC, name);
    }
}
