/*
 * Provides a hub leaf action that opens a terminal showing metrics for one server. createAction
 * wraps the entry reference in the nested Action. Its executeImpl walks from the server store to
 * its parent context store and on to that context's install store. It gets a command view bound to
 * the context's name and launches a terminal that runs that view's metrics command for the
 * server's name.
 */
package io.miraria.ext.proc.hcloud;

import io.miraria.app.hub.action.AbstractAction;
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

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<HcloudServerStore> {

        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();
            var parent = store.getParent().getStore();
            var install = parent.getInstall().getStore();
            // The view is bound to the parent context's name rather than the server's, and the
            // server's name is passed separately to metricsCommand.
            var view = install.view().forContext(parent.getName());
            TerminalLaunch.builder()
                    .title("Metrics")
                    .entry(ref.get())
                    .command(view.metricsCommand(store.getName()))
                    .logIfEnabled(false)
                    .launch();
        }
    }

    @Override
    public String getId() {
        return "hcloudMetrics";
    }
}
