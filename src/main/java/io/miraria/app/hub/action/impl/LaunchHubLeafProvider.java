package io.miraria.app.hub.action.impl;

import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.process.ShellScript;
import io.miraria.app.process.TerminalInitScriptConfig;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;

import javafx.beans.value.ObservableValue;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Opens the shell of a connection in a terminal window.
 */
public final class LaunchHubLeafProvider implements HubLeafProvider<ShellStore> {

    @Override
    public String getId() {
        return "launch";
    }

    @Override
    public Class<?> getApplicableClass() {
        return ShellStore.class;
    }

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ShellStore> store) {
        return AppI18n.observable("launch");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ShellStore> store) {
        return new LabelGraphic.IconGraphic("mdi2c-console");
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<ShellStore> {

        @Override
        public void executeImpl() throws Exception {
            var entry = ref.get();
            // A host whose environment group has a default environment opens that environment
            var control = ProcessControlProvider.get().replace(ref).getStore().standaloneControl();
            var open = control.prepareTerminalOpen(
                    TerminalInitScriptConfig.ofName(entry.getName()), WorkingDirectoryFunction.none());
            TerminalLaunch.builder().entry(entry).localScript(new ShellScript(open)).launch();
        }
    }
}
