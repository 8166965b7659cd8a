package io.miraria.app.update;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Keeps the result of the last check for a newer release of one distribution. The value stays
 * empty until a check has found a release.
 */
public class UpdateHandler {

    private final ObjectProperty<AvailableRelease> lastUpdateCheckResult = new SimpleObjectProperty<>();

    public ObjectProperty<AvailableRelease> getLastUpdateCheckResult() {
        return lastUpdateCheckResult;
    }
}
