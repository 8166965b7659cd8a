/*
 * Port states a switch dialect resolves raw status into; JSON uses the names shown.
 */
package io.miraria.ext.proc.nswitch;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum PortConnectionState {

  @JsonProperty("connected")
  CONNECTED,
  @JsonProperty("notConnected")
  NOT_CONNECTED,
  @JsonProperty("disabled")
  DISABLED,
  @JsonProperty("unknown")
  UNKNOWN
}
