/*
 * Describes objects that check themselves: checkComplete throws ValidationException on a problem,
 * and isComplete turns that exception into false.
 */
package io.miraria.app.util;

import io.miraria.app.ext.ValidationException;

public interface Checkable {

    void checkComplete() throws ValidationException;

    default boolean isComplete() {
        try {
            checkComplete();
            return true;
        } catch (ValidationException ex) {
            return false;
        }
    }
}
