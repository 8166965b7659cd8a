package io.miraria.app.hub.comp;

import io.miraria.app.comp.SimpleComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.util.ThreadHelper;

import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.scene.control.CheckBox;
import javafx.scene.layout.Region;

/**
 * A toggle on a connection's row that switches a flag in its store's state, for example whether the children that
 * are not running are shown.
 */
public final class StoreToggleComp extends SimpleComp {

    private final String nameKey;
    private final StoreSection section;
    private final boolean refreshList;
    private final Function<StatefulDataStore<?>, Boolean> getter;
    private final BiConsumer<StatefulDataStore<?>, Boolean> setter;

    private StoreToggleComp(
            String nameKey,
            StoreSection section,
            boolean refreshList,
            Function<StatefulDataStore<?>, Boolean> getter,
            BiConsumer<StatefulDataStore<?>, Boolean> setter) {
        this.nameKey = nameKey;
        this.section = section;
        this.refreshList = refreshList;
        this.getter = getter;
        this.setter = setter;
    }

    /**
     * A toggle of the children that the entry shows; with refreshList, the hub list is rebuilt when it changes.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends StatefulDataStore> StoreToggleComp childrenToggle(
            boolean refreshList, StoreSection section, Function<T, Boolean> getter, BiConsumer<T, Boolean> setter) {
        return childrenToggle("showAll", refreshList, section, getter, setter);
    }

    /**
     * The same toggle, named by the given translation key.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends StatefulDataStore> StoreToggleComp childrenToggle(
            String nameKey,
            boolean refreshList,
            StoreSection section,
            Function<T, Boolean> getter,
            BiConsumer<T, Boolean> setter) {
        return new StoreToggleComp(
                nameKey,
                section,
                refreshList,
                s -> getter.apply((T) s),
                (s, v) -> setter.accept((T) s, v));
    }

    @Override
    protected Region createSimple() {
        var store = (StatefulDataStore<?>) section.getEntry().getStore();
        var toggle = new CheckBox(AppI18n.get(nameKey));
        toggle.getStyleClass().add("store-toggle");
        toggle.setSelected(Boolean.TRUE.equals(getter.apply(store)));
        toggle.selectedProperty().addListener((obs, o, n) -> ThreadHelper.runAsync(() -> {
            setter.accept(store, n);
            if (refreshList && StoreViewState.get() != null) {
                StoreViewState.get().triggerStoreListUpdate();
            }
        }));
        return toggle;
    }
}
