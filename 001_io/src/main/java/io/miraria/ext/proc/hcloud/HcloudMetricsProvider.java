/*
 * Adds a menu entry that opens a terminal showing metrics for a Hetzner Cloud server. createAction
 * wraps the selected entry reference in a MetricsAction. When run, that action goes from the
 * server store to its parent context store, then to the install store, and builds the command view
 * for that context by name. It asks the view for the metrics command for the server name, then
 * launches that command in a terminal titled "Metrics" that is tied to the entry, with logging
 * turned off.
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

public final class HcloudMetricsProvider implements HubLeafProvider<HcloudServerStore> {
    public HcloudMetricsProvider() {
    }

    @Jacksonized
    @SuperBuilder
    public static class MetricsAction extends StoreAction<HcloudServerStore> {
        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();
            // Both casts assume the server's parent is an HcloudContextStore whose install
            // reference holds an HcloudInstallStore; any other type fails here with a
            // ClassCastException.
            var view = ((HcloudInstallStore)
                    ((HcloudContextStore) store.getParent().getStore()).getInstall().getStore()).view();
            var ctx = view.forContext(
                    ((HcloudContextStore) store.getParent().getStore()).getName());
            // The server is passed to the CLI by its name, not by its id.
            var cmd = ctx.metricsCommand(store.getName());
            TerminalLaunch.builder()
                    .title("Metrics")
                    .entry(ref.get())
                    .command(cmd)
                    .logIfEnabled(false)
                    .launch();
        }
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<HcloudServerStore> store) {
        return MetricsAction.builder().ref(store).build();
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
}
