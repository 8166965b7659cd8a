/*
 * Parity settings of a serial line, each with a localized label.
 */
package io.miraria.ext.proc.serial;

import io.miraria.app.core.AppI18n;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.value.ObservableValue;

/**
 * The parity bit of a serial line's characters.
 */
public enum Parity {
    NONE,
    ODD,
    EVEN,
    MARK,
    SPACE;

    public static Map<Parity, ObservableValue<String>> localizedLabels() {
        var map = new LinkedHashMap<Parity, ObservableValue<String>>();
        for (var p : values()) {
            // The key is "parity" followed by the name with only its first letter upper case, so
            // MARK gives parityMark.
            map.put(p, AppI18n.observable("parity" + p.name().charAt(0) + p.name().substring(1).toLowerCase()));
        }
        return map;
    }
}
