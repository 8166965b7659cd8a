/*
 * Describes a single S3 bucket as a serializable store that belongs to an AWS group and is
 * identified by its bucket name. The group is its only dependency and must be complete before the
 * bucket counts as complete. Opening the bucket builds a local shell whose environment comes from
 * the profile store that is the group's parent. The same profile supplies a script that terminals
 * opened from this bucket run first.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ProcModuleProvider;
import io.miraria.app.fs.FileSystem;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellTerminalInitCommand;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.store.FileSystemStore;
import io.miraria.app.store.FixedChildStore;
import io.miraria.app.store.NameableStore;
import io.miraria.app.store.SelfReferentialStore;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.Validators;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("awsS3Bucket")
@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode
@ToString
public final class AwsS3BucketStore
        implements FileSystemStore, FixedChildStore, NameableStore, SelfReferentialStore {

    /**
     * Reference to the owning group; the group's parent entry must hold an AwsProfileStore for
     * createFileSystem to work.
     */
    private final DataStoreEntryRef<AwsGroupStore> group;
    private final String name;

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(getGroup());
    }

    @Override
    public void checkComplete() throws Throwable {
        // Checks run in order (group present, right type, group complete, then name), so the first
        // failure is the one reported.
        Validators.nonNull(group);
        Validators.isType(group, AwsGroupStore.class);
        group.checkComplete();

        Validators.nonNull(name);
    }

    @Override
    public OptionalInt getFixedId() {
        // Derived from the name alone. For example, Objects.hash("a") is 31 + 97 = 128, so two
        // buckets with the same name get the same fixed id.
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public FileSystem createFileSystem() {
        var c = ProcModuleProvider.get().createLocalProcessControl(true);
        // Requires the licensed "aws" feature before any shell work is set up.
        c.requireLicensedFeature(LicenseProvider.get().getFeature("aws"));
        // Sets the profile's environment variables on each shell as it initializes, so the file
        // system's commands run with that profile. A ClassCastException results if the group's
        // parent is not an AwsProfileStore.
        c.onInit(shellControl -> {
            var profileStore = ((AwsGroupStore) getGroup().getStore()).getParent();
            var prof = (AwsProfileStore) profileStore.getStore();
            prof.setEnvironment(shellControl);
        });

        // Sets up the profile environment in opened terminals and tells the user about it
        c.withInitSnippet(
                new ShellTerminalInitCommand() {

                    // Holds the enclosing bucket store so the anonymous class can reach its group.
                    private final AwsS3BucketStore store = AwsS3BucketStore.this;

                    @Override
                    public Optional<String> terminalContent(ShellControl shellControl) {
                        var profileStore = store.getGroup().getStore().getParent();
                        var prof = (AwsProfileStore) profileStore.getStore();
                        // Builds the profile's environment as a script for the terminal's dialect,
                        // then appends an echo that tells the user it has been set.
                        var command = prof.createScriptEnvironment(shellControl);
                        return Optional.of(command
                                + shellControl.getShellDialect().getEchoCommand(
                                        "Environment variables for the aws s3 cli commands have been set. For available commands, see https://docs.aws.amazon.com/cli/latest/reference/s3 and https://docs.aws.amazon.com/cli/latest/reference/s3api/",
                                        false));
                    }

                    @Override
                    public boolean canPotentiallyRunInDialect(ShellDialect shellDialect) {
                        // Offered in every shell dialect, because createScriptEnvironment builds
                        // the script for the dialect it is given.
                        return true;
                    }
                },
                true);
        // The file system takes the configured shell control and the bucket name.
        return new AwsFileSystem(c, name);
    }
}
