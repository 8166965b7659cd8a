/*
 * Plugs the command entry type into the store framework: how a command entry is launched, created,
 * shown and summarized. Launching reads the entry's CommandStore and picks its launch type, using
 * Terminal when none is set. It then hands that type a callback that builds the command text for
 * whichever shell session the type opens. The creation dialog copies the current store into JavaFX
 * properties and edits them through host, script, command-text and launch-type fields. It binds
 * them back into a new CommandStore on the given property.
 */
package io.miraria.ext.proc.command;

import io.miraria.app.comp.base.IntegratedTextAreaComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.creation.StoreChoiceComp;
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.list.StoreListChoiceComp;
import io.miraria.app.hub.list.StoreViewState;
import io.miraria.app.hub.section.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.OptionsChoiceBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.DataStore;
import io.miraria.app.store.DataStoreCreationCategory;
import io.miraria.app.store.DataStoreProvider;
import io.miraria.app.store.DataStoreUsageCategory;
import io.miraria.app.store.ShellStore;
import io.miraria.app.util.FailableRunnable;
import io.miraria.app.util.GuiDialog;
import io.miraria.ext.base.script.ScriptStore;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;

public final class CommandStoreProvider implements DataStoreProvider {

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        // The returned runnable defers all work until it is run, and reads the store from the
        // entry at that moment.
        return () -> {
            CommandStore store = entry.getStore().asNeeded();
            // Stores saved without a launch type fall back to Terminal, the same default used by
            // guiDialog and buildInformation.
            var t = store.getCmdType() != null ? store.getCmdType() : new CommandStoreType.Terminal();
            // The type gets a function rather than finished text so the command is built against
            // the session it actually uses, which lets buildCommand filter scripts for that shell.
            t.execute(entry.ref(), s -> {
                return store.buildCommand(s);
            });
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
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry entry) {
        CommandStore store = entry.getStore().asNeeded();
        // Command entries are displayed beneath their host connection.
        return store.getHost();
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> property) {
        // The cast requires the property to already hold a CommandStore, for example one from
        // defaultStore.
        CommandStore store = (CommandStore) property.getValue();

        var host = new SimpleObjectProperty<>(store.getHost());
        var cmd = new SimpleObjectProperty<>(store.getCmd());
        // The scripts are copied into a new observable list so dialog edits do not touch the
        // stored list; a null list becomes empty.
        var scripts = new SimpleListProperty<>(FXCollections.observableArrayList(
                new ArrayList<>(store.getScripts() != null ? store.getScripts() : List.of())));
        // The explicit type argument lets the property later hold whichever CommandStoreType
        // implementation the chooser selects.
        var cmdType = new SimpleObjectProperty<CommandStoreType>(store.getCmdType() != null ? store.getCmdType() : new CommandStoreType.Terminal());

        // The host field is required. The script picker hides scripts already in the list,
        // preventing duplicates. The command text area is tied to the host property, and the
        // launch-type chooser rejects null.
        return new OptionsBuilder()

                // Host
                .name("host")
                .description("commandHostDescription")
                .addComp(
                        new StoreChoiceComp<>(
                                model.getExistingEntry(),
                                host,
                                ShellStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory(),
                                DataStoreCreationCategory.HOST),
                        host)
                .nonNull()

                // Scripts
                .name("environmentSnippets")
                .description("commandSnippetsDescription")
                .addComp(
                        new StoreListChoiceComp<>(
                                scripts,
                                ScriptStore.class,
                                s -> !scripts.contains(s),
                                StoreViewState.get().getAllScriptsCategory(),
                                DataStoreCreationCategory.SCRIPT),
                        scripts)
                .name("command")
                .description(
                        "commandDescription")
                .addComp(
                        IntegratedTextAreaComp.script(host, cmd, true),
                        cmd)
                .nameAndDescription("commandType")
                .sub(OptionsChoiceBuilder.builder()
                        .available(CommandStoreType.getAvailableTypes())
                        .allowNull(false)
                        .property(cmdType)
                        .build().build(), cmdType)
                .bind(
                        () -> {
                            // Rebuilt from the current property values on each bind update; the
                            // dialog's observable scripts list is passed to the builder.
                            return CommandStore.builder()
                                    .cmd(cmd.getValue())
                                    .host(host.getValue())
                                    .scripts(scripts)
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
        // The default runs on the local machine with the Terminal launch type; cmd and scripts
        // stay null until the user fills them in.
        return CommandStore.builder().host(DataStorage.get().local().ref()).cmdType(new CommandStoreType.Terminal()).build();
    }

    @Override
    public String getId() {
        // Matches the "cmd" type name declared on CommandStore.
        return "cmd";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(CommandStore.class);
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        var store = (CommandStore) section.getEntry().getStore();
        var t = store.getCmdType() != null ? store.getCmdType() : new CommandStoreType.Terminal();
        // The badge shows the localized summary of the effective launch type, defaulting to
        // Terminal as in launch.
        return StoreEntryInformation.of(StoreEntryBadge.ofCommand(AppI18n.get(t.getSummaryKey())));
    }
}
