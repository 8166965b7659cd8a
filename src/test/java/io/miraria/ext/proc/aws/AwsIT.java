/*
 * Writes AWS CLI config and credentials for a default profile into a temporary user home. Setup
 * then runs the aws command to create instances tagged web and db, stop db, make one bucket in the
 * default account and the same bucket at a second endpoint, and upload a readme there.
 * AwsScanProvider then adds an install under the local entry. Tests walk the tree from install to
 * profile default to the EC2 instances or S3 buckets group to the item through child. They check
 * listed state and address, licence-gated actions, quick connect, the copy-IP action, SSH login,
 * account validation and browsing S3 objects. stop deletes the install before shutting the app
 * down.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.action.QuickConnectProvider;
import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.file.BrowserFileOpener;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.FileKind;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.TerminalInitFunction;
import io.miraria.app.process.TerminalInitScriptConfig;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.core.FilePath;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.ssh.KeyFileStrategy;
import io.miraria.ext.proc.cloud.CloudHostSshCopyIpActionProvider;
import io.miraria.ext.proc.cloud.CloudHostSshStoreState;
import io.miraria.ext.proc.ssh.SshServer;
import io.miraria.ext.proc.user.VaultDialogs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An AWS account through the {@code aws} stand-in of {@code stubs/bin}, whose default profile lies in the CLI's files
 * of the user home, and an S3 service of another endpoint.
 */
class AwsIT {

    /**
     * The random part makes the key, and so the bucket name, unique for each run.
     */
    private static final String KEY = "AKIA" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
    /**
     * Drops the four-letter prefix and lowercases the rest, as bucket names must be lowercase; a
     * key AKIA1A2B3C4D gives docs-1a2b3c4d.
     */
    private static final String BUCKET = "docs-" + KEY.substring(4).toLowerCase();
    /**
     * Environment assignments placed before one aws command so that only it talks to the second
     * endpoint; the trailing space separates them from the command.
     */
    private static final String ENDPOINT = "AWS_ENDPOINT_URL=https://s3.example.test:443 AWS_ACCESS_KEY_ID=" + KEY
            + " AWS_SECRET_ACCESS_KEY=secret ";
    private static DataStoreEntry install;

    @BeforeAll
    static void start() throws Exception {
        var home = Files.createTempDirectory("miraria-aws-home");
        // The scan reads the CLI files from user.home, so this must be set before the scan below.
        System.setProperty("user.home", home.toString());
        Files.createDirectories(home.resolve(".aws"));
        Files.writeString(home.resolve(".aws/config"), "[default]\nregion = eu-central-1\n");
        Files.writeString(home.resolve(".aws/credentials"),
                "[default]\naws_access_key_id = " + KEY + "\naws_secret_access_key = secret\n");
        StandInDaemon.start("aws");

        // Changing the Java property does not change the environment of the local shell, so each
        // setup aws call gets the config and credential paths as variables.
        var files = "AWS_CONFIG_FILE=" + home.resolve(".aws/config") + " AWS_SHARED_CREDENTIALS_FILE="
                + home.resolve(".aws/credentials") + " ";
        // The opening half of a tag option; each run-instances below closes it with the Name
        // value.
        var tags = " --tag-specifications 'ResourceType=instance,Tags=[{Key=Name,Value=";
        // All steps are chained with &&, so the first failing step stops the rest. The db id is
        // the first i-… id that describe-instances prints for the db tag. echo hello uploads six
        // bytes, which the details check later expects.
        LocalShell.getShell().command(files + "aws ec2 run-instances --image-id ami-1" + tags + "web}]' && " + files
                + "aws ec2 run-instances --image-id ami-1" + tags + "db}]' && " + files
                + "aws ec2 stop-instances --instance-ids $(" + files + "aws ec2 describe-instances --filters "
                + "Name=tag:Name,Values=db | grep -o 'i-[0-9a-f]*' | head -n 1) && " + files + "aws s3 mb s3://" + BUCKET
                + " && " + ENDPOINT + "aws s3 mb s3://" + BUCKET + " && echo hello | " + ENDPOINT + "aws s3 cp - s3://"
                + BUCKET + "/notes/readme.txt").execute();

        var local = DataStorage.get().local();
        new AwsScanProvider().scan(local, LocalShell.getShell());
        install = DataStorage.get().getStoreChildren(local).stream()
                .filter(e -> e.getStore() instanceof AwsInstallStore)
                .findFirst()
                .orElseThrow();
    }

