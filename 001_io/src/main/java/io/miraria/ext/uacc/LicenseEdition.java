/*
 * Defines the license editions in ascending rank, each with a display name.
 */
package io.miraria.ext.uacc;

import lombok.Getter;

public enum LicenseEdition {

    COMMUNITY("Community"),
    HOMELAB("Homelab"),
    PROFESSIONAL("Professional"),
    ENTERPRISE("Enterprise");

    @Getter
    private final String displayName;

    LicenseEdition(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Compares declaration order, so PROFESSIONAL.isAtLeast(HOMELAB) is true (2 >= 1) and
     * reordering the constants changes every comparison.
     */
    public boolean isAtLeast(LicenseEdition other) {
        return ordinal() >= other.ordinal();
    }
}
