/*
 * Flattens mixed arguments into one immutable list of entry refs: nested collections are walked
 * recursively, nulls are dropped, duplicates (by the ref's entry) keep only their first place, and
 * any other type throws. Example: of(a, List.of(b, a), null) gives [a, b].
 */
package io.miraria.app.store;

import io.miraria.app.storage.DataStoreEntryRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class DataStoreDependencies {

    private DataStoreDependencies() {}

    public static List<DataStoreEntryRef<?>> of(Object... dependencies) {
        var list = new ArrayList<DataStoreEntryRef<?>>();
        for (var dependency : dependencies) {
            add(list, dependency);
        }
        return List.copyOf(list);
    }

    private static void add(List<DataStoreEntryRef<?>> list, Object dependency) {
        if (dependency == null) {
            return;
        }

        if (dependency instanceof DataStoreEntryRef<?> ref) {
            if (!list.contains(ref)) {
                list.add(ref);
            }
            return;
        }

        if (dependency instanceof Collection<?> collection) {
            for (var element : collection) {
                add(list, element);
            }
            return;
        }

        throw new IllegalArgumentException("Not a store dependency: " + dependency.getClass().getName());
    }
}
