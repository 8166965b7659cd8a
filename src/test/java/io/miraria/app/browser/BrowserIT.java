/*
 * Runs the daemon against a local SSH server and drives the browser's session model directly. Tabs
 * are opened with openFileSystemSync or by running actions and menu providers, then found by
 * polling the session's tab snapshot through awaitTab. Setup creates the host entry, a shared
 * directory that both the test and the SSH user can write to, and a script named code in the data
 * directory's bin that records its arguments. Each test closes the tabs it opened, and await, read
 * and editedCopies support waiting for asynchronous work.
 */
package io.miraria.app.browser;

import io.miraria.app.action.LauncherUrlProvider;
import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileOpener;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.menu.BrowserMenuBranchProvider;
import io.miraria.app.browser.menu.BrowserMenuItemProvider;
import io.miraria.app.browser.menu.BrowserMenuLeafProvider;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.action.impl.BrowseHubLeafProvider;
import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretQueryResult;
import io.miraria.app.secret.SecretUserInteraction;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.FilePath;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.proc.env.OpenAsRootLeafProvider;
import io.miraria.ext.proc.env.OpenInVsCodeMenuProvider;
import io.miraria.ext.proc.env.OpenSftpMenuProvider;
import io.miraria.ext.proc.ssh.SftpFileSystem;
import io.miraria.ext.proc.ssh.SshConfigBrowseActionProvider;
import io.miraria.ext.proc.ssh.SshConnectionStore;
import io.miraria.ext.proc.ssh.SshServer;
import io.miraria.ext.proc.ssh.SshStore;
import io.miraria.ext.proc.wsl.WslBranchProvider;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The file browser's tabs on the local machine and on an SSH host of a real OpenSSH server, over its shell and SFTP.
 */
class BrowserIT {

    /**
     * Started once for all tests and closed after them.
     */
    private static SshServer server;
    /**
     * Stored entry for the server's host, used by every test that opens a shell tab on it.
     */
    private static DataStoreEntry host;
    private static Path shared;

    @BeforeAll
    static void start() throws Exception {
        server = SshServer.start();
        var bin = Files.createDirectories(Path.of(System.getProperty("io.miraria.app.dataDir"), "bin"));
        // Since $0 is the script's own path, the script writes its arguments to code.args next to
        // itself, and the editor menu test reads that file.
        Files.writeString(bin.resolve("code"), "#!/bin/sh\necho \"$@\" > \"$0.args\"\n");
        bin.resolve("code").toFile().setExecutable(true);
        // Set before the daemon starts, so the daemon reads the server's directory as the user's
        // home.
        System.setProperty("user.home", server.dir.toString());
        StandInDaemon.start();
        host = DataStorage.get().addStoreIfNotPresent("browsed host", server.host());
        // A directory that both the test and the SSH user write to
        shared = Files.createTempDirectory("miraria-shared");
        // Set explicitly because on POSIX systems createTempDirectory makes a directory that only
        // its owner may use.
        Files.setPosixFilePermissions(shared, PosixFilePermissions.fromString("rwxrwxrwx"));
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        AppOperationMode.shutdown();
    }

    /**
     * Opens a tab on the local machine in dir and returns once it is open, giving a test a second
     * tab to copy to or from.
     */
    private static BrowserFileSystemTabModel localTab(Path dir) throws Exception {
        return BrowserFullSessionModel.DEFAULT.openFileSystemSync(
                DataStorage.get().local().<ShellStore>ref(), null, m -> FilePath.of(dir), null, true);
    }

    private static BrowserEntry entry(BrowserFileSystemTabModel tab, String name) {
        // Looks only in the tab's current listing; a missing name fails the test with the path
        // that was listed.
        return tab.getFileList().getAll().getValue().stream()
                .filter(e -> e.getFileName().equals(name))
                .findFirst()
                .orElseThrow(() -> new AssertionError(name + " not in " + tab.getCurrentPath().getValue()));
    }

    private static BrowserFileSystemTabModel awaitTab(Predicate<BrowserFileSystemTabModel> found) throws Exception {
        // Polls the session's tabs until one is a file system tab that matches the predicate,
        // failing after 30 seconds.
        return await(() -> BrowserFullSessionModel.DEFAULT.getSessionEntriesSnapshot().stream()
                .filter(t -> t instanceof BrowserFileSystemTabModel m && found.test(m))
                .map(t -> (BrowserFileSystemTabModel) t)
                .findFirst()
                .orElse(null));
    }

