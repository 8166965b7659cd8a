package io.miraria.app.core;

import io.miraria.app.browser.BrowserWindow;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.util.GlobalTimer;

import java.time.Duration;

import java.util.function.BooleanSupplier;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.Getter;
import lombok.Value;

/**
 * The state of the main window layout, including the queue of hidden dialogs that can be brought back.
 */
@Getter
public final class AppLayoutModel {

    private static final AppLayoutModel INSTANCE = new AppLayoutModel();

    private final ObservableList<QueueEntry> queueEntries = FXCollections.synchronizedObservableList(FXCollections.observableArrayList());

    private AppLayoutModel() {}

    public static AppLayoutModel get() {
        return INSTANCE;
    }

    /**
     * Brings the file browser to the front, where the program shows windows.
     */
    public void selectBrowser() {
        BrowserWindow.select();
    }

    /**
     * Queues an entry for the user, removed again after the given time unless it is to stay.
     */
    public void showQueueEntry(QueueEntry entry, Duration duration, boolean removeAfter) {
        queueEntries.add(entry);
        if (removeAfter) {
            GlobalTimer.delay(() -> queueEntries.remove(entry), duration);
        }
    }

    @Value
    public static class QueueEntry {

        ObservableValue<String> name;
        LabelGraphic icon;
        /**
         * Brings the entry back; returns whether the entry is done and can be removed from the queue.
         */
        BooleanSupplier action;

        public static QueueEntry ofNotification(String key, String icon) {
            return new QueueEntry(AppI18n.observable(key), new LabelGraphic.IconGraphic(icon), () -> true);
        }

        public void show() {
            if (action.getAsBoolean()) {
                AppLayoutModel.get().getQueueEntries().remove(this);
            }
        }
    }
}
