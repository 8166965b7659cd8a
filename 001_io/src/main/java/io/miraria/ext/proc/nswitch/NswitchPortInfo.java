/*
 * Immutable holder for one switch port's display fields, all kept as strings. Lombok generates the
 * getters and equality over all six fields, so instances with equal fields compare equal and hash
 * alike.
 */
package io.miraria.ext.proc.nswitch;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public final class NswitchPortInfo {
    private final String customName;
    private final String name;
    private final String status;
    private final String vlan;
    private final String speed;
    private final String type;

    public NswitchPortInfo(String customName, String name, String status, String vlan, String speed, String type) {
        this.customName = customName;
        this.name = name;
        this.status = status;
        this.vlan = vlan;
        this.speed = speed;
        this.type = type;
    }

    /**
     * Prints the label NswitchPort rather than the class name.
     */
    @Override
    public String toString() {
        return "NswitchPort(customName=" + getCustomName() + ", name=" + getName() + ", status=" + getStatus()
                + ", vlan=" + getVlan() + ", speed=" + getSpeed() + ", type=" + getType() + ")";
    }
}
