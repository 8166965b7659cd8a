/*
 * Offers a major launch item for shell stores and for stores whose provider supplies a launch
 * task. Running it hands a non-shell entry to its provider's activate action. For a shell entry,
 * it prepares a terminal-open script from a standalone shell control and starts a terminal with
 * that script.
 */
package io.miraria.app.hub.action.impl;

import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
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
import io.miraria.core.FailableRunnable;

import javafx.beans.value.ObservableValue;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Opens the shell of a connection in a terminal window, or launches a connection as its provider does (a serial line,
 * a remote desktop).
 */
public final class LaunchHubLeafProvider implements HubLeafProvider<DataStore> {

    @Override
    public String getId() {
        return "launch";
    }

    @Override
    public Class<?> getApplicableClass() {
        return DataStore.class;
    }

    @Override
    public boolean isApplicable(DataStoreEntryRef<DataStore> store) {
        // Shell stores always apply; other stores apply only when their provider returns a launch
        // task, which is built here just to test it for null.
        return store.getStore() instanceof ShellStore || launch(store) != null;
    }

    private static FailableRunnable<Exception> launch(DataStoreEntryRef<DataStore> store) {
        var provider = store.get().getProvider();
        // An entry without a provider yields null, so the item is hidden for it.
        return provider != null ? provider.launch(store.get()) : null;
    }

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DataStore> store) {
        return AppI18n.observable("launch");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DataStore> store) {
        return new LabelGraphic.IconGraphic("mdi2c-console");
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<DataStore> {

        @Override
        public void executeImpl() throws Exception {
            var entry = ref.get();
            if (!(ref.getStore() instanceof ShellStore)) {
                // A null activate action means nothing is run.
                var activate = entry.getProvider().activateAction(entry);
                if (activate != null) {
                    activate.run();
                }
                return;
            }

            // A host whose environment group has a default environment opens that environment
            var control = ProcessControlProvider.get()
                    .replace(ref.<ShellStore>asNeeded())
                    .getStore()
                    .standaloneControl();
            // The terminal's init script is named after the entry, and no working directory is
            // set.
            var open = control.prepareTerminalOpen(
                    TerminalInitScriptConfig.ofName(entry.getName()), WorkingDirectoryFunction.none());
            // The prepared command runs as a local script in a terminal tied to the entry.
            TerminalLaunch.builder().entry(entry).localScript(new ShellScript(open)).launch();
        }
    }
}
