/*
 * Embeds a remote VNC desktop as a browser tab, with a VernacularClient driven by a config whose
 * callbacks feed JavaFX properties for the screen image, the cursor and the running state. For
 * tunnel stores whose system entry is usable, a file system tab model over that system is also
 * built, which enables clipboard-to-file transfers and the copy methods. The constructor only
 * wires callbacks, init opens the file system and starts the client before setting the running
 * flag, and close stops both. Every input method is ignored unless the running flag is true.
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
import io.miraria.app.comp.Comp;
import io.miraria.app.core.AppImages;
import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.OsFileSystem;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.ClipboardHelper;
import io.miraria.app.util.DesktopHelper;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.GlobalClipboard;
import io.miraria.app.util.SecretManager;
import io.miraria.app.util.SecretRetrievalStrategy;
import io.miraria.app.util.ThreadHelper;
import io.miraria.app.vnc.VncBaseStore;
import io.miraria.core.FileKind;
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
import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;

import lombok.Getter;
import lombok.SneakyThrows;

@Getter
public class VncSessionTab extends BrowserStoreSessionTab<VncBaseStore> {

    /**
     * Fully configured in the constructor before the client is built from it.
     */
    private final VernacularConfig config;
    private final VncBaseStore vncStore;
    private final Property<Cursor> cursorProperty;
    private final Property<Image> imageProperty;
    private final BooleanProperty runningProperty;
    private final BrowserFileSystemTabModel fileSystemModel;
    /**
     * Created once in the constructor and shared by the key handler, the clipboard listener and
     * the input methods.
     */
    private VernacularClient client;
    /**
     * Holds the last pointer buffer applied as a cursor, not the screen contents, so unchanged
     * pointer updates can be skipped.
     */
    private ImageBuffer imageBuffer;
    private KeyEventHandler keyHandler;

    public VncSessionTab(BrowserAbstractSessionModel<?> browserModel, DataStoreEntryRef<? extends VncBaseStore> entry) {
        super(browserModel, entry);
        this.config = new VernacularConfig();
        this.cursorProperty = new SimpleObjectProperty<>(Cursor.DEFAULT);
        this.imageProperty = new SimpleObjectProperty<>(AppImages.DEFAULT_IMAGE);
        this.runningProperty = new SimpleBooleanProperty();
        this.vncStore = entry.getStore();
        // The file system model exists only in this branch, so a non-null model implies a
        // VncTunnelStore with a usable system; the copy methods rely on that for their cast.
        if (vncStore instanceof VncTunnelStore tunnelStore
                && tunnelStore.getSystem().get().getValidity().isUsable()) {
            // The temporary wrapper lets the file system tab talk to the tunnel's system without
            // registering a new store entry.
            var e = DataStoreEntry.createTempWrapper(new ShellStore() {
                @Override
                public ShellControlFunction shellFunction() {
                    return () -> {
                        // Reuse the tunnel's shell if the tunnel runs on the same system
                        if (tunnelStore.getSystem().getStore() == tunnelStore.getTunnelHost().getStore()) {
                            var s = (NetworkTunnelSession) tunnelStore.getSession();
                            if (s != null) {
                                var sc = s.getShellControl();
                                if (sc != null) {
                                    return sc;
                                }
                            }
                        }

                        return ((ShellStore) tunnelStore.getSystem().getStore())
                                .shellFunction()
                                .control();
                    };
                }
            });
            this.fileSystemModel = new BrowserFileSystemTabModel(
                    browserModel, e.ref(), BrowserFileSystemTabModel.SelectionMode.ALL);
        } else {
            this.fileSystemModel = null;
        }

        // Errors while running end the session, while errors during start, before the flag is set,
        // are rethrown to the caller of start.
        config.setErrorListener(throwable -> {
            // The cause is preferred for reporting, but the instanceof checks below test the outer
            // throwable.
            var t = throwable.getCause() != null ? throwable.getCause() : throwable;
            if (runningProperty.get()) {
                // An unknown message type is reported quietly and the session keeps running.
                if (throwable instanceof UnknownMessageTypeException) {
                    ErrorEventFactory.fromThrowable(t)
                            .expected()
                            .omit()
                            .handle();
                    return;
                }

                runningProperty.setValue(false);
                // Only tabs with a file system model close themselves on failure; other tabs stay
                // open with the flag cleared.
                if (fileSystemModel != null) {
                    browserModel.closeAsync(VncSessionTab.this);
                }
                var backtrace =
                        ErrorEventFactory.fromThrowable(t).expected();
                if (throwable instanceof RealVncProtocolVersionException) {
                    backtrace.documentationLink(DocumentationLink.REAL_VNC);
                }
                backtrace.handle();
                return;
            }

            // Clear secret cache
            if (throwable instanceof AuthenticationFailedException
                    || throwable instanceof AuthenticationRequiredException) {
                // Dropping cached secrets for this entry makes the next attempt prompt or fetch
                // again instead of reusing rejected credentials.
                SecretManager.clearAll(getEntry().get().getUuid());
            }

            if (throwable instanceof NoSupportedSecurityTypesException e) {
                throw ErrorEventFactory.expected(new RuntimeException(
                        "VNC server requires unsupported authentication.\n\n" + e.getMessage()));
            }

            // Runtime exceptions pass through unchanged, and checked ones are wrapped so the
            // lambda can throw them.
            throw ErrorEventFactory.expected(t instanceof RuntimeException r ? r : new RuntimeException(t));
        });
        config.setUsernameSupplier(() -> {
            try {
                // A user stored on the entry wins; if reading it fails, the error is reported and
                // the prompt below is used instead.
                var stored = vncStore.retrieveUser();
                if (stored != null) {
                    return stored;
                }
            } catch (Exception ex) {
                ErrorEventFactory.fromThrowable(ex).handle();
            }

            // Slot 0 of this entry's secrets holds the username and slot 1 the password, so both
            // can be cached and cleared together by the entry's UUID.
            var secret = SecretManager.retrieve(
                    new SecretRetrievalStrategy.Prompt(),
                    "VNC login username",
                    this.entry.get().getUuid(),
                    0,
                    true);
            if (secret != null) {
                return secret.getSecretValue();
            } else {
                // An empty name is sent when the prompt yields nothing rather than failing here.
                return "";
            }
        });
        config.setPasswordSupplier(() -> {
            // Without a configured password strategy the server receives an empty password.
            if (vncStore.getPassword() == null) {
                return "";
            }

            var secret = SecretManager.retrieve(
                    vncStore.getPassword(),
                    "VNC login password",
                    this.entry.get().getUuid(),
                    1,
                    true);
            if (secret != null) {
                return secret.getSecretValue();
            } else {
                return "";
            }
        });
        config.setScreenUpdateListener(imageBuffer -> {
            // Each screen update replaces the whole displayed image.
            var image = ImageConverter.toImage(imageBuffer);
            imageProperty.setValue(image);
        });
        config.setMousePointerUpdateListener((hotspotX, hotspotY, pointerBuffer) -> {
            // Arrays.hashCode compares pointer contents, so a cursor is rebuilt only for a new
            // shape; equal hashes skip the update even if the hotspot moved.
            if (this.imageBuffer == null
                    || Arrays.hashCode(this.imageBuffer.getBuffer()) != Arrays.hashCode(pointerBuffer.getBuffer())) {
                // The pointer is extended to 32 by 32 before conversion into the cursor image.
                var image = ImageConverter.toImage(pointerBuffer.extend(32, 32));
                cursorProperty.setValue(new ImageCursor(image, hotspotX, hotspotY));
                this.imageBuffer = pointerBuffer;
            }
        });

        // These four encodings are switched on explicitly in the config.
        config.setEnableCopyrectEncoding(true);
        config.setEnableHextileEncoding(true);
        config.setEnableRreEncoding(true);
        config.setEnableZLibEncoding(true);
        config.setBellListener(v -> Toolkit.getDefaultToolkit().beep());
        config.setRemoteClipboardListener(text -> {
            // Without a file system model, remote clipboard text always goes to the local
            // clipboard.
            if (fileSystemModel == null) {
                ClipboardHelper.copyText(text);
                return;
            }

            // Text counts as file paths only when a shell is present and every line looks like a
            // path for that shell's OS; an empty text has no lines, so allMatch yields true for
            // it.
            var isFiles = fileSystemModel.getFileSystem().getShell().isPresent()
                    && text.lines()
                            .allMatch(s -> OsFileSystem.of(fileSystemModel
                                            .getFileSystem()
                                            .getShell()
                                            .get()
                                            .getOsType())
                                    .isProbableFilePath(s));
            if (isFiles) {
                try {
                    var fs = fileSystemModel.getFileSystem();
                    var files = text.lines().toList();
                    var entries = new ArrayList<BrowserEntry>();
                    for (String file : files) {
                        // Each line becomes a remote wrapper with no parent, so the transfer stage
                        // treats the lines as independent entries.
                        entries.add(new BrowserEntry(BrowserFileSystemHelper.getRemoteWrapper(fs, FilePath.of(file)), null));
                    }
                    ((BrowserFullSessionModel) browserModel)
                            .getLocalTransfersStage()
                            .drop(fileSystemModel, entries);
                } catch (Exception ex) {
                    ErrorEventFactory.fromThrowable(ex).handle();
                }
            } else {
                ClipboardHelper.copyText(text);
            }
        });

        // The local pointer is drawn, alongside the server-driven cursor image set above.
        config.setUseLocalMousePointer(true);

        this.client = new VernacularClient(config);
        // Must follow the client assignment, since the handler is given the client.
        this.keyHandler = new KeyEventHandler(client);
        // The listener is registered for the lifetime of this tab and forwards local string
        // clipboard content to the server only while running.
        GlobalClipboard.addListener(clipboard -> {
            try {
                if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                    var data = (String) clipboard.getData(DataFlavor.stringFlavor);
                    if (runningProperty.get()) {
                        client.copyText(data);
                    }
                }
            } catch (Exception ex) {
                // Clipboard read failures, such as unavailable data, are reported as expected and
                // omitted.
                ErrorEventFactory.fromThrowable(ex).expected().omit().handle();
            }
        });
    }

    /**
     * Does nothing for non-tunnel tabs; otherwise it uploads the given local paths into a shared
     * temporary directory on the remote system and then opens that directory there.
     */
    public void copyLocalFiles(List<Path> files) {
        if (fileSystemModel == null) {
            return;
        }

        ThreadHelper.runFailableAsync(() -> {
            var rootDataDirectory = createTransferDirectory();
            // The copy mode with the false flag, a no-op progress callback and a fresh unset
            // property make a plain copy that nothing cancels.
            BrowserFileTransferOperation op = BrowserFileTransferOperation.ofLocal(
                    rootDataDirectory,
                    files,
                    BrowserFileTransferMode.COPY,
                    false,
                    progress -> {},
                    new SimpleBooleanProperty(false));
            DataStoreEntryRef<ShellStore> target =
                    ((VncTunnelStore) entry.getStore()).getSystem().asNeeded();
            var a = TransferFilesActionProvider.Action.builder()
                    .operation(op)
                    .target(target.asNeeded())
                    .build();
            // Runs synchronously inside the async task so the directory is opened only after the
            // transfer finishes.
            a.executeSync();
            openRemoteDirectory(rootDataDirectory.getPath());
        });
    }

    /**
     * Same flow as copyLocalFiles, but for entries that already exist in some file system rather
     * than local paths.
     */
    public void copyEntries(List<FileEntry> files) {
        if (fileSystemModel == null) {
            return;
        }

        ThreadHelper.runFailableAsync(() -> {
            var rootDataDirectory = createTransferDirectory();
            BrowserFileTransferOperation op = new BrowserFileTransferOperation(
                    rootDataDirectory, files, BrowserFileTransferMode.COPY, false, progress -> {}, new SimpleBooleanProperty(false));
            DataStoreEntryRef<ShellStore> target =
                    ((VncTunnelStore) entry.getStore()).getSystem().asNeeded();
            var a = TransferFilesActionProvider.Action.builder()
                    .operation(op)
                    .target(target.asNeeded())
                    .build();
            a.executeSync();
            openRemoteDirectory(rootDataDirectory.getPath());
        });
    }

    /**
     * Uses the shell's system temporary directory joined with a fixed name, so repeated transfers
     * share one folder; orElseThrow fails with NoSuchElementException if the file system has no
     * shell.
     */
    private FileEntry createTransferDirectory() throws Exception {
        var rootDataDir = fileSystemModel
                .getFileSystem()
                .getShell()
                .orElseThrow()
                .getSystemTemporaryDirectory()
                .join("miraria-transfer");
        // Creating the directory before wrapping it lets the transfer target an existing folder.
        fileSystemModel.getFileSystem().mkdirs(rootDataDir);
        return BrowserFileSystemHelper.getRemoteWrapper(fileSystemModel.getFileSystem(), rootDataDir);
    }

    private void openRemoteDirectory(FilePath target) throws Exception {
        DesktopHelper.browsePathRemote(
                fileSystemModel.getFileSystem().getShell().orElseThrow(), target, FileKind.DIRECTORY);
    }

    @Override
    public Comp<?> comp() {
        return new VncComp(this);
    }

    @Override
    public boolean canImmediatelyClose() {
        // Only the file system tab can block an immediate close; a plain VNC tab never does.
        if (fileSystemModel != null && !fileSystemModel.canImmediatelyClose()) {
            return false;
        }

        return true;
    }

    @Override
    @SneakyThrows
    public void init() {
        // The file system opens first so its shell is ready before the client starts and any
        // clipboard callbacks arrive.
        if (fileSystemModel != null) {
            fileSystemModel.init();
        }

        if (vncStore instanceof VncTunnelStore tunnelStore) {
            // An active tunnel session means connecting through its local port; without one, the
            // tunnel host's name is used, falling back to localhost, with the store's port.
            var s = (NetworkTunnelSession) tunnelStore.getSession();
            if (s != null) {
                client.start(vncStore.getEffectiveHost(), s.getLocalPort());
            } else {
                var host =
                        ((NetworkTunnelStore) tunnelStore.getTunnelHost().getStore()).getTunnelHostName();
                client.start(host != null ? host : "localhost", tunnelStore.getPort());
            }
        } else if (vncStore instanceof VncDirectStore directStore) {
            client.start(vncStore.getEffectiveHost(), directStore.getEffectivePort());
        }
        // Set only after start returns, so errors during the handshake take the rethrowing branch
        // of the error listener; for a store that is neither tunnel nor direct, no client is
        // started yet the flag is still set.
        runningProperty.set(true);
        // Sending a pointer position at the origin right after start; it must follow setting the
        // flag or moveMouse would skip it.
        moveMouse(0, 0);
    }

    @Override
    public void close() {
        // The client is stopped before the flag is cleared.
        client.stop();
        runningProperty.set(false);
        if (fileSystemModel != null) {
            fileSystemModel.close();
        }
    }

    public void handleKeyEvent(KeyEvent event) {
        if (runningProperty.get()) {
            keyHandler.handle(event);
        }
    }

    public void moveMouse(int x, int y) {
        if (runningProperty.get()) {
            client.moveMouse(x, y);
        }
    }

    public void pressMouseButton(int button) {
        if (runningProperty.get()) {
            client.updateMouseButton(button, true);
        }
    }

    public void scroll(double direction) {
        if (runningProperty.get()) {
            // Negative directions scroll down and zero or positive ones scroll up, so -1.0 scrolls
            // down and 0.0 scrolls up.
            if (direction < 0) {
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
