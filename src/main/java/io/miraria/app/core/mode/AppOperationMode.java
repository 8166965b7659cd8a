/*
 * Manages the application's operation mode, with all state kept in static fields. A single startup
 * loads the base services and enters a first mode, and switchTo then moves between the background,
 * tray and GUI modes. Shutdown leaves the current mode and runs the actions registered for it.
 * startup and switchTo share the class lock, while shutdown takes that lock only to claim its flag
 * once. The STARTED latch lets other threads wait until startup has ended. Once shutdown has
 * begun, switchTo ignores every request.
 */
package io.miraria.app.core.mode;

import io.miraria.app.core.window.AppMainWindow;
import io.miraria.app.core.window.WindowSecretUserInteraction;
import io.miraria.app.hub.action.ActionProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.app.util.LicenseProvider;
import io.miraria.core.FailableRunnable;
import io.miraria.core.ModuleLayerLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import lombok.Getter;

@Getter
public abstract class AppOperationMode {

    public static final AppOperationMode BACKGROUND = new Fixed("background", false);
    public static final AppOperationMode TRAY = new Fixed("tray", true);
    /**
     * Entering GUI creates or shows the main window; leaving it only hides the window, so the
     * window is reused on a later return.
     */
    public static final AppOperationMode GUI = new AppOperationMode("gui", true) {
        @Override
        protected void onSwitchTo() {
            AppMainWindow.init();
        }

        @Override
        protected void onSwitchFrom() {
            if (AppMainWindow.get() != null) {
                AppMainWindow.get().hide();
            }
        }
    };

    /**
     * Filled by executeAfterShutdown and run once, in registration order, by shutdown; guarded by
     * its own monitor rather than the class lock.
     */
    private static final List<FailableRunnable<Exception>> AFTER_SHUTDOWN = new ArrayList<>();
    /**
     * Counted down in startup's finally block, so waitForStartup returns once a startup call has
     * ended, whether it succeeded or failed.
     */
    private static final CountDownLatch STARTED = new CountDownLatch(1);

    private static AppOperationMode current;
    private static AppOperationMode startupMode;
    private static volatile boolean inStartup;
    private static volatile boolean inShutdown;

    private final String id;
    private final boolean windowed;

    protected AppOperationMode(String id, boolean windowed) {
        this.id = id;
        this.windowed = windowed;
    }

    public static List<AppOperationMode> getAll() {
        return List.of(BACKGROUND, TRAY, GUI);
    }

    public static AppOperationMode byId(String id) {
        // Matching ignores case, so "GUI" selects the gui mode; an unknown id throws.
        return getAll().stream()
                .filter(mode -> mode.getId().equalsIgnoreCase(id))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown operation mode " + id));
    }

    public static synchronized AppOperationMode get() {
        return current;
    }

    public static boolean isInStartup() {
        return inStartup;
    }

    /**
     * Whether the program is starting in a mode with a window, so that its dialogs can be shown before the window.
     */
    public static boolean isInWindowedStartup() {
        // startupMode is assigned before the volatile inStartup turns true, so it is set whenever
        // inStartup reads true.
        return inStartup && startupMode.isWindowed();
    }

    /**
     * Waits until the start, with the login that it asks for, is done.
     */
    public static void waitForStartup() throws InterruptedException {
        STARTED.await();
    }

    public static boolean isInShutdown() {
        return inShutdown;
    }

    public static synchronized void startup(AppOperationMode mode) {
        startupMode = mode;
        inStartup = true;
        try {
            // Base services load before the first switch, so the entered mode's code runs with
            // prefs, storage and action providers ready.
            initBase();
            switchTo(mode);
        } finally {
            inStartup = false;
            STARTED.countDown();
        }
    }

    private static void initBase() {
        // The global error handler is installed first, so failures while loading the module layer
        // are already reported through it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> ErrorEventFactory.fromThrowable(e).handle());
        ModuleLayerLoader.loadAll(
                AppOperationMode.class.getModule().getLayer(),
                t -> ErrorEventFactory.fromThrowable(t).handle());
        LicenseProvider.get().init();
        AppPrefs.init();
        DataStorageSyncHandler.getInstance().init();
        DataStorage.init();
        ActionProvider.getAll().forEach(ActionProvider::init);
    }

    public static synchronized void switchTo(AppOperationMode mode) {
        // Does nothing during shutdown or when the mode is already current, so repeated calls are
        // harmless.
        if (inShutdown || mode == current) {
            return;
        }

        TrackEvent.withInfo("Switching operation mode")
                .tag("from", current != null ? current.getId() : null)
                .tag("to", mode.getId())
                .handle();
        if (current != null) {
            current.onSwitchFrom();
        }
        mode.onSwitchTo();
        // Modes without a window set the secret prompt interaction to null.
        SecretManager.setUserInteraction(mode.isWindowed() ? WindowSecretUserInteraction.INSTANCE : null);
        current = mode;
    }

    public static void executeAfterShutdown(FailableRunnable<Exception> runnable) {
        synchronized (AFTER_SHUTDOWN) {
            AFTER_SHUTDOWN.add(runnable);
        }
    }

    public static void shutdown() {
        synchronized (AppOperationMode.class) {
            // Only the first call proceeds; later calls return at once, even while the first is
            // still running its actions.
            if (inShutdown) {
                return;
            }
            inShutdown = true;
        }

        TrackEvent.withInfo("Starting shutdown").handle();
        var mode = get();
        if (mode != null) {
            mode.onSwitchFrom();
        }

        List<FailableRunnable<Exception>> runnables;
        synchronized (AFTER_SHUTDOWN) {
            // Copied and cleared under the lock so that the actions run outside it; an action
            // registered after this point is never run.
            runnables = new ArrayList<>(AFTER_SHUTDOWN);
            AFTER_SHUTDOWN.clear();
        }
        for (var runnable : runnables) {
            try {
                runnable.run();
            } catch (Throwable t) {
                TrackEvent.withWarn("Shutdown action failed").tag("error", t.toString()).handle();
            }
        }
    }

    public static void halt(int code) {
        TrackEvent.withInfo("Halting").tag("code", code).handle();
        // Runtime.halt ends the JVM without running shutdown hooks, so any cleanup must already
        // have happened, for example through shutdown().
        Runtime.getRuntime().halt(code);
    }

    protected void onSwitchTo() {}

    protected void onSwitchFrom() {}

    @Override
    public String toString() {
        return id;
    }

    private static final class Fixed extends AppOperationMode {

        private Fixed(String id, boolean windowed) {
            super(id, windowed);
        }
    }
}