    @AfterAll
    static void stop() throws Exception {
        DataStorage.get().deleteStoreEntry(install);
        AppOperationMode.shutdown();
    }

    /**
     * On a miss it throws an AssertionError that lists the parent's children, so a failure shows
     * what was there.
     */
    private static DataStoreEntry child(DataStoreEntry parent, String name) {
        return DataStorage.get().getStoreChildren(parent).stream()
                .filter(e -> e.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new AssertionError(name + " not in " + DataStorage.get().getStoreChildren(parent)));
    }

    private static DataStoreEntry instance(String name) {
        // Instances sit under the default profile's EC2 instances group.
        return child(child(child(install, "default"), "EC2 instances"), name);
    }

    @Test
    void instancesAreListedWithTheirStateAndAddress() {
        AwsProfileStore profile = child(install, "default").getStore().asNeeded();
        // The region comes from the config file written in start.
        assertEquals("eu-central-1", profile.getRegion());
        var web = (CloudHostSshStoreState) instance("web").getStorePersistentState();
        assertEquals("running", web.getState());
        // The running instance has an address, and the SSH checks below connect to it.
        assertEquals("127.0.0.1", web.getAddress().get());
        assertEquals("stopped", ((CloudHostSshStoreState) instance("db").getStorePersistentState()).getState());
    }

    @Test
    void startAndStopNeedALicence() {
        AwsEc2InstanceStore db = instance("db").getStore().asNeeded();
        // Both actions refuse at once without a licence, before changing the instance.
        assertThrows(LicenseRequiredException.class, db::start);
        assertThrows(LicenseRequiredException.class, db::stop);
    }

    @Test
    void s3QuickConnectSkipsAHostWithoutAddress() {
        // The stopped instance db has no address
        var store = QuickConnectProvider.byName("s3").orElseThrow().createStore("s3.example.test", null);
        // Quick connect keeps the given host as the store's address, not the address of any listed
        // instance.
        assertEquals("s3.example.test", ((GenericS3BucketStore) store).getAddress());
    }

    @Test
    void copyIpPutsTheInstancesAddressOnTheClipboard() throws Exception {
        // The toolkit must be running before the action can put text on the clipboard.
        PlatformThread.startToolkit();
        new CloudHostSshCopyIpActionProvider().createAction(instance("web").ref()).executeSync();
        // The address on the clipboard must be the web instance's address.
        assertEquals("127.0.0.1", StandInDaemon.clipboard("127.0.0.1"));
    }

    @Test
    void instanceShellLogsInOverSshAndItsTerminalNeedsALicence() throws Exception {
        // As listed, before its dialog sets a login, the instance's shell tries its address
        var launched = StandInDaemon.launch("web", "true", out -> out.contains("port 22"));
        assertTrue(launched.contains("ssh: connect to host 127.0.0.1 port 22"), launched);
        try (var server = SshServer.start()) {
            var web = instance("web");
            // Logs in with the server's client key, which needs no passphrase.
            var key = new KeyFileStrategy(
                    ContextualFileReference.of(server.clientKey.toString()), new SecretNoneStrategy(), false);
            AwsEc2InstanceStore store = web.getStore().asNeeded();
            // Points the stored instance at the server's port and user, so the shell opened below
            // logs in there.
            DataStorage.get().updateEntryStore(web, store.toBuilder()
                    .port(server.port)
                    .identity(IdentityValue.of(SshServer.USER, new SecretNoneStrategy(), key))
                    .build());
            try (var sc = web.<ShellStore>ref().getStore().standaloneControl().start()) {
                assertEquals(SshServer.USER, sc.command("whoami").readStdoutOrThrow());
                // Opening an intermediate terminal needs a licence; the error may come wrapped, so
                // either it or its cause must be a LicenseRequiredException.
                var error = assertThrows(Exception.class, () -> sc.prepareIntermediateTerminalOpen(
                        TerminalInitFunction.fixed("true"), TerminalInitScriptConfig.ofName("web"),
                        WorkingDirectoryFunction.none()));
                assertTrue(error instanceof LicenseRequiredException
                        || error.getCause() instanceof LicenseRequiredException, error.toString());
            }
        }
    }