    private static <T> T await(Callable<T> check) throws Exception {
        // Checks every 100 ms for 30 seconds and returns the first non-null result; null means
        // keep waiting.
        var deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            var found = check.call();
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        // fail throws, so nothing is returned; the return only satisfies the type T.
        return fail("timed out");
    }

    private static String read(Path file) {
        try {
            // A file that cannot be read yet counts as empty, so await keeps polling instead of
            // failing.
            return Files.readString(file);
        } catch (Exception e) {
            return "";
        }
    }

    private static List<Path> editedCopies() throws Exception {
        // Created if absent so the walk does not fail before any file has been opened for editing;
        // the walk also reaches copies in nested directories.
        var edits = Files.createDirectories(AppSystemInfo.ofCurrent().getTemp().resolve("miraria-edit"));
        try (var files = Files.walk(edits)) {
            return files.filter(p -> p.getFileName().toString().equals("edited.txt")).toList();
        }
    }

    @Test
    void localTabEntersAndLeavesDirectoriesAndRefusesAMissingOne() throws Exception {
        var dir = Files.createTempDirectory("miraria-local");
        Files.writeString(Files.createDirectory(dir.resolve("sub")).resolve("inner.txt"), "inner");
        // Opens the tab the way the hub's browse action does, which is asynchronous, so the test
        // must poll for it.
        BrowseHubLeafProvider.Action.builder().ref(DataStorage.get().local().ref()).build().executeImpl();
        var tab = awaitTab(t -> t.getEntry().get().equals(DataStorage.get().local()));
        // A new tab starts in the first of the file system's common directories.
        assertEquals(tab.getFileSystem().listCommonDirectories().getFirst(), tab.getCurrentPath().getValue());
        // Opening a directory in WSL is offered on Windows only
        assertFalse(new WslBranchProvider().isShown(tab, List.of()));

        tab.cdSync(FilePath.of(dir));
        // Enters sub through the entry's own path, then expects inner.txt in the listing.
        tab.cdSync(entry(tab, "sub").getRawFileEntry().getPath());
        entry(tab, "inner.txt");
        // Going to the parent returns to dir, where sub is listed again.
        tab.cdSync(tab.getCurrentPath().getValue().getParent());
        entry(tab, "sub");
        // A link to a directory lists the directory's entries
        tab.cdSync(FilePath.of(Files.createSymbolicLink(dir.resolve("linked"), dir.resolve("sub"))));
        entry(tab, "inner.txt");
        tab.cdSync(FilePath.of(dir));
        // Changing into a missing directory throws and keeps the tab where it was, as the next
        // assertion checks.
        assertThrows(IllegalArgumentException.class, () -> tab.cdSync(FilePath.of(dir.resolve("missing"))));
        assertEquals(FilePath.of(dir), tab.getCurrentPath().getValue());
        BrowserFullSessionModel.DEFAULT.closeSync(tab);
    }

