/*
 * Runs an embedded VNC session inside a browser tab. The constructor configures a Vernacular
 * client whose listeners push screen and cursor images into observable properties, supply
 * credentials and route clipboard text. init() opens the connection and close() stops it. Key,
 * mouse and scroll methods forward to the client only while connectedProperty is true: init sets
 * it once the client has started, and close or a runtime error clears it. For a tunnel store with
 * a usable system, a file system model over that system's shell also lets file paths and files be
 * copied between the machines.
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
import io.miraria.app.ext.FileKind;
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
import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;

import lombok.Getter;
import lombok.Lombok;

/**
 * Lombok generates a getter for every field, so the observable properties, the client and the file
 * system model are all readable from outside.
 */
@Getter
public class VncSessionTab extends BrowserStoreSessionTab<VncBaseStore> {

    /**
     * The one config object on which every listener is registered; the client is built from it
     * only after all setters have run, at the end of the constructor.
     */
    private final VernacularConfig config = new VernacularConfig();
    private final VncBaseStore store;
    private final Property<Cursor> cursorProperty = new SimpleObjectProperty<>(Cursor.DEFAULT);
    /**
     * Holds a default image until the first screen update replaces it.
     */
    private final Property<Image> imageProperty = new SimpleObjectProperty<>(AppImages.DEFAULT_IMAGE);
    /**
     * The guard for all input forwarding and the switch that changes how the error listener treats
     * failures.
     */
    private final BooleanProperty connectedProperty = new SimpleBooleanProperty();
    /**
     * Null unless the store is a tunnel store with a usable system and creating the file system
     * succeeded; every file and clipboard-path feature checks this first.
     */
    private final BrowserFileSystemTabModel fileSystemModel;

    private VncKeyHandler keyHandler;
    private VernacularClient client;
    /**
     * The last pointer image received, kept so an identical pointer resent by the server does not
     * rebuild the cursor.
     */
    private ImageBuffer imageBuffer;

