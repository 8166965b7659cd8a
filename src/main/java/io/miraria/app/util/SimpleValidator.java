/*
 * Collects non-null checks on observable values, each with an optional hidden flag and a message.
 * checkComplete goes through them in the order added and throws ValidationException with the
 * message of the first visible check whose current value is null.
 */
package io.miraria.app.util;

import io.miraria.app.ext.ValidationException;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ObservableValue;

public class SimpleValidator implements Checkable {

    private final List<Check> checks = new ArrayList<>();

    public void nonNull(ObservableValue<?> value, ObservableValue<Boolean> hidden, String message) {
        checks.add(new Check(value, hidden, message));
    }

    @Override
    public void checkComplete() throws ValidationException {
        for (var c : checks) {
            // A check is skipped only when its hidden observable currently holds TRUE; a null
            // hidden observable, or a false or null value, keeps it active.
            if (c.hidden() != null && Boolean.TRUE.equals(c.hidden().getValue())) {
                continue;
            }
            if (c.value().getValue() == null) {
                throw new ValidationException(c.message());
            }
        }
    }

    private record Check(ObservableValue<?> value, ObservableValue<Boolean> hidden, String message) {}
}
