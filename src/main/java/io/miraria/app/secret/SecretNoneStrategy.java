/*
 * Used for secrets that are never asked for: expectsQuery returns false, so SecretManager.retrieve
 * returns null without querying.
 */
package io.miraria.app.secret;

import lombok.Value;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("none")
@Value
public class SecretNoneStrategy implements SecretRetrievalStrategy {

    @Override
    public SecretQuery query() {
        return null;
    }

    @Override
    public boolean expectsQuery() {
        return false;
    }
}
