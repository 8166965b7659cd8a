/*
 * Collects modifications as consumers and replays them, in the order added, on each region that
 * build creates. Every modifier goes through apply and returns the builder through self, so calls
 * chain, and nothing touches a region until build. Observable inputs pass through
 * PlatformThread.sync before they drive a region's properties.
 */
package io.miraria.app.comp;

import io.miraria.app.platform.PlatformThread;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Describes how to create a region and collects modifications that are applied to every region it builds.
 *
 * @param <T> the type of the region
 * @param <B> the type of this builder, returned by the chained modifiers
 */
public abstract class BaseRegionBuilder<T extends Region, B extends BaseRegionBuilder<T, B>> {

    /**
     * Kept in insertion order. Since each build replays all of them, a later modifier overrides an
     * earlier one on the same property: prefWidth(100) then prefWidth(200) builds regions 200
     * wide.
     */
    private final List<Consumer<T>> augments = new ArrayList<>();

    protected abstract T createBase();

    @SuppressWarnings("unchecked")
    protected B self() {
        // The unchecked cast holds as long as each subclass passes itself as B.
        return (B) this;
    }

    /**
     * Each call creates a fresh region, so one builder can build several regions with the same
     * modifications.
     */
    public T build() {
        var region = createBase();
        for (var augment : augments) {
            augment.accept(region);
        }
        return region;
    }

    public B apply(Consumer<T> augment) {
        augments.add(augment);
        return self();
    }

    public B style(String styleClass) {
        return apply(r -> r.getStyleClass().add(styleClass));
    }

    public B styleClass(String styleClass) {
        return style(styleClass);
    }

    public B padding(Insets insets) {
        return apply(r -> r.setPadding(insets));
    }

    public B spacingLess() {
        return apply(r -> r.getStyleClass().add("no-spacing"));
    }

    /**
     * subscribe runs at once with the current value, so the region starts in the right state.
     * Hiding also unmanages the region so it takes no layout space, and null or false show it.
     */
    public B hide(ObservableValue<Boolean> hidden) {
        return apply(r -> {
            var synced = PlatformThread.sync(hidden);
            synced.subscribe(val -> {
                var hide = Boolean.TRUE.equals(val);
                r.setVisible(!hide);
                r.setManaged(!hide);
            });
        });
    }

    public B show(ObservableValue<Boolean> shown) {
        // Inverts the flag, so a null shown value counts as not shown and hides the region.
        return hide(shown.map(v -> !Boolean.TRUE.equals(v)));
    }

    public B visible(ObservableValue<Boolean> visible) {
        // Binds visibility only, unlike hide, so an invisible region still takes layout space;
        // null counts as false.
        return apply(r -> r.visibleProperty().bind(PlatformThread.sync(visible).map(v -> Boolean.TRUE.equals(v))));
    }

    public B disable(ObservableValue<Boolean> disabled) {
        return apply(r -> {
            // The region keeps what it follows, as a binding would, and its disable stays settable
            var synced = PlatformThread.sync(disabled);
            r.getProperties().put("disabled", synced);
            synced.subscribe(v -> r.setDisable(Boolean.TRUE.equals(v)));
        });
    }

    public B disable() {
        return disable(true);
    }

    public B disable(boolean disabled) {
        return apply(r -> r.setDisable(disabled));
    }

    public B hgrow() {
        return apply(r -> HBox.setHgrow(r, Priority.ALWAYS));
    }

    public B vgrow() {
        return apply(r -> VBox.setVgrow(r, Priority.ALWAYS));
    }

    /**
     * Binds the preferred size to the parent's size. A region with no Region parent at build waits
     * and binds to each later Region parent, each new binding replacing the last.
     */
    public B grow(boolean width, boolean height) {
        return apply(r -> {
            var parent = r.getParent();
            if (parent instanceof Region p) {
                if (width) {
                    r.prefWidthProperty().bind(p.widthProperty());
                }
                if (height) {
                    r.prefHeightProperty().bind(p.heightProperty());
                }
                // With a parent already present nothing waits for later changes, so a reparented
                // region keeps the old binding.
                return;
            }

            r.parentProperty().subscribe(n -> {
                if (n instanceof Region p) {
                    if (width) {
                        r.prefWidthProperty().bind(p.widthProperty());
                    }
                    if (height) {
                        r.prefHeightProperty().bind(p.heightProperty());
                    }
                }
            });
        });
    }

    public B minWidth(double width) {
        return apply(r -> r.setMinWidth(width));
    }

    public B prefWidth(double width) {
        return apply(r -> r.setPrefWidth(width));
    }

    public B maxWidth(double width) {
        return apply(r -> r.setMaxWidth(width));
    }

    public B minHeight(double height) {
        return apply(r -> r.setMinHeight(height));
    }

    public B prefHeight(double height) {
        return apply(r -> r.setPrefHeight(height));
    }

    public B maxHeight(double height) {
        return apply(r -> r.setMaxHeight(height));
    }

    public B tooltip(ObservableValue<String> text) {
        return apply(r -> {
            var tt = new Tooltip();
            tt.textProperty().bind(PlatformThread.sync(text));
            tt.setWrapText(true);
            // Long tooltip text wraps at 600 pixels wide.
            tt.setMaxWidth(600);
            Tooltip.install(r, tt);
        });
    }

    public B tooltipKey(String key) {
        return apply(r -> {
            // The key is translated once, at build, so this text doesn't follow later changes the
            // way tooltip(ObservableValue) does.
            var tt = new Tooltip(RegionDescriptor.translate(key));
            tt.setWrapText(true);
            tt.setMaxWidth(600);
            Tooltip.install(r, tt);
        });
    }

    /**
     * The descriptor is built once, when describe is called, and that same descriptor is applied
     * to every built region.
     */
    public B describe(Consumer<RegionDescriptor.RegionDescriptorBuilder> c) {
        var builder = RegionDescriptor.builder();
        c.accept(builder);
        var descriptor = builder.build();
        return apply(descriptor::apply);
    }

    public B accessibleText(ObservableValue<String> text) {
        return apply(r -> r.accessibleTextProperty().bind(PlatformThread.sync(text)));
    }
}
