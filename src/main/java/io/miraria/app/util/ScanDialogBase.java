/*
 * Runs a scan dialog over a list of shell connections. Each change to that list starts onUpdate on
 * a background virtual thread, which opens each connection's session, lets the action add
 * opportunities to the shared available and selected lists, and records the connection and session
 * that produced each new opportunity. createComp shows the available list as check boxes kept in
 * step with selected and rebuilt whenever the list or busy changes. finish waits for a running
 * pass, runs each chosen provider against its recorded target, refreshes the children of every
 * entry and then calls the finish callback.
 */
package io.miraria.app.util;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;

import lombok.Getter;
import lombok.SneakyThrows;

/**
 * The shared part of dialogs that scan connections: it runs the scan action on each entry, lists the found
 * opportunities with a check box each, and runs the chosen ones when finished.
 */
public class ScanDialogBase {

    /**
     * Only read by createComp, where it gives the scroll pane a preferred height of 400.
     */
    private final boolean expand;
    private final Runnable onFinish;
    private final ScanDialogAction action;
    private final ObservableList<DataStoreEntryRef<ShellStore>> entries;
    /**
     * When false, disabled opportunities are left out of the check box list.
     */
    private final boolean showUnavailable;

    /**
     * True while a scan pass runs; the list shows a scanning placeholder instead of the
     * empty-result text.
     */
    @Getter
    private final BooleanProperty busy = new SimpleBooleanProperty();

    /**
     * Held for a whole scan pass, so passes run one after another and finish can wait for the
     * current one.
     */
    private final ReentrantLock updating = new ReentrantLock();
    /**
     * Synchronized lists because the scan thread adds to them while the FX thread reads and
     * changes them.
     */
    private final ObservableList<ScanProvider.ScanOpportunity> available =
            FXCollections.synchronizedObservableList(FXCollections.observableArrayList());
    @Getter
    private final ObservableList<ScanProvider.ScanOpportunity> selected =
            FXCollections.synchronizedObservableList(FXCollections.observableArrayList());
    /**
     * Maps each opportunity to the connection and session whose scan produced it; guarded by this
     * object's monitor and read by finish.
     */
    private final Map<ScanProvider.ScanOpportunity, ScanTarget> targets = new LinkedHashMap<>();

    private record ScanTarget(DataStoreEntryRef<ShellStore> entry, ShellControl shellControl) {}

    public ScanDialogBase(
            boolean expand,
            Runnable onFinish,
            ScanDialogAction action,
            ObservableList<DataStoreEntryRef<ShellStore>> entries,
            boolean showUnavailable) {
        this.expand = expand;
        this.onFinish = onFinish;
        this.action = action;
        this.entries = entries;
        this.showUnavailable = showUnavailable;
        // Every change starts a full pass over all entries, not only the added ones, on a new
        // virtual thread.
        entries.addListener((ListChangeListener<DataStoreEntryRef<ShellStore>>) c -> ThreadHelper.runAsync(this::onUpdate));
    }

    /**
     * Empties found, chosen and target state; a later onUpdate scans afresh.
     */
    public synchronized void reset() {
        available.clear();
        selected.clear();
        targets.clear();
    }

    public void onUpdate() {
        List<DataStoreEntryRef<ShellStore>> copy;
        synchronized (this) {
            // The snapshot keeps the loop independent of later list changes, which start their own
            // pass through the listener.
            copy = new ArrayList<>(entries);
        }

        // With no entries no pass runs and busy is left unchanged.
        if (copy.isEmpty()) {
            return;
        }

        PlatformThread.runLaterIfNeeded(() -> busy.set(true));
        // A second pass started meanwhile waits here until this one has finished.
        updating.lock();
        try {
            for (var ref : copy) {
                try {
                    // The session is kept in the target so finish can run providers over the same
                    // shell.
                    var sc = ref.getStore().getOrStartSession();
                    // Anything in available after the scan but not before is credited to this
                    // connection: before [A], after [A, B] maps B to this entry. An opportunity
                    // equal to an earlier one is not re-added to the targets, so it stays with the
                    // first connection.
                    var before = new ArrayList<>(available);
                    action.scan(available, selected, ref.get(), sc);
                    synchronized (this) {
                        for (var o : available) {
                            if (!before.contains(o)) {
                                targets.put(o, new ScanTarget(ref, sc));
                            }
                        }
                    }
                } catch (Exception ex) {
                    // A failing connection is reported and the loop continues with the next one.
                    ErrorEventFactory.fromThrowable(ex).handle();
                }
            }
        } finally {
            updating.unlock();
            // Runs in finally so busy is cleared even when the pass ends abnormally.
            PlatformThread.runLaterIfNeeded(() -> busy.set(false));
        }
    }

