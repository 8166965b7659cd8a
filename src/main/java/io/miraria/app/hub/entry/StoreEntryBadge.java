package io.miraria.app.hub.entry;

import io.miraria.app.ext.HostAddress;
import io.miraria.app.util.LicensedFeature;

import java.util.Arrays;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;

import lombok.Value;

/**
 * A small labelled badge shown in the information area of a hub entry.
 */
@Value
public class StoreEntryBadge {

    public enum Kind {
        NONE,
        SUCCESS,
        WARNING,
        ERROR
    }

    ObservableValue<String> text;
    Kind kind;

    public static StoreEntryBadge of(String text) {
        return new StoreEntryBadge(new ReadOnlyStringWrapper(text), Kind.NONE);
    }

    public static StoreEntryBadge ofSuccess(String text) {
        return new StoreEntryBadge(new ReadOnlyStringWrapper(text), Kind.SUCCESS);
    }

    public static StoreEntryBadge ofWarning(String text) {
        return new StoreEntryBadge(new ReadOnlyStringWrapper(text), Kind.WARNING);
    }

    /**
     * A failure to show, or no badge where the text is null.
     */
    public static StoreEntryBadge ofFailure(String text) {
        return text != null ? ofError(text) : null;
    }

    public static StoreEntryBadge ofError(String text) {
        return new StoreEntryBadge(new ReadOnlyStringWrapper(text), Kind.ERROR);
    }

    public static StoreEntryBadge ofRunningState(String text, boolean running, boolean disabled) {
        return new StoreEntryBadge(
                new ReadOnlyStringWrapper(text), running ? Kind.SUCCESS : disabled ? Kind.NONE : Kind.WARNING);
    }

    /**
     * A state compared with the text that means running and those that mean stopped, for example "running" and
     * "stopped"; any other state, for example "paused", shows as a warning.
     */
    public static StoreEntryBadge ofRunningState(String state, String runningText, String... stoppedTexts) {
        return state != null
                ? ofRunningState(
                        state,
                        state.equalsIgnoreCase(runningText),
                        Arrays.stream(stoppedTexts).anyMatch(state::equalsIgnoreCase))
                : null;
    }

    /**
     * The plan that a licensed feature needs, where the current licence doesn't include it.
     */
    public static StoreEntryBadge ofLicense(LicensedFeature feature) {
        return feature.getDescriptionSuffix().map(StoreEntryBadge::ofWarning).orElse(null);
    }

    /**
     * An address that was found at runtime, for example a VM's IP, or no badge where there is none.
     */
    public static StoreEntryBadge ofDynamicAddress(HostAddress address) {
        return address != null && !address.isEmpty() ? of(address.get()) : null;
    }

    /**
     * A setting of the connection, or no badge where the text is null.
     */
    public static StoreEntryBadge ofSetting(String text) {
        return text != null ? of(text) : null;
    }

    public static StoreEntryBadge ofStaticAddress(String address) {
        return of(address);
    }

    public static StoreEntryBadge ofConnectionType(String type) {
        return of(type);
    }

    public String getStyleClass() {
        return "badge-" + kind.name().toLowerCase();
    }
}
