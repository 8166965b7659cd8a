/*
 * Describes a stored shell command that runs on a chosen host, with an optional list of script
 * snippets, and opens it in a terminal. The editor dialog keeps host, command text and snippet
 * list in properties and builds a fresh CommandStore from them on every change. Launching starts
 * or reuses a session on the host, lets the store turn itself into a command for that shell, and
 * runs the result in a terminal that stays open.
 */
package io.miraria.ext.proc.command;

import io.miraria.app.comp.base.IntegratedTextAreaComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreListChoiceComp;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.base.script.ScriptStore;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;

public final class CommandStoreProvider implements DataStoreProvider {

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        // The work is deferred. The store is resolved and the host session started only when the
        // returned runnable runs, and any failure is thrown from it.
        return () -> {
            var store = entry.<CommandStore>getStore().asNeeded();
            var parentShell = store.getHost().<ShellStore>getStore().getOrStartSession();
            // The command is built against the live parent shell and then wrapped by that shell's
            // command, so the terminal runs it through the host. alwaysKeepOpen keeps the terminal
            // after the command exits.
            var command = store.buildCommand(parentShell);
            TerminalLaunch.builder()
                    .entry(entry)
                    .alwaysKeepOpen(true)
                    .command(parentShell.command(command))
                    .launch();
        };
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.COMMAND;
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.COMMAND;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        var store = entry.<CommandStore>getStore().asNeeded();
        // Command entries are displayed beneath their host entry.
        return store.getHost().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var cmd = (CommandStore) store.getValue();
        var host = new SimpleObjectProperty<>(cmd.getHost());
        var cmdProp = new SimpleObjectProperty<>(cmd.getCmd());
        // The scripts are copied into a new observable list so dialog edits act on the copy, and a
        // null script list starts empty.
        var scripts = new SimpleListProperty<>(
                FXCollections.observableArrayList(new ArrayList<>(cmd.getScripts() != null ? cmd.getScripts() : List.of())));

        // The snippet chooser offers only scripts not yet in the list, so a snippet cannot be
        // added twice. Host and command are both required.
        return new OptionsBuilder()
                .name("host")
                .description("commandHostDescription")
                .addComp(StoreChoiceComp.host(host, StoreViewState.get().getAllConnectionsCategory()), host)
                .nonNull()
                .name("environmentSnippets")
                .description("commandSnippetsDescription")
                .addComp(
                        new StoreListChoiceComp<>(
                                scripts,
                                ScriptStore.class,
                                ref -> !scripts.contains(ref),
                                StoreViewState.get().getAllScriptsCategory()),
                        scripts)
                .name("command")
                .description("commandDescription")
                .addComp(new IntegratedTextAreaComp(cmdProp, false, "command", new SimpleStringProperty("txt")), cmdProp)
                .nonNull()
                .bind(() -> {
                    // A brand-new store is built here rather than edited via toBuilder, so only
                    // host, command and scripts carry over on each change.
                    return CommandStore.builder()
                            .cmd(cmdProp.getValue())
                            .host(host.getValue())
                            .scripts(scripts)
                            .build();
                }, store)
                .buildDialog();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:command_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // New commands default to the local machine as their host.
        return CommandStore.builder().host(DataStorage.get().local().ref()).build();
    }

    @Override
    public String getId() {
        return "cmd";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(CommandStore.class);
    }
}
