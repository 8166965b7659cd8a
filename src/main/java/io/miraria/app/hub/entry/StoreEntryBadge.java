package io.miraria.app.hub.entry;

import io.miraria.app.ext.HostAddress;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.action.ActionProvider;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.platform.ClipboardHelper;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicensedFeature;
import io.miraria.ext.base.host.HostAddressSwitchStore;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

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
    Action action;

    private StoreEntryBadge(ObservableValue<String> text, Kind kind) {
        this(text, kind, null);
    }

    private StoreEntryBadge(ObservableValue<String> text, Kind kind, Action action) {
        this.text = text;
        this.kind = kind;
        this.action = action;
    }

    /**
     * A place on the web, for example a guest's page in its hypervisor's dashboard.
     */
    public static StoreEntryBadge ofWeb(String text) {
        return of(text);
    }

    /**
     * The same badge, which runs the action when clicked.
     */
    public StoreEntryBadge withAction(Action action) {
        return new StoreEntryBadge(text, kind, action);
    }

    /**
     * The same badge, which copies the value when clicked.
     */
    public StoreEntryBadge withCopyAction(String value) {
        return withAction(Action.copy(value));
    }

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
     * The plan that a licensed feature needs, where the current licence doesn't include it, or no badge where no
     * feature is needed.
     */
    public static StoreEntryBadge ofLicense(LicensedFeature feature) {
        return feature != null ? feature.getDescriptionSuffix().map(StoreEntryBadge::ofWarning).orElse(null) : null;
    }

    /**
     * An address that was found at runtime, for example a VM's IP, or no badge where there is none.
     */
    public static StoreEntryBadge ofDynamicAddress(HostAddress address) {
        if (address == null || address.isEmpty()) {
            return null;
        }

        var badge = of(address.get());
        return address.getAvailable().size() > 1 ? badge.withAction(Action.address(address.getAvailable())) : badge;
    }

    /**
     * A setting of the connection, or no badge where the text is null.
     */
    public static StoreEntryBadge ofSetting(String text) {
        return text != null ? of(text) : null;
    }

    /**
     * How the connection logs in, for example its user, or no badge where the text is null.
     */
    public static StoreEntryBadge ofAuth(String text) {
        return text != null ? of(text) : null;
    }

    public static StoreEntryBadge ofStaticAddress(String address) {
        return of(address);
    }

    public static StoreEntryBadge ofConnectionType(String type) {
        return of(type);
    }

    /**
     * What a badge runs when clicked: the action of a registered hub action provider on the entry, a
     * menu of such actions, copying a value, or a menu of the addresses that the connection can switch to.
     */
    @Value
    public static class Action {

        String providerId;
        List<String> menu;
        String copyValue;
        List<String> addresses;

        public static Action provider(String id) {
            return new Action(id, List.of(), null, List.of());
        }

        public static Action providerMenu(String... ids) {
            return new Action(null, List.of(ids), null, List.of());
        }

        public static Action copy(String value) {
            return new Action(null, List.of(), value, List.of());
        }

        public static Action address(Collection<String> addresses) {
            return new Action(null, List.of(), null, List.copyOf(addresses));
        }

        public void run(DataStoreEntryRef<?> ref) {
            run(ref, null);
        }

        @SuppressWarnings("unchecked")
        public void run(DataStoreEntryRef<?> ref, Node anchor) {
            if (copyValue != null) {
                ClipboardHelper.copyText(copyValue);
                return;
            }

            if (!addresses.isEmpty()) {
                if (anchor != null) {
                    var contextMenu = new ContextMenu();
                    for (var address : addresses) {
                        var item = new MenuItem(address);
                        item.setOnAction(e -> switchAddress(ref, address));
                        contextMenu.getItems().add(item);
                    }
                    contextMenu.show(anchor, Side.BOTTOM, 0, 0);
                }
                return;
            }

            if (providerId != null) {
                find(providerId, List.copyOf(ActionProvider.getAll()), ref)
                        .ifPresent(p -> p.createAction(ref.asNeeded()).executeAsync());
                return;
            }

            var leaves = menu.stream()
                    .map(id -> find(id, List.copyOf(ActionProvider.getAll()), ref))
                    .flatMap(Optional::stream)
                    .filter(p -> p.appliesTo(ref.asNeeded()))
                    .toList();
            if (anchor == null) {
                return;
            }

            var contextMenu = new ContextMenu();
            for (var leaf : leaves) {
                var item = new MenuItem();
                item.textProperty().bind(leaf.getName(ref.asNeeded()));
                item.setGraphic(leaf.getIcon(ref.asNeeded()).createGraphicNode());
                item.getStyleClass().add(leaf.getId());
                item.setOnAction(e -> leaf.createAction(ref.asNeeded()).executeAsync());
                contextMenu.getItems().add(item);
            }
            contextMenu.show(anchor, Side.BOTTOM, 0, 0);
        }

        /**
         * A store that keeps its address in its state changes in place; another is replaced by the one it returns.
         */
        public static void switchAddress(DataStoreEntryRef<?> ref, String address) {
            var store = (HostAddressSwitchStore) ref.getStore();
            store.withAddress(address).ifPresent(changed -> DataStorage.get().updateEntryStore(ref.get(), changed));
            if (StoreViewState.get() != null) {
                StoreViewState.get().triggerStoreListUpdate();
            }
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        private static Optional<HubLeafProvider> find(String id, List<?> providers, DataStoreEntryRef<?> ref) {
            for (var p : providers) {
                if (p instanceof HubLeafProvider leaf && id.equals(leaf.getId())) {
                    return Optional.of(leaf);
                }
                if (p instanceof HubBranchProvider branch && branch.appliesTo(ref)) {
                    var found = find(id, branch.getChildren(ref.asNeeded()), ref);
                    if (found.isPresent()) {
                        return found;
                    }
                }
            }
            return Optional.empty();
        }
    }

    public String getStyleClass() {
        return "badge-" + kind.name().toLowerCase(Locale.ROOT);
    }
}
