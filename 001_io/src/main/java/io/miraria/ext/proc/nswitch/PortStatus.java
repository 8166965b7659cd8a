/*
 * Resolved port states. JSON reads and writes them by the camel-case names given in the
 * annotations.
 */
package io.miraria.ext.proc.nswitch;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum PortStatus {
    @JsonProperty("connected")
    CONNECTED,
    @JsonProperty("notConnected")
    NOT_CONNECTED,
    @JsonProperty("disabled")
    DISABLED,
    @JsonProperty("unknown")
    UNKNOWN,
}
