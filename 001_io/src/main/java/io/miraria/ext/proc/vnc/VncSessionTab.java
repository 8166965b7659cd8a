/*
 * Runs a VNC client inside a browser tab and shows the remote screen and pointer through JavaFX
 * properties that the view built by comp() reads. The constructor registers the Vernacular
 * callbacks (errors, credentials, frames, pointer, bell, clipboard) and creates the client, but no
 * connection is made until init() starts the client and sets the running flag; close() stops it
 * again. For a tunnel store whose system is usable, a file system model over that system is also
 * built. That model turns remote clipboard paths and local files into transfers through a remote
 * temporary directory. Input methods reach the server only while the running flag is set.
 */
package io.miraria.ext.proc.vnc;

import com.shinyhut.vernacular.client.VernacularClient;
import com.shinyhut.vernacular.client.VernacularConfig;
import com.shinyhut.vernacular.client.exceptions.AuthenticationFailedException;
import com.shinyhut.vernacular.client.exceptions.AuthenticationRequiredException;
import com.shinyhut.vernacular.client.exceptions.NoSupportedSecurityTypesException;
import com.shinyhut.vernacular.client.exceptions.RealVncProtocolVersionException;
import com.shinyhut.vernacular.client.exceptions.UnknownMessageTypeException;
import com.shinyhut.vernacular.client.rendering.ImageBuffer;

import io.miraria.app.browser.BrowserAbstractSessionModel;
import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.BrowserStoreSessionTab;
import io.miraria.app.browser.action.impl.TransferFilesActionProvider;
import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemHelper;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.file.BrowserFileTransferMode;
import io.miraria.app.browser.file.BrowserFileTransferOperation;
import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.core.AppImages;
import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.FileKind;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.ClipboardHelper;
import io.miraria.app.platform.GlobalClipboard;
import io.miraria.app.process.OsFileSystem;
import io.miraria.app.process.ShellControl;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretPromptStrategy;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DesktopHelper;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.ThreadHelper;
import io.miraria.app.vnc.VncBaseStore;
import io.miraria.core.FilePath;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.ImageCursor;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;

import lombok.Getter;
import lombok.SneakyThrows;

public class VncSessionTab extends BrowserStoreSessionTab<VncBaseStore> {

    @Getter
    private final VernacularConfig vncConfig;

    @Getter
    private final VncBaseStore store;

    /**
     * Starts as the default cursor and is replaced by the pointer update listener with an
     * ImageCursor built from the server's pointer image and hotspot.
     */
    @Getter
    private final Property<javafx.scene.Cursor> cursorProperty =
            new SimpleObjectProperty<>(javafx.scene.Cursor.DEFAULT);

    /**
     * Holds the most recent frame converted from the client's image buffer, or a default image
     * until the first screen update arrives.
     */
    @Getter
    private final Property<Image> imageProperty = new SimpleObjectProperty<>(AppImages.DEFAULT_IMAGE);

    /**
     * Becomes true only after client.start returns in init(), and false on close or on a fatal
     * error. It gates all input and clipboard forwarding, and it lets the error listener tell
     * connection-time errors from in-session errors.
     */
    @Getter
    private final BooleanProperty runningProperty = new SimpleBooleanProperty();

    /**
     * Null unless the store is a tunnel store with a usable system and its file system could be
     * created; every file transfer path checks for null first.
     */
    @Getter
    private final BrowserFileSystemTabModel fileSystemModel;

    @Getter
    private VernacularClient client;

    /**
     * The pointer image last turned into a cursor; its content hash is compared with each new
     * pointer image so that unchanged pointers are skipped.
     */
    @Getter
    private ImageBuffer lastBuffer;

    @Getter
    private VncKeyEventHandler keyEventHandler;

