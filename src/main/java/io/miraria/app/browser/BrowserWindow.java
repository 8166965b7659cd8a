/*
 * Mirrors the default session model's tab list as a JavaFX TabPane in one lazily made stage. A
 * list listener copies each change, then applies it on the platform thread. Removed sessions drop
 * the tab whose user data they are, and added file system sessions get a new tab that is selected
 * and shown. Each tab's controls forward navigation to the model's cdAsync and follow its file
 * list and path through listeners. Closing a tab closes its session in the background, which feeds
 * back through the listener. The copied entries are window-wide state read by every tab's context
 * menu.
 */
package io.miraria.app.browser;

import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileOpener;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.file.BrowserFileTransferMode;
import io.miraria.app.browser.file.BrowserFileTransferOperation;
import io.miraria.app.browser.menu.BrowserMenuBranchProvider;
import io.miraria.app.browser.menu.BrowserMenuItemProvider;
import io.miraria.app.browser.menu.BrowserMenuLeafProvider;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.FileEntry;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.FilePath;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

import lombok.Getter;

/**
 * The file browser: a tab for each file system that the session model opens, listing its current directory. Entries
 * open on a double click, directories inside the tab and files in the text editor; the context menu copies entries,
 * pastes them into another tab's directory and holds the items of the registered browser menu providers.
 */
public final class BrowserWindow {

    /**
     * Set only by init, so get returns null and select does nothing until init has run.
     */
    private static BrowserWindow INSTANCE;

    @Getter
    private final Stage stage = new Stage();

    private final TabPane tabs = new TabPane();
    /**
     * Holds the entries recorded by the last Copy in any tab, and each context menu reads it for
     * its Paste item. It is replaced as a whole, and each value it takes is unmodifiable, so a
     * paste action can keep the list it was built with.
     */
    private List<FileEntry> copied = List.of();