    public VncSessionTab(BrowserAbstractSessionModel<?> model, DataStoreEntryRef<? extends VncBaseStore> entry) {
        super(model, entry);
        this.store = entry.getStore();

        if (store instanceof VncTunnelStore t
                && t.getSystem().get().getValidity().isUsable()) {
            // Wraps an anonymous shell store in a temporary entry so a file system can be created
            // for it.
            var s = DataStoreEntry.createTempWrapper(new ShellStore() {
                @Override
                public ShellControlFunction shellFunction() {
                    return new ShellControlFunction() {
                        @Override
                        public ShellControl control() throws Exception {
                            // Identity comparison: the tunnel session's shell is reused only when
                            // the system and the tunnel host are the same store object and both a
                            // session and its shell exist; otherwise a new control is opened from
                            // the system's own store.
                            if (t.getSystem().getStore() == t.getTunnelHost().getStore()) {
                                var tunnel = (NetworkTunnelSession) t.getSession();
                                if (tunnel != null) {
                                    var c = tunnel.getShellControl();
                                    if (c != null) {
                                        return c;
                                    }
                                }
                            }

                            var store = (ShellStore) t.getSystem().getStore();
                            return store.shellFunction().control();
                        }
                    };
                }
            });
            BrowserFileSystemTabModel local;
            try {
                // If the file system cannot be created, the error is reported as expected and
                // omitted, and the tab keeps working as plain VNC without file transfer.
                var fs = ((ShellStore) s.getStore()).createFileSystem();
                local = new BrowserFileSystemTabModel(
                        model, s.ref(), BrowserFileSystemTabModel.SelectionMode.ALL, ref -> fs);
            } catch (Exception ex) {
                ErrorEventFactory.fromThrowable(ex).expected().omit().handle();
                local = null;
            }
            // A temporary local is used because a final field can be assigned only once, including
            // on the failure path.
            fileSystemModel = local;
        } else {
            fileSystemModel = null;
        }

        config.setErrorListener(t -> {
            // The cause, if present, is what gets reported, while t itself is still used for the
            // exception-type checks.
            var toHandle = t.getCause() != null ? t.getCause() : t;
            // Exception handling while running is different
            if (connectedProperty.get()) {
                // Ignore unknown message types
                if (t instanceof UnknownMessageTypeException) {
                    // Once connected, an unknown message type is only logged as omitted and the
                    // session continues.
                    ErrorEventFactory.fromThrowable(toHandle)
                            .expected()
                            .omit()
                            .handle();
                    return;
                }

                // Any other failure during a running session clears the flag first, so input stops
                // being forwarded, and then closes this tab asynchronously.
                connectedProperty.setValue(false);
                browserModel.closeAsync(VncSessionTab.this);

                var event = ErrorEventFactory.fromThrowable(toHandle);
                // A protocol-version exception gets a documentation link attached to the reported
                // event.
                if (t instanceof RealVncProtocolVersionException) {
                    event.documentationLink(DocumentationLink.REAL_VNC);
                }
                event.expected().handle();
                return;
            }

            // Before the connection is up, an authentication failure clears every secret stored
            // under this entry's UUID before the error is rethrown.
            if (t instanceof AuthenticationFailedException || t instanceof AuthenticationRequiredException) {
                SecretManager.clearAll(getEntry().get().getUuid());
            }

            RuntimeException equivalent;
            // Connection-time errors are rethrown as expected runtime exceptions: unsupported
            // security types get their own message with the server detail appended; a runtime
            // cause is reused as is; and checked causes are wrapped.
            if (t instanceof NoSupportedSecurityTypesException e) {
                throw ErrorEventFactory.expected(
                        new RuntimeException(
                                """
                                   VNC server requires unsupported authentication.

                                   """
                                        + e.getMessage()));
            } else if (toHandle instanceof RuntimeException r) {
                equivalent = r;
            } else {
                equivalent = new RuntimeException(toHandle);
            }

            throw ErrorEventFactory.expected(equivalent);
        });
        // The store's own user is tried first. If it returns null or throws (the exception is
        // reported), the user is prompted under secret index 0, and an empty string is returned if
        // the prompt yields nothing.
        config.setUsernameSupplier(() -> {
            try {
                var retrieved = store.retrieveUser();
                if (retrieved != null) {
                    return retrieved;
                }
            } catch (Exception e) {
                ErrorEventFactory.fromThrowable(e).handle();
            }

            var user = SecretManager.retrieve(
                    new SecretPromptStrategy(), "VNC login username", entry.get().getUuid(), 0, true);
            if (user != null) {
                return user.getSecretValue();
            }

            return "";
        });
        config.setPasswordSupplier(() -> {
            // With no password configured, an empty password is sent without prompting.
            if (store.getPassword() == null) {
                return "";
            }

            // The password is kept under secret index 1 of the same entry UUID, separate from the
            // username at index 0.
            var pass = SecretManager.retrieve(
                    store.getPassword(), "VNC login password", entry.get().getUuid(), 1, true);
            if (pass != null) {
                return pass.getSecretValue();
            }

            return "";
        });
        config.setScreenUpdateListener(imageBuffer -> {
            var img = VncImageConverter.toImage(imageBuffer);
            imageProperty.setValue(img);
        });
        config.setMousePointerUpdateListener((hotspotX, hotSpotY, imageBuffer) -> {
            // The cursor is rebuilt only on the first pointer or when the content hash of the
            // pixel array changes. For example, a server resending the same arrow bitmap keeps the
            // existing cursor.
            if (VncSessionTab.this.imageBuffer == null
                    || Arrays.hashCode(VncSessionTab.this.imageBuffer.getBuffer())
                            != Arrays.hashCode(imageBuffer.getBuffer())) {
                // The pointer buffer is extended to 32 by 32 before it becomes an ImageCursor with
                // the server's hotspot.
                var scaled = imageBuffer.extend(32, 32);
                var img = VncImageConverter.toImage(scaled);
                var cursor = new ImageCursor(img, hotspotX, hotSpotY);
                cursorProperty.setValue(cursor);
                VncSessionTab.this.imageBuffer = imageBuffer;
            }
        });
        // Enables these four optional encodings so the client can accept them from the server.
        config.setEnableCopyrectEncoding(true);
        config.setEnableHextileEncoding(true);
        config.setEnableRreEncoding(true);
        config.setEnableZLibEncoding(true);
        config.setBellListener(unused -> Toolkit.getDefaultToolkit().beep());
        // Remote clipboard text is copied locally as is when there is no file system model.
        // Otherwise, if every line is a probable file path for the remote OS, the text becomes a
        // file transfer to the local side.
        config.setRemoteClipboardListener(s -> {
            if (fileSystemModel == null) {
                // Copy it locally without restrictions
                ClipboardHelper.copyText(s);
                return;
            }

            // For example, "/home/u/a.txt" and "/home/u/b.txt" on two lines become two transfer
            // entries, while "hello world" is copied as text. An empty string has no lines, so
            // allMatch yields true and an empty list is dropped.
            var transferable = fileSystemModel.getFileSystem().getShell().isPresent()
                    && s.lines()
                            .allMatch(line -> OsFileSystem.of(fileSystemModel
                                            .getFileSystem()
                                            .getShell()
                                            .get()
                                            .getOsType())
                                    .isProbableFilePath(line));
            if (transferable) {
                try {
                    List<BrowserEntry> transfers = new ArrayList<>();
                    for (String s1 : s.lines().toList()) {
                        transfers.add(new BrowserEntry(BrowserFileSystemHelper.getRemoteWrapper(
                                fileSystemModel.getFileSystem(), FilePath.of(s1)), null)
                        );
                    }
                    ((BrowserFullSessionModel) browserModel)
                            .getLocalTransfersStage()
                            .drop(fileSystemModel, transfers);
                } catch (Exception e) {
                    ErrorEventFactory.fromThrowable(e).handle();
                }
            } else {
                ClipboardHelper.copyText(s);
            }
        });
        config.setUseLocalMousePointer(true);
        client = new VernacularClient(config);
        keyHandler = new VncKeyHandler(client);

        // Registered once per tab: only string content from the local clipboard is sent, and only
        // while connected; failures are reported as expected and omitted.
        GlobalClipboard.addListener(c -> {
            try {
                if (c.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                    var string = (String) c.getData(DataFlavor.stringFlavor);
                    if (connectedProperty.get()) {
                        client.copyText(string);
                    }
                }
            } catch (Exception ex) {
                ErrorEventFactory.fromThrowable(ex).expected().omit().handle();
            }
        });
    }

