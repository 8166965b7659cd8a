/*
 * Holds accessibility and focus settings for a component and applies them to a region by turning
 * itself into a RegionDescriptor each time apply is called.
 */
package io.miraria.app.comp;

import lombok.Builder;
import lombok.Value;

import javafx.scene.layout.Region;

/**
 * Accessibility and focus information of a component.
 */
@Value
@Builder
public class CompDescriptor {

    public enum FocusTraversal {
        ENABLED,
        DISABLED,
        ENABLED_FOR_ACCESSIBILITY
    }

    String nameKey;
    String descriptionKey;
    FocusTraversal focusTraversal;

    public RegionDescriptor toRegionDescriptor() {
        // The focus mode is mapped by constant name, so both enums must keep the same names; a
        // null mode stays null.
        return RegionDescriptor.builder()
                .nameKey(nameKey)
                .descriptionKey(descriptionKey)
                .focusTraversal(focusTraversal != null ? RegionDescriptor.FocusTraversal.valueOf(focusTraversal.name()) : null)
                .build();
    }

    public void apply(Region region) {
        toRegionDescriptor().apply(region);
    }
}
