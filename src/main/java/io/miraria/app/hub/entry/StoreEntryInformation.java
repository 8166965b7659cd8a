package io.miraria.app.hub.entry;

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