    private BrowserWindow() {
        stage.setTitle(AppI18n.get("browser"));
        stage.setScene(new Scene(tabs, 800, 500));
        var model = BrowserFullSessionModel.DEFAULT;
        // The listener runs on whatever thread changed the list, such as the background thread of
        // an async open.
        model.getSessionEntries().addListener((ListChangeListener<BrowserStoreSessionTab<?>>) c -> {
            while (c.next()) {
                // A change's sublists are only valid during this callback, so they are copied
                // before the work is deferred to the platform thread.
                var added = List.copyOf(c.getAddedSubList());
                var removed = List.copyOf(c.getRemoved());
                PlatformThread.runLaterIfNeeded(() -> {
                    // A tab's user data is its session, set in createTab, which is how a removed
                    // session finds its tab.
                    tabs.getTabs().removeIf(tab -> removed.contains(tab.getUserData()));
                    for (var session : added) {
                        // Only file system sessions get a visible tab; any other session kind in
                        // the list is not shown.
                        if (session instanceof BrowserFileSystemTabModel fileSystem) {
                            var tab = createTab(fileSystem);
                            tabs.getTabs().add(tab);
                            tabs.getSelectionModel().select(tab);
                            // Showing the stage on every added tab is how the window first appears
                            // after init.
                            stage.show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Makes the window, which shows itself when a tab opens; called on the platform thread.
     */
    public static void init() {
        // The null check isn't locked, so a single instance relies on calls coming only from the
        // platform thread. A second call keeps the first window.
        if (INSTANCE == null) {
            INSTANCE = new BrowserWindow();
        }
    }

    public static BrowserWindow get() {
        return INSTANCE;
    }

    /**
     * Brings the window to the front, where the program has one.
     */
    public static void select() {
        if (INSTANCE != null) {
            PlatformThread.runLaterIfNeeded(() -> {
                INSTANCE.stage.show();
                INSTANCE.stage.toFront();
            });
        }
    }

    /**
     * Builds the UI for one session and wires it both ways. User actions call the model's async
     * navigation, while listeners on the model's file list and current path update the list view
     * and path field. The listeners are added to the model and not removed here.
     */
    private Tab createTab(BrowserFileSystemTabModel model) {
        var up = new Button("..");
        up.setId("browser-up");
        var path = new TextField();
        path.setId("browser-path");
        HBox.setHgrow(path, Priority.ALWAYS);
        up.setOnAction(e -> {
            // A null parent, which this check allows for, leaves the tab where it is.
            var parent = model.getCurrentPath().getValue().getParent();
            if (parent != null) {
                model.cdAsync(parent);
            }
        });
        // The typed text is parsed and shown through cdAsync. If that fails, the error is reported
        // and the path listener doesn't fire, so the field keeps the typed text.
        path.setOnAction(e -> model.cdAsync(FilePath.parse(path.getText())));

        var list = new ListView<BrowserEntry>();
        list.setId("browser-entries");
        list.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        list.setCellFactory(v -> new ListCell<>() {
            @Override
            protected void updateItem(BrowserEntry item, boolean empty) {
                super.updateItem(item, empty);
                // Directories get a trailing slash: an entry named docs that resolves to a
                // directory shows as "docs/".
                setText(empty || item == null
                        ? null
                        : item.getFileName() + (item.getRawFileEntry().resolved().isDirectory() ? "/" : ""));
            }
        });
        // The list and field are seeded from current values because the listeners below fire only
        // on later changes. For a tab opened by openFileSystemSync both values are set, since that
        // method lists the directory before adding the tab.
        list.getItems().setAll(model.getFileList().getAll().getValue());
        path.setText(model.getCurrentPath().getValue().toString());
        // cdSync sets these values on background threads, so the UI updates are passed to the
        // platform thread.
        model.getFileList().getAll().addListener((o, old, entries) ->
                PlatformThread.runLaterIfNeeded(() -> list.getItems().setAll(entries)));
        model.getCurrentPath().addListener((o, old, current) ->
                PlatformThread.runLaterIfNeeded(() -> path.setText(current.toString())));
        // Double click and Enter both open the selection model's selected item. Nothing selected
        // gives null, which open ignores.
        list.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
                open(model, list.getSelectionModel().getSelectedItem());
            }
        });
        list.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                open(model, list.getSelectionModel().getSelectedItem());
            }
        });
        var menu = new ContextMenu();
        list.setOnContextMenuRequested(e -> {
            // The menu is rebuilt each time it opens, so it reflects the current selection and
            // copied list. The selection is copied because the live list keeps changing.
            menu.getItems().setAll(menuItems(model, List.copyOf(list.getSelectionModel().getSelectedItems())));
            menu.show(list, e.getScreenX(), e.getScreenY());
        });

        var content = new BorderPane(list);
        content.setTop(new HBox(4, up, path));
        var tab = new Tab();
        // getName is read once here, and it makes a fresh property holding the name at that time.
        tab.textProperty().bind(PlatformThread.sync(model.getName()));
        tab.setContent(content);
        // Links the tab to its session so the list listener can find and remove it.
        tab.setUserData(model);
        // Closing through the tab's close button removes the session on a background thread. The
        // removal then reaches the list listener, whose removeIf finds no tab left to drop.
        tab.setOnClosed(e -> ThreadHelper.runAsync(() -> BrowserFullSessionModel.DEFAULT.closeSync(model)));
        return tab;
    }

    /**
     * Enters a directory, or opens a file in the text editor.
     */
    public static void open(BrowserFileSystemTabModel model, BrowserEntry entry) {
        // A null entry, as when nothing is selected, does nothing.
        if (entry == null) {
            return;
        }

        var file = entry.getRawFileEntry();
        // Directories are navigated in the tab without blocking the caller, while files are read
        // and opened on a background thread.
        if (file.resolved().isDirectory()) {
            model.cdAsync(file.getPath());
            return;
        }
        ThreadHelper.runFailableAsync(() -> BrowserFileOpener.openInTextEditor(model, file));
    }

    /**
     * Copy and Paste come first, then, after a separator, the items of the registered providers
     * that are shown for the selection.
     */
    private List<MenuItem> menuItems(BrowserFileSystemTabModel model, List<BrowserEntry> selected) {
        var items = new ArrayList<MenuItem>();
        var copy = new MenuItem(AppI18n.get("copy"));
        copy.setId("browser-copy");
        copy.setDisable(selected.isEmpty());
        // Copy stores the raw file entries rather than BrowserEntry wrappers, so a paste into
        // another tab still knows each file's own file system.
        copy.setOnAction(e -> copied = selected.stream().map(BrowserEntry::getRawFileEntry).toList());
        var paste = new MenuItem(AppI18n.get("paste"));
        paste.setId("browser-paste");
        paste.setDisable(copied.isEmpty());
        // The copied list is captured when the menu is built, so Paste uses what was copied before
        // the menu opened.
        var files = copied;
        // The transfer runs off the platform thread, into this tab's current directory.
        paste.setOnAction(e -> ThreadHelper.runAsync(() -> paste(model, files)));
        items.add(copy);
        items.add(paste);

        var provided = providedItems(model, selected, BrowserMenuItemProvider.getAll());
        // The separator appears only when some provider contributes an item.
        if (!provided.isEmpty()) {
            items.add(new SeparatorMenuItem());
            items.addAll(provided);
        }
        return items;
    }

    /**
     * Copies the files into the tab's current directory and lists it anew.
     */
    public static void paste(BrowserFileSystemTabModel model, List<FileEntry> files) {
        try {
            // The target is this tab's file system at its current directory.
            var target = FileEntry.ofDirectory(model.getFileSystem(), model.getCurrentPath().getValue());
            // Conflict checking is on, so a name already in the target stops the paste with an
            // expected error at that file; files copied before it remain. No progress or cancel is
            // passed.
            new BrowserFileTransferOperation(target, files, BrowserFileTransferMode.COPY, true, null, null).execute();
            // Listing the directory again updates the file list property, which the window's
            // listener shows, so the copies appear.
            model.cdSync(target.getPath());
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).handle();
        }
    }

    /**
     * Turns providers into menu items recursively. Branches become submenus of their own
     * providers' items and leaves become actions, while hidden providers and those of neither kind
     * are skipped.
     */
    private static List<MenuItem> providedItems(
            BrowserFileSystemTabModel model,
            List<BrowserEntry> selected,
            List<? extends BrowserMenuItemProvider> providers) {
        var items = new ArrayList<MenuItem>();
        for (var provider : providers) {
            // isShown hides a provider that doesn't accept an empty selection when nothing is
            // selected, and any provider not applicable to the selection.
            if (!provider.isShown(model, selected)) {
                continue;
            }

            MenuItem item;
            if (provider instanceof BrowserMenuBranchProvider branch) {
                var submenu = new Menu();
                submenu.getItems().setAll(providedItems(model, selected, branch.getBranchingActions(model, selected)));
                // A branch whose children are all hidden is dropped rather than shown as an empty
                // submenu.
                if (submenu.getItems().isEmpty()) {
                    continue;
                }
                item = submenu;
            } else if (provider instanceof BrowserMenuLeafProvider leaf) {
                item = new MenuItem();
                // The leaf runs on a background thread with the selection as the menu saw it when
                // it opened.
                item.setOnAction(e -> ThreadHelper.runFailableAsync(() -> leaf.execute(model, selected)));
                // getShortcut defaults to null, which sets no accelerator.
                item.setAccelerator(leaf.getShortcut());
            } else {
                continue;
            }
            // Label, icon and disabled state are set the same way for branches and leaves.
            item.textProperty().bind(PlatformThread.sync(provider.getName(model, selected)));
            var icon = provider.getIcon(model, selected);
            // Only a null icon leaves the item without a graphic.
            if (icon != null) {
                item.setGraphic(icon.createGraphicNode());
            }
            // Shown but inactive providers stay visible as disabled items.
            item.setDisable(!provider.isActive(model, selected));
            items.add(item);
        }
        return items;
    }
}