    @Test
    void filesAreCopiedBetweenAnSftpTabAndALocalTab() throws Exception {
        Files.writeString(shared.resolve("remote.txt"), "from the host");
        var dir = Files.createTempDirectory("miraria-copy");
        Files.writeString(dir.resolve("local.txt"), "from here");
        var shellTab = BrowserFullSessionModel.DEFAULT.openFileSystemSync(
                host.<ShellStore>ref(), null, m -> FilePath.of(shared.getParent()), null, true);

        // The SFTP view opens from the shell tab's menu, in the chosen directory
        var sftpView = new OpenSftpMenuProvider();
        var selected = List.of(entry(shellTab, shared.getFileName().toString()));
        assertTrue(sftpView.isShown(shellTab, selected));
        sftpView.execute(shellTab, selected);
        // The SFTP tab opens asynchronously and is recognised by its file system type.
        var sftpTab = awaitTab(t -> t.getFileSystem() instanceof SftpFileSystem);
        assertEquals(FilePath.of(shared), sftpTab.getCurrentPath().getValue());

        var localTab = localTab(dir);
        // paste copies the given raw entries into the target tab's current directory, here from
        // the host into dir, and the next paste goes the other way.
        BrowserWindow.paste(localTab, List.of(entry(sftpTab, "remote.txt").getRawFileEntry()));
        assertEquals("from the host", Files.readString(dir.resolve("remote.txt")));
        BrowserWindow.paste(sftpTab, List.of(entry(localTab, "local.txt").getRawFileEntry()));
        assertEquals("from here", Files.readString(shared.resolve("local.txt")));
        // Fails unless the SFTP tab's listing already shows the pasted file.
        entry(sftpTab, "local.txt");

        // A link points at its target, and a touch or a read leaves no temporary file behind
        var sftp = sftpTab.getFileSystem();
        sftp.symbolicLink(FilePath.of(shared.resolve("link.txt")), FilePath.of(shared.resolve("remote.txt")));
        // Read on the local side, since shared is the same directory the host sees.
        assertEquals(shared.resolve("remote.txt"), Files.readSymbolicLink(shared.resolve("link.txt")));
        // Snapshot of the JVM's temp directory; comparing the sets after touch and openInput fails
        // if any file appeared or vanished there.
        var temporary = Path.of(System.getProperty("java.io.tmpdir"));
        Set<Path> before;
        try (var files = Files.list(temporary)) {
            before = files.collect(Collectors.toSet());
        }
        sftp.touch(FilePath.of(shared.resolve("touched.txt")));
        try (var in = sftp.openInput(FilePath.of(shared.resolve("remote.txt")))) {
            assertEquals("from the host", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (var files = Files.list(temporary)) {
            assertEquals(before, files.collect(Collectors.toSet()));
        }
        for (var tab : List.of(shellTab, sftpTab, localTab)) {
            BrowserFullSessionModel.DEFAULT.closeSync(tab);
        }
    }

    @Test
    void anOpenedFileIsWrittenBackWhenTheEditorSavesIt() throws Exception {
        var file = shared.resolve("edited.txt");
        Files.writeString(file, "before");
        // Writable by everyone so the SSH user can write the edited content back over it.
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-rw-rw-"));
        var tab = BrowserFullSessionModel.DEFAULT.openFileSystemSync(
                host.<ShellStore>ref(), null, m -> FilePath.of(shared), null, true);
        // Copies left by earlier runs are excluded, so the await finds only the one made now.
        var earlier = editedCopies();
        BrowserFileOpener.openInTextEditor(tab, entry(tab, "edited.txt").getRawFileEntry());
        // A copy counts once it holds the remote content, and read reports an unreadable file as
        // empty meanwhile.
        var copy = await(() -> editedCopies().stream()
                .filter(p -> !earlier.contains(p) && read(p).equals("before"))
                .findFirst()
                .orElse(null));
        // Waits over a second so the next write gets a later modification time than the copy, even
        // where times are kept in whole seconds.
        Thread.sleep(1100);
        Files.writeString(copy, "after");
        var deadline = System.currentTimeMillis() + 10_000;
        // Polls for the write-back for up to 10 seconds; the assertion below reports the last
        // content if it never arrives.
        while (!Files.readString(file).equals("after") && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertEquals("after", Files.readString(file));
        BrowserFullSessionModel.DEFAULT.closeSync(tab);
    }

    @Test
    void editorMenuOpensTheDirectoryOnTheHost() throws Exception {
        var tab = BrowserFullSessionModel.DEFAULT.openFileSystemSync(
                host.<ShellStore>ref(), null, m -> FilePath.of(shared), null, true);
        var editors = new OpenInVsCodeMenuProvider();
        assertTrue(editors.isShown(tab, List.of()));
        // Takes the first editor leaf that applies to the tab with nothing selected.
        var code = editors.getBranchingActions(tab, List.of()).stream()
                .filter(leaf -> leaf.isApplicable(tab, List.of()))
                .findFirst()
                .orElseThrow();
        var args = Path.of(System.getProperty("io.miraria.app.dataDir"), "bin", "code.args");
        // What an earlier run recorded is not taken for this one
        Files.deleteIfExists(args);
        ((BrowserMenuLeafProvider) code).execute(tab, List.of());
        var deadline = System.currentTimeMillis() + 10_000;
        // The script runs asynchronously; waiting ends when code.args appears or after 10 seconds.
        while (!Files.exists(args) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        // The recorded arguments must name an SSH remote and end with the tab's directory.
        assertTrue(Files.readString(args).contains("--remote ssh-remote+"), Files.readString(args));
        assertTrue(Files.readString(args).strip().endsWith(shared.toString()), Files.readString(args));
        // Also checks that the registered menu providers include at least one branch provider.
        assertTrue(BrowserMenuItemProvider.getAll().stream().anyMatch(p -> p instanceof BrowserMenuBranchProvider));
        BrowserFullSessionModel.DEFAULT.closeSync(tab);
    }

    @Test
    void openAsRootOpensTheDirectoryInAnElevatedTab() throws Exception {
        var password = new SecretInPlaceStrategy(InPlaceSecretValue.of(SshServer.PASSWORD));
        // A separate entry that logs in with the server's password, so that password is available
        // to sudo.
        var user = DataStorage.get().addStoreIfNotPresent("sudo host", SshStore.builder()
                .host(HostAddress.of("127.0.0.1"))
                .port(server.port)
                .identity(IdentityValue.of(SshServer.USER, password, new NoIdentityStrategy()))
                .useGatewayWithProxyJump(false)
                .build());
        var tab = BrowserFullSessionModel.DEFAULT.openFileSystemSync(
                user.<ShellStore>ref(), null, m -> FilePath.of(shared.getParent()), null, true);
        var selected = List.of(entry(tab, shared.getFileName().toString()));
        var root = new OpenAsRootLeafProvider();
        // The action must be both offered and enabled for the selected directory.
        assertTrue(root.isShown(tab, selected) && root.isActive(tab, selected));
        // The user confirms that the host's password is given to sudo
        SecretManager.setUserInteraction(new SecretUserInteraction() {
            @Override
            public SecretQueryResult query(String prompt, boolean dontCache) {
                // Any request for a new secret is refused, so elevation can only go ahead through
                // the confirmation below.
                return SecretQueryResult.cancelled();
            }

            @Override
            public boolean confirm(String message) {
                return true;
            }
        });
        try {
            root.execute(tab, selected);
            // The elevated tab belongs to a new entry named after the original with a root suffix.
            var elevated = awaitTab(t -> t.getEntry().get().getName().equals("sudo host (root)"));
            assertTrue(elevated.getCache().isRoot());
            // It opens in the selected directory, not in the shell tab's own directory.
            assertEquals(FilePath.of(shared), elevated.getCurrentPath().getValue());
            BrowserFullSessionModel.DEFAULT.closeSync(elevated);
        } finally {
            // Reset in finally so later tests do not keep the confirming interaction even if the
            // elevation fails.
            SecretManager.setUserInteraction(null);
            BrowserFullSessionModel.DEFAULT.closeSync(tab);
        }
    }

    @Test
    void sftpUrlAndConfigFileOpenTheirDirectories() throws Exception {
        var url = URI.create("sftp://" + SshServer.USER + "@127.0.0.1:" + server.port);
        // The launcher looks up the provider by the sftp scheme and runs the action it creates for
        // the URL.
        LauncherUrlProvider.byScheme(url.getScheme()).orElseThrow().createAction(url).executeImpl();
        // The tab must belong to the stored host entry, so the URL is matched to that existing
        // entry.
        var sftpTab = awaitTab(t -> t.getEntry().get().equals(host) && t.getFileSystem() instanceof SftpFileSystem);
        BrowserFullSessionModel.DEFAULT.closeSync(sftpTab);

        // A minimal config naming one host; the browse action is expected to open the directory
        // that holds this file.
        var config = Files.writeString(shared.resolve("config"), "Host a\n  HostName 127.0.0.1\n");
        var configEntry = DataStorage.get().addStoreIfNotPresent("browsed config", SshConnectionStore.builder()
                .host(DataStorage.get().local().ref())
                .configFile(ContextualFileReference.of(config.toString()))
                .build());
        new SshConfigBrowseActionProvider().createAction(configEntry.ref()).executeImpl();
        // Found by its directory, which is shared because the config file was written there.
        var tab = awaitTab(t -> FilePath.of(shared).equals(t.getCurrentPath().getValue()));
        assertInstanceOf(ShellStore.class, tab.getEntry().getStore());
        BrowserFullSessionModel.DEFAULT.closeSync(tab);
    }
}
