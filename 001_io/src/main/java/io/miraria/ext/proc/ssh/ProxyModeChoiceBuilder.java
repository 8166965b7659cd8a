/*
 * Renders a two-option choice control bound to a boolean property, where false shows the localized
 * "gatewayTunnel" label and true shows "proxyJump".
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.comp.base.ChoiceComp;
import io.miraria.app.core.AppI18n;

import java.util.LinkedHashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.layout.Region;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public final class ProxyModeChoiceBuilder extends SimpleRegionBuilder {

    private final BooleanProperty useProxyJump;

    @Override
    protected Region createSimple() {
        // A LinkedHashMap keeps insertion order, so the gateway tunnel option is listed before
        // proxy jump.
        var map = new LinkedHashMap<Boolean, ObservableValue<String>>();
        map.put(false, AppI18n.observable("gatewayTunnel"));
        map.put(true, AppI18n.observable("proxyJump"));
        return new ChoiceComp<>(useProxyJump, map, false).build();
    }
}