    /**
     * Does nothing without a file system model. Otherwise, asynchronously, it ensures the remote
     * transfer directory, copies the local paths into it, runs the transfer against the system
     * entry and then opens that directory on the remote desktop.
     */
    public void transferLocalFiles(List<Path> paths) {
        if (fileSystemModel == null) {
            return;
        }

        ThreadHelper.runFailableAsync(() -> {
            var target = createTransferEntry();
            var operation = BrowserFileTransferOperation.ofLocal(
                    target,
                    paths,
                    BrowserFileTransferMode.COPY,
                    false,
                    cf -> {},
                    new SimpleBooleanProperty(false));
            // The cast holds because a file system model exists only for tunnel stores.
            var targetEntry = ((VncTunnelStore) entry.getStore()).getSystem();
            TransferFilesActionProvider.Action.builder()
                    .operation(operation)
                    .target(targetEntry.asNeeded())
                    .build()
                    .executeSync();
            openRemoteDirectory(target.getPath());
        });
    }

    /**
     * Works the same way as the local variant, but the sources are entries from another browser
     * file system rather than local paths.
     */
    public void transferRemoteFiles(List<FileEntry> paths) {
        if (fileSystemModel == null) {
            return;
        }

        ThreadHelper.runFailableAsync(() -> {
            var target = createTransferEntry();
            var operation = new BrowserFileTransferOperation(
                    target,
                    paths,
                    BrowserFileTransferMode.COPY,
                    false,
                    cf -> {},
                    new SimpleBooleanProperty(false));
            var targetEntry = ((VncTunnelStore) entry.getStore()).getSystem();
            TransferFilesActionProvider.Action.builder()
                    .operation(operation)
                    .target(targetEntry.asNeeded())
                    .build()
                    .executeSync();
            openRemoteDirectory(target.getPath());
        });
    }

