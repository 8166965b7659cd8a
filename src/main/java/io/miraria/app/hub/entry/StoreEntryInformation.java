package io.miraria.app.hub.entry;

import io.miraria.app.process.SystemState;
import io.miraria.app.util.LicensedFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.Value;

/**
 * The information shown for a hub entry next to its name, made of badges.
 */
@Value
public class StoreEntryInformation {

    List<StoreEntryBadge> badges;

    /**
     * The OS that a system's shell found, and the plan that its licensed feature needs where the licence lacks it.
     */
    public static StoreEntryInformation ofSystemState(SystemState state, LicensedFeature feature) {
        return of(
                state != null ? StoreEntryBadge.ofSetting(state.getOsName()) : null,
                feature != null ? StoreEntryBadge.ofLicense(feature) : null);
    }

    public static StoreEntryInformation of(StoreEntryBadge... badges) {
        return new StoreEntryInformation(Arrays.stream(badges)
                .filter(Objects::nonNull)
                .filter(b -> b.getText().getValue() != null)
                .toList());
    }

    public StoreEntryInformation append(StoreEntryInformation other) {
        if (other == null) {
            return this;
        }
        var all = new ArrayList<>(badges);
        all.addAll(other.badges);
        return new StoreEntryInformation(List.copyOf(all));
    }

    public boolean isEmpty() {
        return badges.isEmpty();
    }
}
