/*
 * Builds and manages the single main window: a toolbar above a scrolling list of the stored
 * connection entries. The toolbar holds menus to add connections by category or through cloud
 * setup, a quick connect field, buttons for webtop, network scan, license, preferences and vault,
 * and the queued entries. init starts the JavaFX toolkit, creates the window once on the UI thread
 * and shows it; later calls only show it again. The list is rebuilt from storage whenever the view
 * state's entries change, and the queue buttons are rebuilt whenever the layout model's queue
 * changes. Slow actions run on background threads and report failures to the error handler.
 */
package io.miraria.app.core.window;

import io.miraria.app.action.QuickConnectProvider;
import io.miraria.app.browser.BrowserWindow;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppLayoutModel;
import io.miraria.app.core.AppNames;
import io.miraria.app.ext.CloudSetupProvider;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProviders;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.hub.comp.StoreCreationDialog;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.creation.StoreQuickConnect;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.ThreadHelper;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import lombok.Getter;

/**
 * The main window: the hub with the stored connections and their actions, and the menu that adds connections.
 */
public final class AppMainWindow {

    /**
     * Created by init on the UI thread and kept afterwards; hide only hides the stage, so get
     * still returns the window after the GUI mode is left.
     */
    private static AppMainWindow INSTANCE;

    @Getter
    private final Stage stage;

    /**
     * The list content, which fill rebuilds with one component per shown entry, nested sections
     * flattened in tree order.
     */
    private final VBox list = new VBox();

    private AppMainWindow(Stage stage) {
        this.stage = stage;
        stage.setTitle(AppNames.ofCurrent().getName());

        var add = new MenuButton(AppI18n.get("addConnection"));
        add.setId("add-connection");
        for (var category : DataStoreCreationCategory.values()) {
            // Enum names become menu titles with only the first letter capitalized, so a constant
            // HOST gives Host.
            var menu = new Menu(category.name().charAt(0) + category.name().substring(1).toLowerCase(Locale.ROOT));
            for (var provider : DataStoreProviders.getAll()) {
                // Providers of other categories and providers that should not be shown are left
                // out; a category that ends up with no items gets no submenu.
                if (provider.getCreationCategory() != category || !provider.shouldShow()) {
                    continue;
                }

                var item = new MenuItem(provider.displayName());
                item.setId(provider.getId());
                item.setOnAction(e -> StoreCreationDialog.showCreation(
                        null, provider.defaultStore(DataStorage.get().getDefaultCategory()), category, null, true));
                menu.getItems().add(item);
            }
            if (!menu.getItems().isEmpty()) {
                add.getItems().add(menu);
            }
        }

        var clouds = new Menu(AppI18n.get("cloudSetup"));
        for (var cloud : CloudSetupProvider.getAll()) {
            var item = new MenuItem(AppI18n.get(cloud.getNameKey()), cloud.getGraphic().createGraphicNode());
            item.setId(cloud.getId());
            // Cloud setup runs off the UI thread. On success the store list is refreshed, and any
            // Throwable goes to the error handler.
            item.setOnAction(e -> ThreadHelper.runAsync(() -> {
                try {
                    cloud.setup();
                    StoreViewState.get().triggerStoreListUpdate();
                } catch (Throwable t) {
                    ErrorEventFactory.fromThrowable(t).handle();
                }
            }));
            clouds.getItems().add(item);
        }
        add.getItems().add(clouds);

        var quickConnect = new TextField();
        quickConnect.setId("quick-connect");
        quickConnect.setPrefColumnCount(20);
        // The prompt lists every quick connect provider's placeholder, joined with commas.
        quickConnect.setPromptText(QuickConnectProvider.getAll().stream()
                .map(QuickConnectProvider::getPlaceholder)
                .collect(Collectors.joining(", ")));
        quickConnect.setOnAction(e -> {
            // The text is read and the field cleared on the UI thread before the connection is
            // launched in the background.
            var text = quickConnect.getText();
            quickConnect.clear();
            ThreadHelper.runAsync(() -> {
                try {
                    StoreQuickConnect.launchQuickConnect(text);
                } catch (Exception ex) {
                    ErrorEventFactory.fromThrowable(ex).handle();
                }
            });
        });

        var scroll = new ScrollPane(list);
        scroll.setFitToWidth(true);
        var root = new BorderPane(scroll);
        var queue = new HBox(8);
        queue.setId("queue-entries");
        // The listener rebuilds all queue buttons through PlatformThread.runLaterIfNeeded.
        AppLayoutModel.get().getQueueEntries().addListener((ListChangeListener<AppLayoutModel.QueueEntry>) c ->
                PlatformThread.runLaterIfNeeded(() -> queue.getChildren().setAll(queueButtons())));
        // Filled once here, since the listener only reacts to later changes.
        queue.getChildren().setAll(queueButtons());
        var webtop = new Button(AppI18n.get("webtop"));
        webtop.setId("webtop");
        webtop.setOnAction(e -> ProcessControlProvider.get().showWebtopDeploymentDialog());
        var networkScan = new Button(AppI18n.get("networkScan"));
        networkScan.setId("network-scan");
        networkScan.setOnAction(e -> ProcessControlProvider.get().createNetworkScanModal().show());
        var license = new Button();
        license.setId("license");
        license.textProperty().bind(PlatformThread.sync(LicenseProvider.get().licenseTitle()));
        license.setOnAction(e -> {
            var overlay = ModalOverlay.of("license", LicenseProvider.get().overviewPage().prefWidth(700));
            overlay.addButton(ModalButton.ok());
            overlay.show();
        });
        var prefs = new Button(AppI18n.get("preferences"));
        prefs.setId("preferences");
        prefs.setOnAction(e -> AppPrefsWindow.show());
        var vault = new Button(AppI18n.get("vault"));
        vault.setId("vault");
        vault.setOnAction(e -> {
            var overlay = ModalOverlay.of("vault", AppVaultPage.create().prefHeight(560));
            overlay.addButton(ModalButton.ok());
            overlay.show();
        });
        root.setTop(new HBox(8, add, quickConnect, webtop, networkScan, license, prefs, vault, queue));
        stage.setScene(new Scene(root, 1100, 600));
        // Any change to the view state's entries triggers resetContent, which rebuilds the whole
        // list.
        StoreViewState.get().getAllEntries().addListener((ListChangeListener<DataStoreEntry>) c -> resetContent());
        // The first fill runs here, on the UI thread where init constructs the window.
        fill();
    }

