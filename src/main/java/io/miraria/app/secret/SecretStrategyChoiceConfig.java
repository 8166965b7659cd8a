/*
 * Immutable options, made with a builder, for choosing a secret strategy.
 */
package io.miraria.app.secret;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class SecretStrategyChoiceConfig {

    boolean allowNone;
    String passwordKey;
}