    public VncSessionTab(
            BrowserAbstractSessionModel<?> model, DataStoreEntryRef<? extends VncBaseStore> store) {
        super(model, store);
        this.vncConfig = new VernacularConfig();
        this.store = store.getStore();
        // Wraps the tunnel's system in a temporary shell store whose shell control is resolved
        // only when the file system actually needs it.
        var entry = this.store instanceof TunnelVncStore ts && ts.getSystem().get().getValidity().isUsable()
                ? DataStoreEntry.createTempWrapper(new ShellStore() {
                    @Override
                    public ShellControlFunction shellFunction() {
                        return new ShellControlFunction() {
                            @Override
                            public ShellControl control() throws Exception {
                                var tunnelStore = (TunnelVncStore) store.getStore();
                                // Reuse the shell of the running tunnel session when the system is the tunnel host
                                if (tunnelStore.getSystem().getStore()
                                        == tunnelStore
                                                .getTunnelHost()
                                                .getStore()) {
                                    var session = (NetworkTunnelSession) tunnelStore.getSession();
                                    if (session != null) {
                                        var control = session.getShellControl();
                                        if (control != null) {
                                            return control;
                                        }
                                    }
                                }

                                // Reached when the system is not the tunnel host, or when no
                                // session or shell is available yet; a new control is opened from
                                // the system's own shell store.
                                var toShellStore = (ShellStore) tunnelStore.getSystem().getStore();
                                return toShellStore.shellFunction().control();
                            }
                        };
                    }
                })
                : null;
        BrowserFileSystemTabModel tabModel = null;
        try {
            if (entry != null) {
                FileSystem system = ((ShellStore) entry.getStore()).createFileSystem();
                tabModel = new BrowserFileSystemTabModel(model, entry.ref(), ref -> system);
            }
        } catch (Exception exception) {
            // A failed file system setup is reported quietly and leaves the model null, so the tab
            // still works as a plain viewer without transfers.
            ErrorEventFactory.fromThrowable(exception).expected().omit().handle();
        }
        fileSystemModel = tabModel;

        vncConfig.setErrorListener(throwable -> {
            var cause = throwable.getCause() != null ? throwable.getCause() : throwable;
            // While running, errors come from an established session; before that, they come from
            // the connection attempt inside init() and are rethrown so that init() fails.
            if (runningProperty.get()) {
                if (throwable instanceof UnknownMessageTypeException) {
                    // Unknown message types are only reported, and the session keeps running.
                    ErrorEventFactory.fromThrowable(cause).expected().omit().handle();
                } else {
                    // Any other session error ends the session; the tab is closed asynchronously
                    // only when a file system model exists.
                    runningProperty.setValue(false);
                    if (fileSystemModel != null) {
                        browserModel.closeAsync(this);
                    }
                    var e = ErrorEventFactory.fromThrowable(cause);
                    if (throwable instanceof RealVncProtocolVersionException) {
                        e.documentationLink(DocumentationLink.REAL_VNC);
                    }
                    e.expected().handle();
                }
            } else {
                if (throwable instanceof AuthenticationFailedException
                        || throwable instanceof AuthenticationRequiredException) {
                    // Clears the stored secrets for this entry after an authentication failure, so
                    // the next attempt prompts again instead of reusing the rejected credentials.
                    SecretManager.clearAll(getEntry().get().getUuid());
                }
                if (throwable instanceof NoSupportedSecurityTypesException ex) {
                    throw ErrorEventFactory.expected(new RuntimeException(
                            "VNC server requires unsupported authentication.\n\n" + ex.getMessage()));
                }

                // Checked causes are wrapped because the listener can only throw unchecked
                // exceptions.
                var r = cause instanceof RuntimeException re ? re : new RuntimeException(cause);
                throw ErrorEventFactory.expected(r);
            }
        });
        // Prefers the user name configured on the store. If retrieval fails, the error is reported
        // and the code falls back to a prompt stored in secret slot 0 of this entry; a cancelled
        // prompt yields an empty name.
        vncConfig.setUsernameSupplier(() -> {
            try {
                var retrieved = this.store.retrieveUser();
                if (retrieved != null) {
                    return retrieved;
                }
            } catch (Exception ex) {
                ErrorEventFactory.fromThrowable(ex).handle();
            }

            var u = SecretManager.retrieve(
                    new SecretPromptStrategy(),
                    "VNC login username",
                    this.entry.get().getUuid(),
                    0,
                    true);
            if (u == null) {
                return "";
            }
            return u.getSecretValue();
        });
        vncConfig.setPasswordSupplier(() -> {
            // With no password configured, an empty password is sent without prompting; otherwise
            // the password is read from slot 1 of the same entry, separate from the user name in
            // slot 0.
            if (this.store.getPassword() == null) {
                return "";
            }
            var p = SecretManager.retrieve(
                    this.store.getPassword(), "VNC login password", this.entry.get().getUuid(), 1, true);
            if (p == null) {
                return "";
            }
            return p.getSecretValue();
        });
        vncConfig.setScreenUpdateListener(imageBuffer -> {
            var image = VncImageConverter.toImage(imageBuffer);
            imageProperty.setValue(image);
        });
        vncConfig.setMousePointerUpdateListener((x, y, imageBuffer) -> {
            // Identical pixel data gives an equal hash, so a pointer update that repeats the
            // current image returns before any conversion work.
            var sameBuffer = lastBuffer != null
                    && Arrays.hashCode(lastBuffer.getBuffer()) == Arrays.hashCode(imageBuffer.getBuffer());
            if (sameBuffer) {
                return;
            }

            var fixed = imageBuffer.extend(32, 32);
            var image = VncImageConverter.toImage(fixed);
            cursorProperty.setValue(new ImageCursor(image, x, y));
            // The raw buffer is kept rather than the extended one, so the next comparison is made
            // against what the server sent.
            lastBuffer = imageBuffer;
        });
        // Enables the optional encodings the client supports in addition to the raw one.
        vncConfig.setEnableCopyrectEncoding(true);
        vncConfig.setEnableHextileEncoding(true);
        vncConfig.setEnableRreEncoding(true);
        vncConfig.setEnableZLibEncoding(true);
        vncConfig.setBellListener(unused -> Toolkit.getDefaultToolkit().beep());
        vncConfig.setRemoteClipboardListener(s -> {
            // Without a file system model, remote clipboard text is always copied locally as text.
            if (fileSystemModel == null) {
                ClipboardHelper.copyText(s);
                return;
            }

            // Remote clipboard content consisting only of file paths is treated as a file transfer
            var allFiles = fileSystemModel.getFileSystem().getShell().isPresent()
                    && s.lines().allMatch(line -> OsFileSystem.of(
                                    fileSystemModel
                                            .getFileSystem()
                                            .getShell()
                                            .get()
                                            .getOsType())
                            .isProbableFilePath(line));
            if (allFiles) {
                try {
                    List<BrowserEntry> entries = new ArrayList<>();
                    for (String line : s.lines().toList()) {
                        entries.add(new BrowserEntry(
                                BrowserFileSystemHelper.getRemoteWrapper(
                                        fileSystemModel.getFileSystem(),
                                        FilePath.of(line)),
                                null));
                    }
                    // Assumes the tab belongs to a full session model, since only that model
                    // provides the local transfer stage that receives the remote entries.
                    var m = (BrowserFullSessionModel) browserModel;
                    m.getLocalTransfersStage().drop(fileSystemModel, entries);
                } catch (Exception ex) {
                    ErrorEventFactory.fromThrowable(ex).handle();
                }
            } else {
                ClipboardHelper.copyText(s);
            }
        });
        vncConfig.setUseLocalMousePointer(true);
        // Creates the client once per tab, after all listeners are set; the key handler sends its
        // events through this same client.
        client = new VernacularClient(vncConfig);
        keyEventHandler = new VncKeyEventHandler(client);

        // Pushes local clipboard text to the server only while running; non-text content is
        // ignored and failures are reported quietly.
        GlobalClipboard.addListener(clipboard -> {
            try {
                if (!clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                    return;
                }

                var text = (String) clipboard.getData(DataFlavor.stringFlavor);
                if (runningProperty.get()) {
                    client.copyText(text);
                }
            } catch (Exception ex) {
                ErrorEventFactory.fromThrowable(ex).expected().omit().handle();
            }
        });
    }