    /**
     * The entries queued for the user, for example notifications and dialogs put aside: each brings its entry back.
     */
    private static List<Button> queueButtons() {
        List<AppLayoutModel.QueueEntry> entries;
        // The snapshot is taken while holding the queue list's monitor, so the buttons are built
        // from a copy rather than the live list.
        synchronized (AppLayoutModel.get().getQueueEntries()) {
            entries = List.copyOf(AppLayoutModel.get().getQueueEntries());
        }
        return entries.stream()
                .map(entry -> {
                    var button = new Button();
                    button.textProperty().bind(PlatformThread.sync(entry.getName()));
                    button.setGraphic(entry.getIcon().createGraphicNode());
                    button.setOnAction(e -> entry.show());
                    return button;
                })
                .toList();
    }

    public static AppMainWindow get() {
        return INSTANCE;
    }

    /**
     * Starts the JavaFX platform if it is not running and shows the window.
     */
    public static void init() {
        PlatformThread.startToolkit();
        // An interrupt during toolkit start makes init return before any window is created or
        // shown.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        StoreViewState.init();
        // init waits for this block. The window and the browser window are created together on the
        // first call only, and each call shows the stage.
        PlatformThread.runLaterIfNeededBlocking(() -> {
            if (INSTANCE == null) {
                INSTANCE = new AppMainWindow(new Stage());
                BrowserWindow.init();
            }
            INSTANCE.stage.show();
        });
    }

    public static boolean isShowing() {
        return INSTANCE != null && INSTANCE.stage.isShowing();
    }

    /**
     * Builds the hub anew from the stored connections.
     */
    public static void resetContent() {
        // Before init there is no window and so nothing to rebuild.
        if (INSTANCE != null) {
            PlatformThread.runLaterIfNeeded(INSTANCE::fill);
        }
    }

    public void hide() {
        PlatformThread.runLaterIfNeeded(stage::hide);
    }

    private void fill() {
        list.getChildren().clear();
        // Only entries without a default display parent start a section; their descendants are
        // reached through the section tree in add.
        for (var entry : DataStorage.get().getStoreEntries()) {
            if (DataStorage.get().getDefaultDisplayParent(entry).isEmpty()) {
                add(StoreSection.of(entry, 0));
            }
        }
    }

    private void add(StoreSection section) {
        var provider = section.getEntry().getProvider();
        // An entry that its provider hides is dropped together with all its children, since the
        // recursion stops there.
        if (provider != null && !provider.shouldShow(section.getWrapper())) {
            return;
        }
        list.getChildren().add(
                (provider != null ? provider.customEntryComp(section, false) : new StoreEntryComp(section)).build());
        section.getChildren().forEach(this::add);
    }
}
