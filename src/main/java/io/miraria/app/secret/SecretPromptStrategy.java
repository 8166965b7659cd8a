/*
 * Asks the user through the current user interaction each time, without forcing the do-not-cache
 * flag.
 */
package io.miraria.app.secret;

import lombok.Value;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("prompt")
@Value
public class SecretPromptStrategy implements SecretRetrievalStrategy {

    @Override
    public SecretQuery query() {
        return SecretQuery.prompt(false);
    }
}
