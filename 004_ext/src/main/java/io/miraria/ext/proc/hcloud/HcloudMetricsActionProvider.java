/*
 * Adds a metrics action to hcloud server entries in the hub, which opens a terminal running the
 * hcloud metrics command for that server. When it runs, the action goes from the server to its
 * parent context store. It then takes that context's install store, and builds the command view
 * for the context's name. The server name is passed to the metrics command.
 */
package io.miraria.ext.proc.hcloud;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class HcloudMetricsActionProvider implements HubLeafProvider<HcloudServerStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<HcloudServerStore> ref) {
        // The action keeps only the entry ref; the stores behind it are resolved when it executes.
        return Action.builder().ref(ref).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<HcloudServerStore> store) {
        return AppI18n.observable("metrics");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<HcloudServerStore> store) {
        return new LabelGraphic.IconGraphic("mdi2i-information-outline");
    }

    @Override
    public Class<HcloudServerStore> getApplicableClass() {
        return HcloudServerStore.class;
    }

    @Override
    public String getId() {
        return "hcloudMetrics";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<HcloudServerStore> {

        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();
            // Assumes the server's parent is an HcloudContextStore, as it is for servers created
            // by HcloudContextStore.listChildren; any other parent throws ClassCastException.
            var view = ((HcloudContextStore)
                            store.getParent().getStore())
                    .getInstall()
                    .getStore()
                    .view()
                    .forContext(((HcloudContextStore) store.getParent().getStore()).getName());
            // Launches with the title Metrics against this server's entry, with logging switched
            // off for this launch.
            TerminalLaunch.builder()
                    .title("Metrics")
                    .entry(ref.get())
                    .command(view.metricsCommand(store.getName()))
                    .logIfEnabled(false)
                    .launch();
        }
    }
}