    /**
     * Returns at once. In the background, it copies the local paths into the remote transfer
     * directory and then opens that directory on the remote desktop; it does nothing when there is
     * no file system model.
     */
    public void transferLocalPaths(List<Path> paths) {
        if (fileSystemModel == null) {
            return;
        }

        ThreadHelper.runFailableAsync(() -> {
            var remote = createTransferDirectory();
            var op = BrowserFileTransferOperation.ofLocal(
                    remote, paths, BrowserFileTransferMode.COPY, false, v -> {}, new SimpleBooleanProperty(false));
            // The cast holds because the file system model, checked above, exists only for tunnel
            // stores.
            var host =
                    ((TunnelVncStore) entry.getStore()).getSystem();
            var action = TransferFilesActionProvider.Action.builder()
                    .operation(op)
                    .target(host.asNeeded())
                    .build();
            action.executeSync();
            openRemoteDirectory(remote.getPath());
        });
    }

    /**
     * Same flow as transferLocalPaths, but it starts from file entries that already belong to some
     * file system instead of local paths.
     */
    public void transferFileEntries(List<FileEntry> entries) {
        if (fileSystemModel == null) {
            return;
        }

        ThreadHelper.runFailableAsync(() -> {
            var remote = createTransferDirectory();
            var op = new BrowserFileTransferOperation(
                    remote,
                    entries,
                    BrowserFileTransferMode.COPY,
                    false,
                    v -> {},
                    new SimpleBooleanProperty(false));
            var host =
                    ((TunnelVncStore) entry.getStore()).getSystem();
            var action = TransferFilesActionProvider.Action.builder()
                    .operation(op)
                    .target(host.asNeeded())
                    .build();
            action.executeSync();
            openRemoteDirectory(remote.getPath());
        });
    }

