/*
 * Integrates shell environment stores into the store system: it names them, groups them under
 * their host, picks their icons, creates a default one and builds their editor dialog. The dialog
 * copies the current ShellEnvironmentStore's fields into separate JavaFX properties and wires each
 * property to an input component. When the dialog binds, it rebuilds a new ShellEnvironmentStore
 * from those properties into the passed property p. Each environment is placed under a synthetic
 * "Shell environments" entry that belongs to its host, so all environments on one host share one
 * parent.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.base.IntegratedTextAreaComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.ShellDialectChoiceComp;
import io.miraria.app.ext.ShellDialectIcons;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreListChoiceComp;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.script.ScriptStore;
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

public final class DockerContextStore implements ShellStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SHELL_ENVIRONMENTS;
    }

    @Override
    public String displayName(DataStoreEntry store) {
        // The cast fails with ClassCastException for any other store type. The name is the host's
        // display name followed by the entry name in parentheses, so host "server1" and entry
        // "dev" give "server1 (dev)".
        var s = (ShellEnvironmentStore) store.getStore();
        var parent = DataStorage.get().getStoreEntryDisplayName(s.getHost().get());
        return parent + " (" + store.getName() + ")";
    }

    @Override
    public boolean shouldShowScan() {
        // Environments are only created by hand, so no scan action is offered for them.
        return false;
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.COMMAND;
    }

    @Override
    public DataStoreEntry getSyntheticParent(DataStoreEntry self) {
        ShellEnvironmentStore store = self.getStore().asNeeded();
        // The group store is keyed only by the host reference, so every environment on the same
        // host resolves to the same synthetic entry.
        var storeProvider = ShellEnvironmentGroupStore.builder()
                .parent(store.getHost())
                .build();
        // Returns the existing "Shell environments" entry under the host if there is one;
        // otherwise it creates that entry.
        return DataStorage.get().getOrCreateNewSyntheticEntry(store.getHost().get(), "Shell environments", storeProvider);
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        // Each field gets its own property so that edits stay local to the dialog until bind
        // builds the replacement store.
        var s = (ShellEnvironmentStore) p.getValue().asNeeded();
        var host = new SimpleObjectProperty<>(s.getHost());
        var cmd = new SimpleObjectProperty<>(s.getCommands());
        var shell = new SimpleObjectProperty<>(s.getShell());
        var elevated = new SimpleBooleanProperty(s.isElevated());
        var user = new SimpleStringProperty(s.getUser());
        // The scripts are copied into a fresh list, so adding or removing snippets in the dialog
        // never changes the original store's list.
        var children =
                new SimpleListProperty<DataStoreEntryRef<ScriptStore>>(FXCollections.observableArrayList(new ArrayList<>(s.getEffectiveScripts())));

        // These are the shells offered in the chooser. A null choice stands for the default shell
        // (NULL_IS_DEFAULT).
        List<ShellDialect> allDialects = List.of(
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
        // Limits the snippet picker to init scripts that are not already chosen. When a shell is
        // selected, it also drops scripts that are incompatible with that shell; with no shell
        // selected, compatibility is not checked.
        var scriptFilter = (Predicate<DataStoreEntryRef<ScriptStore>>) scriptEntry -> {
            if (children.contains(scriptEntry)) {
                return false;
            }

            if (!scriptEntry.getStore().isInitScript()) {
                return false;
            }

            if (shell.getValue() != null && !scriptEntry.getStore().isCompatible(shell.getValue())) {
                return false;
            }

            return true;
        };

        // The dialog sections appear in this order: connection, shell type, run-as user, snippets,
        // script contents. The snippet list and the script area are disabled only when the
        // selected shell's dumb mode supports no interaction; with no shell chosen, both stay
        // enabled. The script editor uses the shell's script file ending for its contents, or "sh"
        // when no shell is chosen.
        return new OptionsBuilder()
                .name("connection")
                .description("environmentConnectionDescription")
                .addComp(
                        new StoreChoiceComp<ShellStore>(
                                store,
                                host,
                                ShellStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        host)
                .nonNull()
                .name("shellType")
                .description("shellTypeDescription")
                .addComp(
                        new ShellDialectChoiceComp(
                                allDialects, shell, ShellDialectChoiceComp.NullHandling.NULL_IS_DEFAULT),
                        shell)
                .nameAndDescription("runAsUser")
                .documentationLink(DocumentationLink.SHELL_ENVIRONMENTS_USER)
                .addComp(new RunAsUserChoiceComp(host, user, elevated))
                .addProperty(user)
                .addProperty(elevated)
                .name("environmentSnippets")
                .description("environmentSnippetsDescription")
                .addComp(new StoreListChoiceComp(
                        children, ScriptStore.class, scriptFilter, StoreViewState.get().getAllScriptsCategory()), children)
                .disable(BindingsHelper.map(shell, v -> v != null && !v.getDumbMode().supportsAnyPossibleInteraction()))
                .name("scriptContents")
                .description("environmentScriptDescription")
                .documentationLink(DocumentationLink.SHELL_ENVIRONMENTS_SCRIPTS)
                .addComp(
                        new IntegratedTextAreaComp(
                                cmd,
                                false,
                                "commands",
                                Bindings.createStringBinding(
                                        () -> shell.getValue() != null
                                                ? shell.getValue().getScriptFileEnding()
                                                : "sh",
                                        shell)),
                        cmd)
                .disable(BindingsHelper.map(shell, v -> v != null && !v.getDumbMode().supportsAnyPossibleInteraction()))
                .bind(
                        () -> {
                            // The scripts are copied again so the new store does not share the
                            // live dialog list. The default-environment flag is carried over
                            // unchanged from the original store because the dialog does not edit
                            // it.
                            return new ShellEnvironmentStore(
                                    cmd.getValue(),
                                    host.getValue(),
                                    shell.getValue(),
                                    elevated.get(),
                                    user.get(),
                                    new ArrayList<>(children.get()),
                                    s.getDefaultEnvironment());
                        },
                        p)
                .buildDialog();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // With no store, the generic shell environment icon is shown.
        if (store == null) {
            return "proc:shellEnvironment_icon.svg";
        }

        var env = (ShellEnvironmentStore) store;
        // An explicit shell always determines the icon. Without one, an elevated environment shows
        // the sudo icon.
        if (env.getShell() != null) {
            return ShellDialectIcons.getImageName(env.getShell());
        } else {
            if (env.isElevated()) {
                return "proc:sudo_icon.svg";
            } else {
                return ShellDialectIcons.getImageName(env.getShell());
            }
        }
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // The new store has no commands, runs on the local machine, uses the default shell, is not
        // elevated, has no user and no scripts, and is not marked as a default environment.
        return new ShellEnvironmentStore(
                null, DataStorage.get().local().ref(), null, false, null, List.of(), false);
    }

    @Override
    public String getId() {
        return "shellEnvironment";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        // This provider handles only ShellEnvironmentStore.
        return List.of(ShellEnvironmentStore.class);
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper wrapper) {
        // The status indicator uses the shell state derived from the wrapped entry.
        return new SystemStateComp(SystemStateComp.State.shellState(wrapper));
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return StoreStateFormat.shellEnvironment(section, false, null);
    }
}
