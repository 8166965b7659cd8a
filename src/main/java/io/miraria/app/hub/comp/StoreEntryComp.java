/*
 * Builds one hub row for a StoreSection. The row holds the indented display name, an optional
 * information label, a spacer, the optional extra component, a session toggle for session stores,
 * and then a button or menu for each action provider that applies. Clicks go through run, which
 * asks for confirmation where an action forces it. The row is built once per createSimple call, so
 * later changes to the entry's validity or provider state show only when the row is rebuilt.
 */
package io.miraria.app.hub.comp;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.SimpleComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.ext.DataStoreProviders;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.SingletonSessionStoreProvider;
import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.hub.action.ActionProvider;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.ThreadHelper;

import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * A connection in the hub: its name and a button for each action that applies to it.
 */
public final class StoreEntryComp extends SimpleComp {

    private final StoreSection section;
    /**
     * The extra component sits between the spacer and the action buttons and may be null.
     */
    private final Comp<?> extra;

    public StoreEntryComp(StoreSection section) {
        this(section, null);
    }

    private StoreEntryComp(StoreSection section, Comp<?> extra) {
        this.section = section;
        this.extra = extra;
    }

    /**
     * The row of a connection with a component of its provider beside the name, for example a toggle.
     */
    public static StoreEntryComp create(StoreSection section, Comp<?> extra, boolean preferLarge) {
        return new StoreEntryComp(section, extra);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected Region createSimple() {
        var entry = section.getEntry();
        var box = new HBox(8);
        box.getStyleClass().add("store-entry-comp");
        box.setUserData(entry);
        box.setAlignment(Pos.CENTER_LEFT);
        // The left padding grows by 24 per nesting level; for example, depth 2 gives 8 + 48 = 56
        // pixels.
        box.setPadding(new Insets(4, 8, 4, 8 + 24 * section.getDepth()));

        // The label shows the storage's display name for the entry, not the raw entry name.
        var name = new Label(DataStorage.get().getStoreEntryDisplayName(entry));
        name.getStyleClass().add("name");
        // Pinning the minimum width to the preferred width keeps a narrow row from shortening the
        // name; the growing spacer absorbs the free space instead.
        name.setMinWidth(Region.USE_PREF_SIZE);
        var spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        box.getChildren().add(name);
        var information = information(entry);
        if (information != null) {
            box.getChildren().add(information);
        }
        box.getChildren().add(spacer);
        if (extra != null) {
            box.getChildren().add(extra.build());
        }
        // The toggle appears only when the store keeps a singleton session, its provider is a
        // session provider, and that provider supports this session.
        if (entry.getStore() instanceof SingletonSessionStore<?> session
                && DataStoreProviders.byStore(entry.getStore()).orElse(null) instanceof SingletonSessionStoreProvider p
                && p.supportsSession(session)) {
            box.getChildren().add(sessionToggle(p, entry));
        }

        var ref = entry.ref();
        // Buttons appear in the order ActionProvider.getAll returns the providers.
        for (var provider : ActionProvider.getAll()) {
            // A matching branch becomes a menu button and the loop continues, so the same provider
            // is never also added as a leaf; a branch with no applicable children is dropped.
            if (provider instanceof HubBranchProvider branch
                    && branch.appliesTo(ref)
                    && (!branch.requiresValidStore() || entry.getValidity().isUsable())) {
                var menu = branchButton(branch, ref);
                if (!menu.getItems().isEmpty()) {
                    box.getChildren().add(menu);
                }
                continue;
            }
            // A leaf needs a usable entry only when it says it requires a valid store, the same
            // rule the branch check uses.
            if (!(provider instanceof HubLeafProvider leaf)
                    || !leaf.appliesTo(ref)
                    || (leaf.requiresValidStore() && !entry.getValidity().isUsable())) {
                continue;
            }

            var button = new Button();
            button.textProperty().bind(PlatformThread.sync(leaf.getName(ref)));
            button.setGraphic(leaf.getIcon(ref).createGraphicNode());
            button.getStyleClass().add(leaf.getId());
            // A new action is created for the entry on each click.
            button.setOnAction(e -> run(leaf.createAction(ref)));
            box.getChildren().add(button);
        }
        return box;
    }

    /**
     * What the provider tells of the entry's state, for example a container's status.
     */
    private Label information(DataStoreEntry entry) {
        var provider = entry.getProvider();
        // An entry without a provider gets no information label.
        if (provider == null) {
            return null;
        }

        String text;
        StoreEntryBadge.Action action = null;
        try {
            // Badges take precedence: their texts are joined with " · " (for example "running · 3
            // ports"), and the first badge that has an action makes the label clickable. Without
            // badges, the provider's information string is used.
            var info = provider.buildInformation(section);
            action = info != null
                    ? info.getBadges().stream()
                            .map(StoreEntryBadge::getAction)
                            .filter(a -> a != null)
                            .findFirst()
                            .orElse(null)
                    : null;
            var string = provider.informationString(section);
            text = info != null && !info.isEmpty()
                    ? info.getBadges().stream()
                            .map(b -> b.getText().getValue())
                            .collect(Collectors.joining(" · "))
                    : string != null ? string.getValue() : null;
        } catch (RuntimeException e) {
            // A provider failing here is reported without being shown to the user, and the row is
            // built without the label.
            ErrorEventFactory.fromThrowable(e).omit().handle();
            return null;
        }
        if (text == null || text.isBlank()) {
            return null;
        }

        var label = new Label(text);
        label.getStyleClass().add("information");
        label.setMinWidth(Region.USE_PREF_SIZE);
        if (action != null) {
            // The action variable is reassigned above, so it is copied to an effectively final
            // local for the lambda.
            var clicked = action;
            label.setOnMouseClicked(e -> clicked.run(entry.ref(), label));
        }
        return label;
    }

    /**
     * Starts and stops the session of a store that keeps one, for example a tunnel.
     */
    private static ToggleButton sessionToggle(SingletonSessionStoreProvider provider, DataStoreEntry entry) {
        // The toggle starts from the provider's current session state.
        var toggle = new ToggleButton(AppI18n.get("session"));
        toggle.getStyleClass().add("session-toggle");
        toggle.setSelected(provider.isSessionRunning(entry));
        toggle.setOnAction(e -> {
            // The wanted state is read on the UI thread before switching to the background thread.
            var enabled = toggle.isSelected();
            ThreadHelper.runAsync(() -> {
                try {
                    provider.setSessionEnabled(entry, enabled);
                } catch (Exception ex) {
                    ErrorEventFactory.fromThrowable(ex).handle();
                }
                // After the attempt, the real state is read back and applied on the UI thread, so
                // a failed start or stop turns the toggle back.
                var running = provider.isSessionRunning(entry);
                PlatformThread.runLaterIfNeeded(() -> toggle.setSelected(running));
            });
        });
        return toggle;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    /**
     * Runs an action that the user chose, once confirmed where the action asks for it.
     */
    private static void run(AbstractAction action) {
        // A declined confirmation returns without executing; actions that do not force
        // confirmation run at once.
        if (action.forceConfirmation() && !AppDialog.confirm("confirmAction")) {
            return;
        }
        action.executeAsync();
    }

    private static MenuButton branchButton(HubBranchProvider branch, DataStoreEntryRef ref) {
        var button = new MenuButton();
        button.textProperty().bind(PlatformThread.sync(branch.getName(ref)));
        button.setGraphic(branch.getIcon(ref).createGraphicNode());
        button.getStyleClass().add(branch.getId());
        // Children are filtered only by appliesTo, not by store validity; non-leaf children
        // (nested branches) are left out, and items have no icon.
        for (var child : (List<HubMenuItemProvider>) branch.getChildren(ref)) {
            if (!(child instanceof HubLeafProvider leaf) || !leaf.appliesTo(ref)) {
                continue;
            }
            var item = new MenuItem();
            item.textProperty().bind(PlatformThread.sync(leaf.getName(ref)));
            item.setOnAction(e -> run(leaf.createAction(ref)));
            button.getItems().add(item);
        }
        return button;
    }
}
