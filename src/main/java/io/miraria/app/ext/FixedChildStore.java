/*
 * A child store with an optional fixed id; by default merge keeps this store unchanged.
 */
package io.miraria.app.ext;

import java.util.OptionalInt;

public interface FixedChildStore extends DataStore {

    default OptionalInt getFixedId() {
        return OptionalInt.empty();
    }

    default FixedChildStore merge(FixedChildStore other) {
        return this;
    }
}