    /**
     * Returns <system temp>/miraria-transfer on the remote shell and creates it if missing. Repeated
     * transfers share this one directory. Throws if the file system has no shell.
     */
    private FileEntry createTransferEntry() throws Exception {
        var tmp = fileSystemModel.getFileSystem().getShell().orElseThrow().getSystemTemporaryDirectory();

        var outDir = tmp.join("miraria-transfer");

        // Runs on every transfer, so an existing directory is reused.
        fileSystemModel.getFileSystem().mkdirs(outDir);
        var target = BrowserFileSystemHelper.getRemoteWrapper(fileSystemModel.getFileSystem(), outDir);
        return target;
    }

    private void openRemoteDirectory(FilePath directory) throws Exception {
        var sc = fileSystemModel.getFileSystem().getShell().orElseThrow();
        DesktopHelper.browsePathRemote(sc, directory, FileKind.DIRECTORY);
    }

    @Override
    public Comp<?> comp() {
        return new VncComp(this);
    }

    @Override
    public boolean canImmediatelyClose() {
        // Closing is held back only when the file system model reports it cannot close
        // immediately.
        if (fileSystemModel != null && !fileSystemModel.canImmediatelyClose()) {
            return false;
        }

        return true;
    }

    @Override
    public void init() {
        try {
            if (fileSystemModel != null) {
                fileSystemModel.init();
            }

            if (store instanceof VncTunnelStore direct) {
                // When a tunnel session exists, the client connects to the effective host at the
                // tunnel's local port; otherwise it connects to the tunnel host name, or
                // "localhost" if that is null, at the store's port.
                var tunnel = (NetworkTunnelSession) direct.getSession();
                if (tunnel != null) {
                    client.start(store.getEffectiveHost(), tunnel.getLocalPort());
                } else {
                    var tunnelHost = direct.getTunnelHost();
                    var hostName = ((NetworkTunnelStore) tunnelHost.getStore()).getTunnelHostName();
                    if (hostName == null) {
                        hostName = "localhost";
                    }
                    client.start(hostName, direct.getPort());
                }
            } else if (store instanceof VncDirectStore direct) {
                client.start(store.getEffectiveHost(), direct.getEffectivePort());
            }
            connectedProperty.set(true);
            moveMouse(0, 0);
        } catch (Throwable t) {
            // sneakyThrow rethrows checked exceptions without declaring them, so start failures
            // reach the caller unchanged.
            throw Lombok.sneakyThrow(t);
        }
    }

    @Override
    public void close() {
        // The client is stopped before the flag is cleared, and the file system model is closed
        // last.
        client.stop();
        connectedProperty.set(false);
        if (fileSystemModel != null) {
            fileSystemModel.close();
        }
    }

    public void forwardKeyEvent(KeyEvent event) {
        if (!connectedProperty.get()) {
            return;
        }

        keyHandler.handleKeyEvent(event);
    }

    /**
     * All input methods below silently drop events while disconnected.
     */
    public void moveMouse(int x, int y) {
        if (!connectedProperty.get()) {
            return;
        }

        client.moveMouse(x, y);
    }

    public void pressMouseButton(int x) {
        if (!connectedProperty.get()) {
            return;
        }

        client.updateMouseButton(x, true);
    }

    public void scroll(double x) {
        if (!connectedProperty.get()) {
            return;
        }

        // Only the sign matters: -1.0 scrolls down, while 0 or any positive value scrolls up.
        if (x < 0) {
            client.scrollDown();
        } else {
            client.scrollUp();
        }
    }

    public void releaseMouseButton(int x) {
        if (!connectedProperty.get()) {
            return;
        }

        client.updateMouseButton(x, false);
    }
}
