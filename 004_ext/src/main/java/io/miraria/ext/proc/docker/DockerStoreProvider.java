/*
 * Supplies hub behaviour for Docker container entries: whether they are listed, where they appear,
 * how their state is drawn and described, and a read-only dialog. Visibility and the status icon
 * both come from the ContainerStoreState kept by DockerContainerStore. The context's own state
 * decides whether stopped containers are listed. Each store is cast to DockerContainerStore, the
 * only class getStoreClasses names.
 */
package io.miraria.ext.proc.docker;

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
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.service.FixedServiceGroupStore;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class DockerStoreProvider implements ShellStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.DOCKER;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        var store = w.getEntry().getStore().asNeeded();
        var containerStore = (DockerContainerStore) store;
        var container = containerStore.getState();
        // Boolean.TRUE.equals treats a null running flag as not running, so such containers fall
        // back to the context's show-non-running setting.
        if (Boolean.TRUE.equals(container.getRunning())) {
            return true;
        }

        return containerStore.getContext().getStore().getState().isShowNonRunning();
    }

    @Override
    public void onParentRefresh(DataStoreEntry parent) {
        // Looks up an existing service group entry whose store equals a group for this parent,
        // without creating one, and refreshes its children only when that entry is found.
        var builder = FixedServiceGroupStore.builder().parent(parent.ref());
        var containerEntry = DataStorage.get().getStoreEntryIfPresent(builder.build(), false);
        if (containerEntry.isPresent()) {
            DataStorage.get().refreshChildren(containerEntry.get());
        }
    }

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        DockerContainerStore containerStore = (DockerContainerStore) store.getStore().asNeeded();
        // Containers in a compose project appear under the project entry; the rest appear directly
        // under their context.
        if (containerStore.getComposeProject() != null) {
            return containerStore.getComposeProject().get();
        } else {
            return containerStore.getContext().get();
        }
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        var containerStore = (DockerContainerStore) p.getValue();
        // The host choice is shown but disabled and the container name is static text, so the
        // dialog only displays values; the host is null when the context or its command store is
        // missing.
        return new OptionsBuilder()
                .name("host")
                .description("dockerHostDescription")
                .addComp(StoreChoiceComp.host(
                        new SimpleObjectProperty<>(
                                containerStore.getContext() != null
                                                && containerStore.getContext().getStore().getCmd() != null
                                        ? containerStore
                                                .getContext()
                                                .getStore()
                                                .getCmd()
                                                .getStore()
                                                .getHost()
                                        : null),
                        StoreViewState.get().getAllConnectionsCategory()))
                .disable()
                .name("container")
                .description("dockerContainerDescription")
                .addStaticString(containerStore.getContainerName())
                .buildDialog();
    }

    @Override
    public String getId() {
        return "docker";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(DockerContainerStore.class);
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        return new OsLogoComp(
                w,
                BindingsHelper.map(w.getPersistentState(), val -> {
                    var s = (ContainerStoreState) val;
                    var ok = s.getContainerState();
                    // Checks run in order on the lowercased status: Exited (1) 2 minutes ago gives
                    // FAILURE, Up 5 minutes gives SUCCESS, and a null or any other status gives
                    // OTHER.
                    if (ok != null && ok.toLowerCase().contains("exited")) {
                        return SystemStateComp.State.FAILURE;
                    }

                    if (ok != null
                            && (ok.toLowerCase().contains("running")
                                    || ok.toLowerCase().contains("up"))) {
                        return SystemStateComp.State.SUCCESS;
                    }

                    return SystemStateComp.State.OTHER;
                }));
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        return StoreStateFormat.shellStore(
                sec,
                (ContainerStoreState s) -> {
                    // A null shellMissing counts as false, so the message appears only after a
                    // failed shell start has recorded it.
                    boolean no = s.getShellMissing() != null && s.getShellMissing();
                    var shellMissing = no ? "No shell available" : null;
                    // Returns the shell message, which may be null, followed by the raw container
                    // status.
                    return new String[] {shellMissing, s.getContainerState()};
                },
                null);
    }
}
