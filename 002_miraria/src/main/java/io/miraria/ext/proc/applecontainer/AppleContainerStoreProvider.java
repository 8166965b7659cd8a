/*
 * Provides the hub behaviour for individual container entries: information badges, visibility
 * filtering, display parent, help link and an edit dialog. Scanning is not offered for these
 * entries. In the dialog, the host chooser is fixed and disabled and the container name is shown
 * as static text, so only the identity can be edited.
 */
package io.miraria.ext.proc.applecontainer;

import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.ext.GuiDialog;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;

public final class AppleContainerStoreProvider implements ShellStoreProvider {

    @Override
    public boolean showIncompleteInfo() {
        return true;
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection sec) {
        // Adds three badges after the default shell information: running state from containerState
        // labelled Running or Stopped, "Machine" when the machine flag is true, and a failure
        // badge when no shell was found. When a flag is false or null, its badge gets null text.
        var store = (AppleContainerStore) sec.getEntry().getStore();
        // The shell-missing flag comes from the wrapper's persistent state, while the running text
        // comes from the store's own state. Both are ContainerStoreState.
        var state = (ContainerStoreState) sec.getWrapper().getPersistentState().getValue();
        var machineTxt = store.getContainerMachine() != null && store.getContainerMachine() ? "Machine" : null;
        var noShellTxt = state.getShellMissing() != null && state.getShellMissing() ? "No shell available" : null;
        var runningTxt = store.getState().getContainerState();
        return ShellStoreProvider.super
                .buildInformation(sec)
                .append(StoreEntryInformation.of(
                        StoreEntryBadge.ofRunningState(runningTxt, "Running", "Stopped"),
                        StoreEntryBadge.ofSetting(machineTxt),
                        StoreEntryBadge.ofFailure(noShellTxt)));
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.APPLE_CONTAINERS;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        var shellStore = (AppleContainerStore) w.getEntry().getStore().asNeeded();
        var shellState = shellStore.getState();
        // An entry is hidden only when it is not known to be running and its install group's
        // showNonRunning flag is off. With running null and the flag off, the entry is hidden;
        // with the flag on, it is shown.
        if (!Boolean.TRUE.equals(shellState.getRunning())
                && !shellStore.getInstall().getStore()
                        .getState()
                        .isShowNonRunning()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        var shellStore = (AppleContainerStore) store.getStore().asNeeded();
        // Each container is displayed beneath its install group, not directly under the host.
        return shellStore.getInstall();
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        var containerStore = (AppleContainerStore) store.getValue();
        // The identity is edited in a local property bound to the sub-dialog, and the bound
        // supplier reads it when rebuilding the store.
        var identity = new SimpleObjectProperty<>(containerStore.getIdentity());
        return new OptionsBuilder()
                .name("host")
                .description("appleContainerHostDescription")
                .addComp(new StoreChoiceComp<>(
                                model.getExistingEntry(),
                                new ReadOnlyObjectWrapper<>(
                                        containerStore.getInstall().getStore().getHost()),
                                ShellStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory(),
                                DataStoreCreationCategory.HOST))
                .disable()
                .name("container")
                .description("appleContainerDescription")
                .addStaticString(containerStore.getName())
                .sub(IdentityChoiceBuilder.container(identity, model.getSyncable()), identity)
                .bind(
                        () -> {
                            // Rebuilds the store from the existing name and install reference plus
                            // the identity currently chosen in the dialog.
                            return AppleContainerStore.builder()
                                    .name(containerStore.getName())
                                    .install(containerStore.getInstall())
                                    .identity(identity.getValue())
                                    .build();
                        },
                        store).buildDialog();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:appleContainers_icon.svg";
    }

    @Override
    public String getId() {
        return "appleContainer";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(AppleContainerStore.class);
    }
}