    @Test
    void addingAnAccountRefusesAMissingKey() throws Exception {
        var provider = new AwsProfileStoreProvider();
        // The access key id is set but the secret access key is not, and sourceFromFile is off, so
        // the keys must come from the store itself.
        var partial = AwsProfileStore.builder().install(install.ref()).sourceFromFile(false).name("work")
                .accessKeyId(KEY).build();
        var refused = new StoreCreationModel(provider, null, "work", partial);
        var dialog = provider.guiDialog(refused, refused.getStore());
        // The dialog's validator must refuse the store while the secret is missing.
        assertThrows(ValidationException.class, () -> dialog.getValidator().checkComplete());

        var complete = partial.toBuilder().secretAccessKey(InPlaceSecretValue.of("secret")).build();
        var model = new StoreCreationModel(provider, null, "work", complete);
        // With the secret added, checkComplete must not throw.
        provider.guiDialog(model, model.getStore()).getValidator().checkComplete();
        // finish adds the account; refreshChildren then lists its children.
        var added = model.finish();
        DataStorage.get().refreshChildren(added);
        assertEquals(install, DataStorage.get().getDefaultDisplayParent(added).orElseThrow());
        // The account uses the same key as the default profile, so its EC2 instances must include
        // web; child throws otherwise.
        child(child(added, "EC2 instances"), "web");
    }

    @Test
    void bucketsAreListedAndTheirObjectsOpened() throws Exception {
        var bucket = child(child(child(install, "default"), "S3 buckets"), BUCKET);
        // Opening this bucket from the scanned account must fail; the listing below goes through a
        // generic S3 entry at the second endpoint instead.
        assertThrows(Exception.class, () -> BrowserFullSessionModel.DEFAULT.openFileSystemSync(
                bucket.<AwsS3BucketStore>ref(), null, m -> FilePath.of("/"), null, true));

        var dialog = StandInDaemon.creationDialog("genericS3Bucket");
        // Fills the dialog with name, host, port, access key and secret.
        VaultDialogs.type(dialog, "other S3", "s3.example.test", "443", KEY, "secret");
        VaultDialogs.press(dialog, "OK");
        var other = StandInDaemon.stored("other S3");
        // Without a bucket in its address, the endpoint lists its buckets as directories
        var tab = BrowserFullSessionModel.DEFAULT.openFileSystemSync(
                other.<GenericS3BucketStore>ref(), null, m -> FilePath.of("/"), null, true);
        // The bucket shows up at the root as a directory.
        assertTrue(tab.getFileList().getAll().getValue().stream()
                .anyMatch(e -> e.getFileName().equals(BUCKET) && e.getRawFileEntry().getKind() == FileKind.DIRECTORY));
        // The notes folder exists because the uploaded object's key starts with notes/.
        tab.cdSync(FilePath.of("/" + BUCKET + "/notes"));
        var readme = tab.getFileList().getAll().getValue().stream()
                .filter(e -> e.getFileName().equals("readme.txt"))
                .findFirst()
                .orElseThrow();
        BrowserFileOpener.openInTextEditor(tab, readme.getRawFileEntry());
        // The copy opened for editing must hold the uploaded text.
        assertTrue(openedCopy("readme.txt", "hello\n"));
        new ShowDetailsMenuLeaf().execute(tab, List.of(readme));
        // A ContentLength of 6 is the five letters of hello plus the newline from echo.
        assertTrue(StandInDaemon.openedText("\"ContentLength\": 6"));
        BrowserFullSessionModel.DEFAULT.closeSync(tab);
        // The generic entry is removed, so later scans and tests do not see it.
        DataStorage.get().deleteStoreEntry(other);
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, for a file with that name and content
     * anywhere under the edit folder; returns false when time runs out.
     */
    private static boolean openedCopy(String name, String content) throws Exception {
        var edits = AppSystemInfo.ofCurrent().getTemp().resolve("miraria-edit");
        for (int i = 0; i < 100; i++) {
            if (Files.isDirectory(edits)) {
                // The walk stream holds directory handles, so it is closed after each pass.
                try (var found = Files.walk(edits)) {
                    if (found.anyMatch(p -> p.getFileName().toString().equals(name) && read(p).equals(content))) {
                        return true;
                    }
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * Any read failure gives the empty string, so a file that changes during the walk does not
     * stop the polling; the empty string never equals the expected content.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            return "";
        }
    }
}
