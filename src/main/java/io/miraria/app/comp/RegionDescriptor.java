package io.miraria.app.comp;

import io.miraria.app.core.AppI18n;

import lombok.Builder;
import lombok.Value;

import javafx.application.Platform;
import javafx.scene.control.Control;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;

/**
 * Accessibility and focus information of a region.
 */
@Value
@Builder
public class RegionDescriptor {

    public enum FocusTraversal {
        ENABLED,
        DISABLED,
        /**
         * Only reachable with the keyboard while an assistive technology like a screen reader is active.
         */
        ENABLED_FOR_ACCESSIBILITY
    }

    String nameKey;
    String descriptionKey;
    FocusTraversal focusTraversal;

    /**
     * Looks up the display text of a key in the strings of the active language.
     */
    public static String translate(String key) {
        return AppI18n.get(key);
    }

    public void apply(Region region) {
        if (region == null) {
            return;
        }

        if (nameKey != null) {
            var name = translate(nameKey);
            region.setAccessibleText(name);
            if (region instanceof Control control && control.getTooltip() == null) {
                control.setTooltip(new Tooltip(name));
            }
        }

        if (descriptionKey != null) {
            region.setAccessibleHelp(translate(descriptionKey));
        }

        if (focusTraversal != null) {
            switch (focusTraversal) {
                case ENABLED -> region.setFocusTraversable(true);
                case DISABLED -> region.setFocusTraversable(false);
                case ENABLED_FOR_ACCESSIBILITY -> {
                    region.focusTraversableProperty().bind(Platform.accessibilityActiveProperty());
                }
            }
        }
    }
}