    private FileEntry createTransferDirectory() throws Exception {
        // Fails if the file system has no shell, because the temporary directory location depends
        // on the remote OS.
        var shell = fileSystemModel.getFileSystem().getShell().orElseThrow();
        // Uses a fixed name, so repeated transfers all land in the same directory, which mkdirs
        // creates only when it is missing.
        var tmpDir = shell.getSystemTemporaryDirectory().join("miraria-transfer");
        fileSystemModel.getFileSystem().mkdirs(tmpDir);
        return BrowserFileSystemHelper.getRemoteWrapper(fileSystemModel.getFileSystem(), tmpDir);
    }

    private void openRemoteDirectory(FilePath dir) throws Exception {
        var shell = fileSystemModel.getFileSystem().getShell().orElseThrow();
        DesktopHelper.browsePathRemote(shell, dir, FileKind.DIRECTORY);
    }

    @Override
    public BaseRegionBuilder<?, ?> comp() {
        var comp = new VncViewBuilder(this);
        return comp;
    }

    @Override
    public boolean canImmediatelyClose() {
        // Closing can be blocked only by the file system model, for example while it reports work
        // that cannot be dropped.
        if (fileSystemModel != null) {
            if (!fileSystemModel.canImmediatelyClose()) {
                return false;
            }
        }

        return true;
    }

    @Override
    @SneakyThrows
    public void init() {
        if (fileSystemModel != null) {
            fileSystemModel.init();
        }

        // With an active tunnel session, the client connects through the session's local port.
        // Without a session, it connects to the tunnel's host name, falling back to localhost, on
        // the store's port. A direct store uses its own effective host and port.
        if (store instanceof TunnelVncStore t) {
            var session = (NetworkTunnelSession) t.getSession();
            if (session != null) {
                client.start(store.getEffectiveHost(), session.getLocalPort());
            } else {
                var tunnelHostName = ((NetworkTunnelStore) t.getTunnelHost().getStore()).getTunnelHostName();
                var localHost = !tunnelHostName.isEmpty()
                        ? tunnelHostName.get()
                        : "localhost";
                client.start(localHost, t.getPort());
            }
        } else if (store instanceof DirectVncStore d) {
            client.start(store.getEffectiveHost(), d.getEffectivePort());
        }
        // The flag is set only after start returns, so handshake errors go through the
        // connection-time branch of the error listener. moveMouse then sends an initial pointer
        // position, which requires the flag to be set already.
        runningProperty.set(true);
        moveMouse(0, 0);
    }

    @Override
    public void close() {
        // The client is stopped before the flag is cleared, so any error raised while stopping is
        // still handled as an in-session error.
        client.stop();
        runningProperty.set(false);
        if (fileSystemModel != null) {
            fileSystemModel.close();
        }
    }

    public void handleKeyEvent(KeyEvent event) {
        if (runningProperty.get()) {
            keyEventHandler.handle(event);
        }
    }

    /**
     * Coordinates are passed to the server unchanged, so callers must supply them in remote screen
     * pixels.
     */
    public void moveMouse(int x, int y) {
        if (runningProperty.get()) {
            client.moveMouse(x, y);
        }
    }

    /**
     * Paired with releaseMouseButton; each press sends the button number with a down state, which
     * stays down on the server until a matching release is sent.
     */
    public void pressMouseButton(int button) {
        if (runningProperty.get()) {
            client.updateMouseButton(button, true);
        }
    }

    public void scroll(double delta) {
        if (runningProperty.get()) {
            // Only the sign of delta matters, and one step is sent per call: for example, -40
            // scrolls down once, while 0 or 40 scrolls up once.
            if (delta < 0) {
                client.scrollDown();
            } else {
                client.scrollUp();
            }
        }
    }

    public void releaseMouseButton(int button) {
        if (runningProperty.get()) {
            client.updateMouseButton(button, false);
        }
    }
}
