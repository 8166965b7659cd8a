/*
 * Describes shell environment entries to the application: how they are named, grouped, drawn and
 * edited. Each entry runs a chosen shell dialect on a host connection, optionally as another user
 * or elevated, with init scripts and extra commands. guiDialog copies the store's fields into
 * editable properties and lays out one form row per field. It then rebuilds a new
 * ShellEnvironmentStore from those properties into the dialog's store property. Entries are
 * grouped under a synthetic "Shell environments" entry of their host, and scans are not offered
 * for them.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.IntegratedTextAreaComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.ShellDialectChoiceComp;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreListChoiceComp;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.script.ScriptStore;
import io.miraria.ext.base.script.SimpleScriptStore;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;

public final class ShellEnvironmentProvider implements ShellStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SHELL_ENVIRONMENTS;
    }

    @Override
    public String displayName(DataStoreEntry t) {
        // The name takes the form "<host name> (<entry name>)", for example "server (bash)". The
        // store is cast without a check, so it must be a ShellEnvironmentStore with a host
        // reference.
        var store = (ShellEnvironmentStore) t.getStore();
        return DataStorage.get().getStoreEntryDisplayName(store.getHost().get()) + " (" + t.getName() + ")";
    }

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.COMMAND;
    }

    @Override
    public DataStoreEntry getSyntheticParent(DataStoreEntry entry) {
        var s = entry.getStore().<ShellEnvironmentStore>asNeeded();
        // Returns the host's synthetic "Shell environments" group entry, which is created on first
        // use. Its ShellEnvironmentGroupStore has the host as its parent.
        var info = ShellEnvironmentGroupStore.builder().parent(s.getHost()).build();
        return DataStorage.get().getOrCreateNewSyntheticEntry(s.getHost().get(), "Shell environments", info);
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        var s = p.getValue().<ShellEnvironmentStore>asNeeded();
        // Working copies of each store field. The form edits these and the bind step below reads
        // them back, so the dialog changes the store only by putting a new one into p.
        var host = new SimpleObjectProperty<>(s.getHost());
        var cmds = new SimpleObjectProperty<>(s.getCommands());
        var type = new SimpleObjectProperty<>(s.getShell());
        var elevated = new SimpleBooleanProperty(s.isElevated());
        var user = new SimpleStringProperty(s.getUser());
        // Copied into a new list, so additions and removals made in the form act on the copy and
        // not on the store's list.
        var scripts = new SimpleListProperty<>(FXCollections.observableArrayList(new ArrayList<>(
                s.getEffectiveScripts())));

        // Shell dialects offered in the type chooser; with NULL_IS_DEFAULT, a null type stays
        // valid and stands for the host's default shell.
        var dialect = List.of(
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

        // Decides which scripts the snippet picker offers. Scripts that are already chosen are
        // hidden. A SimpleScriptStore must be an init script and, once a shell type is set,
        // compatible with that type. Script stores of any other class always pass.
        Predicate<DataStoreEntryRef<ScriptStore>> filter = n -> {
            if (scripts.contains(n)) {
                return false;
            }

            var store = n.getStore();
            if (store instanceof SimpleScriptStore simpleScriptStore) {
                if (!simpleScriptStore.isInitScript()) {
                    return false;
                }

                if (type.getValue() != null && !simpleScriptStore.isCompatible(type.getValue())) {
                    return false;
                }
            }

            return true;
        };

        // Host picker, limited to ShellStore entries drawn from the category that holds all
        // connections.
        var connectionChoice = new StoreChoiceComp<>(
                StoreChoiceComp.Mode.OTHER,
                store,
                host,
                ShellStore.class,
                null,
                StoreViewState.get().getAllConnectionsCategory());
        // nonNull applies to the connection row just added, so the dialog requires a host. The
        // user and elevated properties are attached to the run-as row because RunAsUserComp writes
        // to both.
        return new OptionsBuilder()
                .name("connection")
                .description("environmentConnectionDescription")
                .addComp(connectionChoice, host)
                .nonNull()
                .name("shellType")
                .description("shellTypeDescription")
                .addComp(new ShellDialectChoiceComp(
                        dialect, type, ShellDialectChoiceComp.NullHandling.NULL_IS_DEFAULT), type)
                .nameAndDescription("runAsUser")
                .documentationLink(DocumentationLink.SHELL_ENVIRONMENTS_USER)
                .addComp(new RunAsUserComp(host, user, elevated))
                .addProperty(user)
                .addProperty(elevated)
                .name("environmentSnippets")
                .description("environmentSnippetsDescription")
                .addComp(
                        new StoreListChoiceComp(
                                scripts, ScriptStore.class, filter, StoreViewState.get().getAllScriptsCategory()),
                        scripts)
                .disable(BindingsHelper.map(type, (d) -> {
                    // Snippets are disabled only when a chosen type's dumb mode allows no
                    // interaction; with a null type they stay enabled.
                    return d != null && !d.getDumbMode().supportsAnyPossibleInteraction();
                }))
                .name("scriptContents")
                .description("environmentScriptDescription")
                .documentationLink(DocumentationLink.SHELL_ENVIRONMENTS_SCRIPTS)
                .addComp(
                        new IntegratedTextAreaComp(
                                cmds,
                                false,
                                "commands",
                                Bindings.createStringBinding(
                                        () -> {
                                            // Falls back to "sh" so the editor still has a file
                                            // ending when no type is set.
                                            return type.getValue() != null
                                                    ? type.getValue().getScriptFileEnding()
                                                    : "sh";
                                        },
                                        type)),
                        cmds)
                .disable(BindingsHelper.map(type, (d) -> {
                    return d != null && !d.getDumbMode().supportsAnyPossibleInteraction();
                }))
                .bind(
                        () -> {
                            // Built in constructor order: commands, host, shell, elevated, user,
                            // scripts. The scripts are copied again, so the new store's list is
                            // detached from the form's list.
                            return new ShellEnvironmentStore(
                                    cmds.getValue(),
                                    host.getValue(),
                                    type.getValue(),
                                    elevated.get(),
                                    user.get(),
                                    new ArrayList<>(scripts.get()));
                        },
                        p)
                .buildDialog();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // A null store gets the generic environment icon; otherwise the icon follows the store's
        // shell dialect.
        if (store == null) {
            return "proc:shellEnvironment_icon.svg";
        } else {
            var s = store.<ShellEnvironmentStore>asNeeded();
            return ShellDialectChoiceComp.getImageName(s.getShell());
        }
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // New entries start on the local machine with no commands, shell or user, not elevated,
        // and with no scripts.
        return new ShellEnvironmentStore(null, DataStorage.get().local().ref(), null, false, null, List.of());
    }

    @Override
    public String getId() {
        return "shellEnvironment";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(ShellEnvironmentStore.class);
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // The status indicator is derived from the wrapped entry's shell state.
        var s = SystemStateComp.State.shellState(w);
        var c = new SystemStateComp(s);
        return c;
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return StoreStateFormat.shellEnvironment(section, false, null);
    }
}
