package io.miraria.app.util;

import io.miraria.app.core.AppI18n;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.storage.DataStoreEntry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

import lombok.Getter;
import lombok.Value;

/**
 * The window of the built-in remote desktop clients: a tab for each running session. Closing a tab closes its
 * session, and a session that ends closes its tab.
 */
public final class RemoteDesktopWindow {

    private static final RemoteDesktopWindow INSTANCE = new RemoteDesktopWindow();

    @Getter
    private final List<Process> processes = new CopyOnWriteArrayList<>();

    private Stage stage;
    private TabPane tabs;

    public static RemoteDesktopWindow get() {
        return INSTANCE;
    }

    /**
     * Connects a session made by the factory, which is handed the action that ends it, and shows it in a new tab.
     * A session that fails to connect is closed and its error thrown.
     */
    public void open(
            String title, DataStoreEntry entry, Function<Runnable, RemoteDesktopDockContentEntry> factory)
            throws Exception {
        var tab = new Tab(title);
        var holder = new Process[1];
        var content = factory.apply(() -> remove(holder[0]));
        var process = new Process(entry, content, tab);
        holder[0] = process;
        processes.add(process);
        try {
            content.init();
        } catch (Exception e) {
            processes.remove(process);
            content.close();
            throw e;
        }

        // The viewer is a window: a daemon without one opens the hub as the open command does
        if (!AppOperationMode.get().isWindowed()) {
            AppOperationMode.switchTo(AppOperationMode.GUI);
        }
        PlatformThread.runLaterIfNeededBlocking(() -> {
            if (stage == null) {
                tabs = new TabPane();
                stage = new Stage();
                stage.setTitle(AppI18n.get("remoteDesktops"));
                stage.setScene(new Scene(tabs, 1024, 768));
                stage.setOnHidden(e -> processes.forEach(this::remove));
            }
            tab.setContent(content.comp().build());
            tab.setOnClosed(e -> remove(process));
            tabs.getTabs().add(tab);
            tabs.getSelectionModel().select(tab);
            stage.show();
            stage.toFront();
        });
    }

    private void remove(Process process) {
        if (process == null || !processes.remove(process)) {
            return;
        }

        process.getContent().close();
        PlatformThread.runLaterIfNeeded(() -> {
            if (process.getTab().getTabPane() != null) {
                process.getTab().getTabPane().getTabs().remove(process.getTab());
            }
        });
    }

    @Value
    public static class Process {

        DataStoreEntry entry;
        RemoteDesktopDockContentEntry content;
        Tab tab;
    }
}
