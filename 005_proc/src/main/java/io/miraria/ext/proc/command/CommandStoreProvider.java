/*
 * Registers the command store type under id cmd, with its categories, icon, a default entry on the
 * local host, an editing dialog and a launcher. The dialog copies host, scripts and command into
 * JavaFX properties, checks host and command as non-null, and builds a fresh TerminalCommandStore
 * from them into the given store property. Launching opens the host's shell session, asks the
 * store for its command text and starts a terminal with it.
 */
package io.miraria.ext.proc.command;

import io.miraria.app.comp.base.IntegratedTextAreaComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreListChoiceComp;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.util.SimpleValidator;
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
    public FailableRunnable<Exception> launch(DataStoreEntry store) {
        // Nothing runs here; the session opens only when the returned runnable is called, and any
        // failure there is thrown from it.
        return () -> {
            TerminalCommandStore s = store.getStore().asNeeded();
            // The host session is needed first because buildCommand uses its dialect to pick
            // compatible scripts.
            var control = s.getHost().getStore().getOrStartSession();
            var cmd = s.buildCommand(control);
            TerminalLaunch.builder()
                    .entry(store)
                    .command(control.command(cmd))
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
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        // The command's host is shown as its parent in the store hierarchy.
        TerminalCommandStore s = store.getStore().asNeeded();
        return s.getHost();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var validator = new SimpleValidator();

        var s = (TerminalCommandStore) store.getValue();
        var hostProperty = new SimpleObjectProperty<>(s.getHost());
        var cmdProperty = new SimpleObjectProperty<>(s.getCmd());
        // Scripts are copied into a new list, with null treated as empty, so edits in the dialog
        // do not change the existing store's list.
        var scripts = new SimpleListProperty<>(FXCollections.observableArrayList(new ArrayList<>(
                s.getScripts() != null ? s.getScripts() : List.of())));

        // Host and command each get a non-null check, and the script chooser offers only entries
        // not yet in the list, so none is added twice. bind links store to a supplier that builds
        // a new store from the current values, passing the scripts property itself as the list.
        var layout = new OptionsBuilder()
                .name("proc.host")
                .description("commandHostDescription")
                .addComp(
                        StoreChoiceComp.host(
                                hostProperty, StoreViewState.get().getAllConnectionsCategory()),
                        hostProperty)
                .nonNull(validator)
                .name("environmentSnippets")
                .description("commandSnippetsDescription")
                .addComp(
                        new StoreListChoiceComp<>(
                                scripts, ScriptStore.class, ref -> !scripts.contains(ref), StoreViewState.get().getAllScriptsCategory()),
                        scripts)
                .name("proc.command")
                .description("proc.commandDescription")
                .addComp(
                        new IntegratedTextAreaComp(cmdProperty, false, "command", new SimpleStringProperty("txt")),
                        cmdProperty)
                .nonNull(validator)
                .bind(
                        () -> TerminalCommandStore.builder()
                                .cmd(cmdProperty.get())
                                .host(hostProperty.get())
                                .scripts(scripts)
                                .build(),
                        store)
                .buildComp();
        return new GuiDialog(layout, validator);
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:command_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // Only the local host is set; cmd and scripts stay null, so checkComplete fails until a
        // command is entered.
        return TerminalCommandStore.builder()
                                .host(DataStorage.get().local().ref())
                                .build();
    }

    @Override
    public String getId() {
        // Matches the JsonTypeName of TerminalCommandStore.
        return "cmd";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(TerminalCommandStore.class);
    }
}
