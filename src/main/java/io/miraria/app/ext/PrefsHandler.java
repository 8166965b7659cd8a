package io.miraria.app.ext;

import io.miraria.app.platform.OptionsBuilder;

import com.fasterxml.jackson.databind.JavaType;
import javafx.beans.property.Property;

/**
 * Receives each preference setting with its id, JSON type, bound property and form builder, plus
 * flags for restart and logging.
 */
public interface PrefsHandler {

    <T> void addSetting(
            String id, JavaType type, Property<T> property, OptionsBuilder builder, boolean requiresRestart, boolean log);
}
