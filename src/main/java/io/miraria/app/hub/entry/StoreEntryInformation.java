package io.miraria.app.hub.entry;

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

    public boolean isEmpty() {
        return badges.isEmpty();
    }
}
