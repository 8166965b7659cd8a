/*
 * Draws a dot whose single style class (success, failure or other) follows an observable State.
 * shellState derives that state once from the entry's persisted shell state.
 */
package io.miraria.app.hub.comp;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.process.ShellStoreState;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.layout.Region;

import java.util.Locale;

/**
 * A small dot showing whether the system behind an entry was reachable the last time it was used.
 */
public class SystemStateComp extends RegionBuilder<Region> {

    private final ObservableValue<State> state;

    public SystemStateComp(ObservableValue<State> state) {
        this.state = state;
    }

    @Override
    protected Region createBase() {
        var region = new Region();
        region.getStyleClass().add("system-state-comp");
        Runnable update = () -> {
            // All three classes are removed first, so exactly one state class is present at any
            // time.
            region.getStyleClass().removeAll("success", "failure", "other");
            // A null state is shown as OTHER.
            var s = state.getValue() != null ? state.getValue() : State.OTHER;
            region.getStyleClass().add(s.name().toLowerCase(Locale.ROOT));
        };
        update.run();
        // Changes may come from any thread, so the style is updated on the UI thread.
        state.addListener((obs, o, n) -> PlatformThread.runLaterIfNeeded(update));
        return region;
    }

    public enum State {
        SUCCESS,
        FAILURE,
        OTHER;

        public static ObservableValue<State> shellState(StoreEntryWrapper wrapper) {
            var entry = wrapper.getEntry();
            State s;
            // A recorded running flag of true gives SUCCESS and false gives FAILURE; a missing
            // flag or any other state type gives OTHER. The returned property is never updated
            // afterwards.
            if (entry.getStorePersistentState() instanceof ShellStoreState shellState && shellState.getRunning() != null) {
                s = shellState.getRunning() ? SUCCESS : FAILURE;
            } else {
                s = OTHER;
            }
            return new SimpleObjectProperty<>(s);
        }
    }
}