    @SneakyThrows
    public void finish() {
        // Opportunities chosen while the connection is still being scanned run once that scan is done
        updating.lock();
        // Taking and releasing the lock only waits for a pass already holding it; a pass that
        // starts afterwards is not waited for.
        updating.unlock();
        List<ScanProvider.ScanOpportunity> chosen;
        synchronized (this) {
            chosen = new ArrayList<>(selected);
        }

        for (var o : chosen) {
            // Disabled opportunities are skipped even when selected.
            if (o.isDisabled()) {
                continue;
            }

            var target = targets.get(o);
            // An opportunity with no recorded target, for example one left selected after reset,
            // is skipped.
            if (target == null) {
                continue;
            }

            try {
                // The provider runs against the entry and the session of the scan that found this
                // opportunity.
                o.getProvider().scan(target.entry().get(), target.shellControl());
            } catch (Exception ex) {
                // A failing provider is reported and the remaining chosen opportunities still run.
                ErrorEventFactory.fromThrowable(ex).handle();
            }
        }

        var storage = DataStorage.get();
        // When no storage is available the refresh is skipped and the callback still runs.
        if (storage != null) {
            for (var ref : entries) {
                // Every entry in the list is refreshed, not only those with chosen opportunities.
                storage.refreshChildren(ref.get());
            }
        }

        if (onFinish != null) {
            onFinish.run();
        }
    }

    public RegionBuilder<ScrollPane> createComp() {
        return RegionBuilder.of(() -> {
            var list = new VBox();
            list.setSpacing(4);
            list.getStyleClass().add("scan-list");
            // Rebuilds all check boxes from a snapshot of available; the listeners below make sure
            // it runs on the FX thread.
            Runnable refresh = () -> {
                list.getChildren().clear();
                List<ScanProvider.ScanOpportunity> copy;
                // Iterating a synchronized list needs its lock held, or additions from the scan
                // thread could break the copy.
                synchronized (available) {
                    copy = new ArrayList<>(available);
                }
                for (var o : copy) {
                    if (o.isDisabled() && !showUnavailable) {
                        continue;
                    }

                    var cb = new CheckBox();
                    cb.textProperty().bind(PlatformThread.sync(o.getDisplayName()));
                    cb.setDisable(o.isDisabled());
                    // Opportunities preselected by the scan appear already checked.
                    cb.setSelected(selected.contains(o));
                    // Checking adds to selected only when it is missing, so no duplicates arise;
                    // unchecking removes it.
                    cb.selectedProperty().addListener((obs, old, n) -> {
                        if (n) {
                            if (!selected.contains(o)) {
                                selected.add(o);
                            }
                        } else {
                            selected.remove(o);
                        }
                    });
                    list.getChildren().add(cb);
                }
                // The placeholder key is picked when refresh runs, so the busy listener below is
                // what swaps "scanning" for "noScanResults" once a pass ends.
                if (list.getChildren().isEmpty()) {
                    var empty = new Label();
                    empty.textProperty().bind(PlatformThread.sync(AppI18n.observable(
                            busy.get() ? "scanning" : "noScanResults")));
                    list.getChildren().add(empty);
                }
            };
            // Changes made on the scan thread are moved onto the FX thread before the list is
            // rebuilt.
            available.addListener((ListChangeListener<ScanProvider.ScanOpportunity>) c -> PlatformThread.runLaterIfNeeded(refresh));
            busy.addListener((obs, o, n) -> PlatformThread.runLaterIfNeeded(refresh));
            refresh.run();
            var sp = new ScrollPane(list);
            sp.setFitToWidth(true);
            if (expand) {
                sp.setPrefHeight(400);
            }
            return sp;
        });
    }
}
