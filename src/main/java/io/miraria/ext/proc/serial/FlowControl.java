package io.miraria.ext.proc.serial;

import io.miraria.app.core.AppI18n;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.value.ObservableValue;

/**
 * How the two ends of a serial line pause each other's sending.
 */
public enum FlowControl {
    NONE,
    XON_XOFF,
    RTS_CTS,
    DSR_DTR;

    public static Map<FlowControl, ObservableValue<String>> localizedLabels() {
        var map = new LinkedHashMap<FlowControl, ObservableValue<String>>();
        for (var f : values()) {
            map.put(f, AppI18n.observable("flowControl" + f.name().replace("_", "")));
        }
        return map;
    }
}
