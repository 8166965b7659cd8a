/*
 * Builds a two-option choice control bound to a boolean property. The property selects between
 * gateway tunnel (false) and proxy jump (true) connection modes.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.comp.base.ChoiceComp;
import io.miraria.app.core.AppI18n;

import java.util.LinkedHashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.layout.Region;

public final class SshConnectionModeChoice extends SimpleRegionBuilder {

    private final BooleanProperty useProxyJump;

    public SshConnectionModeChoice(BooleanProperty useProxyJump) {
        this.useProxyJump = useProxyJump;
    }

    @Override
    protected Region createSimple() {
        // Insertion order fixes the display order, so the gateway tunnel option, mapped to false,
        // comes first.
        var map = new LinkedHashMap<Boolean, ObservableValue<String>>();
        map.put(Boolean.FALSE, AppI18n.observable("gatewayTunnel"));
        map.put(Boolean.TRUE, AppI18n.observable("proxyJump"));
        return new ChoiceComp<>(useProxyJump, map, false).build();
    }
}
