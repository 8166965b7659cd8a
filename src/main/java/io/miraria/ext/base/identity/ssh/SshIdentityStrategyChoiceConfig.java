/*
 * Immutable value holding two boolean switches, created through a generated builder.
 */
package io.miraria.ext.base.identity.ssh;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class SshIdentityStrategyChoiceConfig {

    boolean allowAgentForward;
    boolean allowKeyFileSync;
}
