/*
 * Registers the simple script store type and builds its edit dialog. The dialog copies the store's
 * dialect, commands and two flags into JavaFX properties and binds a dialect chooser, a commands
 * text area and two toggles to them. It then rebuilds the store from those properties and writes
 * the result into the given store property. New stores start with an empty script list.
 */
package io.miraria.ext.base.script;

import io.miraria.app.comp.base.IntegratedTextAreaComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.ShellDialectChoiceComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Scripts: commands that a shell environment runs when it opens (init scripts), that every shell runs (default
 * scripts), or that a command runs before itself, in the shells of the minimum dialect and those compatible to it.
 */
public final class SimpleScriptStoreProvider implements DataStoreProvider {

    /**
     * Dialects offered in the minimum-dialect chooser, in display order.
     */
    private static final List<ShellDialect> DIALECTS = List.of(
            ShellDialects.SH,
            ShellDialects.BASH,
            ShellDialects.ZSH,
            ShellDialects.FISH,
            ShellDialects.ASH,
            ShellDialects.DASH,
            ShellDialects.CMD,
            ShellDialects.POWERSHELL,
            ShellDialects.POWERSHELL_CORE,
            ShellDialects.NUSHELL,
            ShellDialects.XONSH);

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.SCRIPT;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SHELL_ENVIRONMENTS_SCRIPTS;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        // The property must hold a SimpleScriptStore. Any other store type makes this cast throw
        // ClassCastException.
        var s = (SimpleScriptStore) store.getValue();
        var dialect = new SimpleObjectProperty<>(s.getMinimumDialect());
        var commands = new SimpleStringProperty(s.getCommands());
        var initScript = new SimpleBooleanProperty(s.isInitScript());
        var defaultScript = new SimpleBooleanProperty(s.isDefaultScript());
        return new OptionsBuilder()
                .nameAndDescription("minimumShellDialect")
                .addComp(new ShellDialectChoiceComp(DIALECTS, dialect, ShellDialectChoiceComp.NullHandling.NULL_IS_ALL),
                        dialect)
                .nameAndDescription("scriptCommands")
                .addComp(
                        new IntegratedTextAreaComp(
                                commands,
                                false,
                                "commands",
                                Bindings.createStringBinding(
                                        () -> dialect.getValue() != null ? dialect.getValue().getScriptFileEnding() : "sh",
                                        dialect)),
                        commands)
                .nonNull()
                .nameAndDescription("initScript")
                .addToggle(initScript)
                .nameAndDescription("defaultScript")
                .addToggle(defaultScript)
                .disable(initScript.not())
                .bind(
                        () -> s.toBuilder()
                                .minimumDialect(dialect.get())
                                .commands(commands.get())
                                .initScript(initScript.get())
                                .defaultScript(defaultScript.get())
                                .build(),
                        store)
                .buildDialog();
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // Sets a non-null, empty script list. The other fields keep the builder defaults, null for
        // objects and false for the flags.
        return SimpleScriptStore.builder().scripts(List.of()).build();
    }

    @Override
    public String getId() {
        // Same string as the JSON type name of SimpleScriptStore.
        return "script";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(SimpleScriptStore.class);
    }
}
