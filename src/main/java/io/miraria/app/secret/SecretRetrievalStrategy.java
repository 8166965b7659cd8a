/*
 * Describes how a secret is obtained, read and written by Jackson as one of three subtypes named
 * by a "type" property. query() builds the SecretQuery used for retrieval; checkComplete does
 * nothing and expectsQuery returns true unless a subtype overrides them.
 */
package io.miraria.app.secret;

import io.miraria.app.ext.ValidationException;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(SecretNoneStrategy.class),
    @JsonSubTypes.Type(SecretInPlaceStrategy.class),
    @JsonSubTypes.Type(SecretPromptStrategy.class)
})
public interface SecretRetrievalStrategy {

    // The same three classes as the JsonSubTypes list, which must stay in step with it.
    static List<Class<?>> getClasses() {
        return List.of(SecretNoneStrategy.class, SecretInPlaceStrategy.class, SecretPromptStrategy.class);
    }

    static List<Class<?>> getSubclasses() {
        return getClasses();
    }

    SecretQuery query();

    default void checkComplete() throws ValidationException {}

    default boolean expectsQuery() {
        return true;
    }
}
