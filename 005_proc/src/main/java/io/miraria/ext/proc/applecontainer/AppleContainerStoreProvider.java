/*
 * Connects the Apple container store to the connection UI. Its methods turn the persisted
 * container state into a logo status and an information line. They also hide stopped containers
 * unless the install allows it, and place each container under its install entry. The edit dialog
 * lets the user change only the identity and rebuilds the store with the same name and install.
 */
package io.miraria.ext.proc.applecontainer;

import io.miraria.app.comp.Comp;
import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.OsLogoComp;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.BindingsHelper;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.OptionsBuilder;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public class AppleContainerStoreProvider implements ShellStoreProvider {

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // The match ignores case and looks for a substring, and "stopped" is tested before
        // "running"; for example "Running" gives SUCCESS, "Exited" gives OTHER, and a null string
        // gives OTHER.
        return new OsLogoComp(w, BindingsHelper.map(w.getPersistentState(), object -> {
            var o = (ContainerStoreState) object;
            var stateString = o.getContainerState();
            if (stateString == null) {
                return SystemStateComp.State.OTHER;
            }
            if (stateString.toLowerCase().contains("stopped")) {
                return SystemStateComp.State.FAILURE;
            } else if (stateString.toLowerCase().contains("running")) {
                return SystemStateComp.State.SUCCESS;
            } else {
                return SystemStateComp.State.OTHER;
            }
        }));
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // The shell-missing flag is a boxed Boolean, so null counts as false; the flag is read
        // twice from the same persistent state.
        var shellMissing = ((ContainerStoreState) section.getWrapper().getPersistentState().getValue())
                        .getShellMissing()
                != null
                && ((ContainerStoreState) section.getWrapper()
                                .getPersistentState()
                                .getValue())
                        .getShellMissing();
        var s = shellMissing ? "No shell available" : null;
        // The first segment is null when a shell is available; the second is the capitalized
        // container state string.
        return StoreStateFormat.shellStore(
                section,
                (ContainerStoreState state) ->
                        new String[] {s, DataStoreFormatter.capitalize(state.getContainerState())});
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.APPLE_CONTAINERS;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        // A null running flag counts as not running, so such a container is shown only when the
        // install state enables showing non-running containers.
        var store = (AppleContainerStore) w.getEntry().getStore().asNeeded();
        var state = (ContainerStoreState) store.getState();
        var parentState = ((AppleContainerInstallStore) store.getInstall().getStore()).getState();
        if (Boolean.TRUE.equals(state.getRunning()) || parentState.isShowNonRunning()) {
            return true;
        }

        return false;
    }

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry storeEntry) {
        // Containers are displayed under their install's entry rather than under the host.
        var container = (AppleContainerStore) storeEntry.getStore().asNeeded();
        return container.getInstall().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        // The host choice is disabled and the name is shown as fixed text, so the identity is the
        // only thing that can be edited.
        var cont = (AppleContainerStore) p.getValue();
        var identity = new SimpleObjectProperty<>(cont.getIdentity());
        var linux = ((AppleContainerInstallStore) cont.getInstall().getStore()).getHost();
        var dialog = new OptionsBuilder()
                .name("host")
                .description("appleContainerHostDescription")
                .addComp(StoreChoiceComp.host(
                        new SimpleObjectProperty<>(linux),
                        StoreViewState.get().getAllConnectionsCategory()))
                .disable()
                .name("container")
                .description("appleContainerDescription")
                .addStaticString(cont.getName())
                .sub(IdentityChoiceBuilder.container(identity), identity)
                .bind(
                        () -> {
                            // Each rebuild copies the name and install unchanged and takes
                            // whatever identity is selected at that moment.
                            return AppleContainerStore.builder()
                                    .name(cont.getName())
                                    .install(cont.getInstall())
                                    .identity(identity.getValue())
                                    .build();
                        },
                        p)
                .buildDialog();
        return dialog;
    }

    @Override
    public String getDisplayIconFileName(DataStore o) {
        return "proc:appleContainers_icon.png";
    }

    @Override
    public String getId() {
        // Matches the JSON type name declared on AppleContainerStore.
        return "appleContainer";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(AppleContainerStore.class);
    }
}
