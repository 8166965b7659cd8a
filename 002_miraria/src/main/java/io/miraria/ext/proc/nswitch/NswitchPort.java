/*
 * Immutable port record that listPorts fills, with blank or default fields left null.
 */
package io.miraria.ext.proc.nswitch;

import lombok.Value;

@Value
public class NswitchPort {
    String customName;
    String name;
    String status;
    String vlan;
    String speed;
    String type;
}
