/*
 * Registers the command entry type with the application: how it launches, its edit dialog, its
 * default contents, its icon, summary and state display. Launching resolves the run mode and
 * passes it a function that builds the command text for whatever shell session that mode opens.
 * The dialog copies the store's fields into JavaFX properties and binds them back, so each edit
 * rebuilds a new immutable `CommandStore` into the supplied property. A null run mode is treated
 * as `Terminal` in launch, dialog and summary alike.
 */
package io.miraria.ext.proc.command;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.base.IntegratedTextAreaComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreListChoiceComp;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.OptionsChoiceBuilder;
import io.miraria.app.process.ShellScript;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.base.script.ScriptStore;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;

public class CommandStoreProvider implements DataStoreProvider {

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        // The store is read when the returned runnable runs, not when `launch` is called.
        return () -> {
            CommandStore store = entry.getStore().asNeeded();
            // A null `cmdType` falls back to `Terminal`, the same default the dialog and summary
            // use.
            var type = store.getCmdType() != null ? store.getCmdType() : new CommandStoreType.Terminal();
            // The command is passed as a function rather than a string so `buildCommand` runs
            // against the session the mode opens and filters snippets by that session's dialect.
            type.execute(entry.ref(), shellControl -> store.buildCommand(shellControl));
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
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        CommandStore s = store.getStore().asNeeded();
        // The host connection entry is returned as the display parent, so a command appears under
        // the connection it runs on.
        return s.getHost().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> property) {
        // The property is assumed to hold a `CommandStore`; any other store type fails this cast.
        CommandStore commandStore = (CommandStore) property.getValue();
        SimpleObjectProperty<DataStoreEntryRef<ShellStore>> hostProperty =
                new SimpleObjectProperty<>(commandStore.getHost());
        SimpleObjectProperty<ShellScript> cmdProperty = new SimpleObjectProperty<>(commandStore.getCmd());
        // The stored list is copied into a new list, with null becoming empty, so adding or
        // removing snippets in the dialog does not touch the current store's list.
        SimpleListProperty<DataStoreEntryRef<ScriptStore>> scriptsProperty = new SimpleListProperty<>(
                FXCollections.observableArrayList(
                        new ArrayList<>(commandStore.getScripts() != null ? commandStore.getScripts() : List.of())));
        SimpleObjectProperty<CommandStoreType> cmdType = new SimpleObjectProperty<>(
                commandStore.getCmdType() != null ? commandStore.getCmdType() : new CommandStoreType.Terminal());

        // Host is the one field marked non-null here; snippets and command may be left empty in
        // the form.
        return new OptionsBuilder()
                .name("host")
                .description("commandHostDescription")
                .addComp(new StoreChoiceComp<>(
                                store,
                                hostProperty,
                                ShellStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        hostProperty)
                .nonNull()
                .name("environmentSnippets")
                .description("commandSnippetsDescription")
                .addComp(new StoreListChoiceComp<>(
                                scriptsProperty,
                                ScriptStore.class,
                                scriptStoreDataStoreEntryRef -> {
                                    // Scripts already in the list are filtered out of the picker,
                                    // so the same snippet cannot be added twice.
                                    return !scriptsProperty.contains(scriptStoreDataStoreEntryRef);
                                },
                                StoreViewState.get().getAllScriptsCategory()),
                scriptsProperty)
                .name("command")
                .description("commandDescription")
                .addComp(
                        IntegratedTextAreaComp.script(hostProperty, cmdProperty),
                        cmdProperty)
                .nameAndDescription("commandType")
                .sub(OptionsChoiceBuilder.builder()
                                .available(CommandStoreType.getSubtypes())
                                .allowNull(false)
                                .property(cmdType)
                                .build()
                                .build(),
                        cmdType)
                .bind(
                        () -> {
                            // Each change builds a fresh store from the current property values;
                            // the scripts field receives the observable list property itself, not
                            // a copy.
                            return CommandStore.builder()
                                    .cmd(cmdProperty.getValue())
                                    .host(hostProperty.getValue())
                                    .scripts(scriptsProperty)
                                    .cmdType(cmdType.getValue())
                                    .build();
                        },
                        property)
                .buildDialog();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:command_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // A new entry defaults to the local machine as host and to terminal mode, with no command
        // and no snippets set.
        return CommandStore.builder()
                .host(DataStorage.get().local().ref())
                .cmdType(new CommandStoreType.Terminal())
                .build();
    }

    @Override
    public String getId() {
        // The id matches the `cmd` JSON type name on `CommandStore`.
        return "cmd";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(CommandStore.class);
    }

    @Override
    public String summaryString(StoreEntryWrapper w) {
        // The wrapper's value is treated as a `DataStore` and narrowed to `CommandStore`, so this
        // assumes the wrapper belongs to this provider.
        var ss = (CommandStore) ((DataStore) w.getStore().getValue()).asNeeded();
        var cmdType = ss.getCmdType() != null ? ss.getCmdType() : new CommandStoreType.Terminal();
        // The summary shows the localized name of the run mode, e.g. a null mode yields the text
        // for the key "terminalBackgroundCommand".
        return AppI18n.get(cmdType.getSummaryKey());
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        // The state is always shown as success; no host or command check is performed.
        return new SystemStateComp(SystemStateComp.State.SUCCESS);
    }
}
