/*
 * Supplies hub behavior for Docker container entries backed by DockerContainerStore. A container
 * is shown only when running or when its context's showNonRunning flag is set. It is displayed
 * under its compose project if it has one, else under its context. The edit dialog shows the host,
 * taken from context through command store, in a chooser beside the container name. The status
 * icon and information line come from the container's persistent ContainerStoreState.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.ShellStore;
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
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.service.FixedServiceGroupStore;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;

public final class DockerProvider implements ShellStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.DOCKER;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        var cc = (DockerContainerStore) w.getEntry().getStore().asNeeded();
        // Only Boolean.TRUE counts as running, so a null or false value falls back to the
        // context's showNonRunning flag.
        return Boolean.TRUE.equals(cc.getState().getRunning())
                || cc.getContext().getStore().getState().isShowNonRunning();
    }

    @Override
    public void onParentRefresh(DataStoreEntry parent) {
        // After a parent refresh, looks up an existing FixedServiceGroupStore entry for that
        // parent, without creating one. If found, its children are refreshed as well.
        var filter = FixedServiceGroupStore.builder().parent(parent.ref()).build();
        var exists = DataStorage.get().getStoreEntryIfPresent(filter, false);
        exists.ifPresent(s -> DataStorage.get().refreshChildren(s));
    }

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry self) {
        var cc = (DockerContainerStore) self.getStore().asNeeded();
        // A container from a compose project nests under that project's entry; a plain container
        // nests directly under its context.
        if (cc.getComposeProject() != null) {
            return cc.getComposeProject().get();
        } else {
            return cc.getContext().get();
        }
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> s) {
        var st = (DockerContainerStore) s.getValue();
        // The host reference is null when the container has no context or the context has no
        // command store, and the chooser then starts empty.
        ReadOnlyObjectWrapper<DataStoreEntryRef<ShellStore>> sw = new ReadOnlyObjectWrapper<>(
                st.getContext() != null
                                && st.getContext().getStore().getCmd() != null
                        ? st.getContext()
                                .getStore()
                                .getCmd()
                                .getStore()
                                .getHost()
                        : null);
        return new OptionsBuilder()
                .name("host")
                .description("dockerHostDescription")
                .addComp(new StoreChoiceComp<>(
                        store,
                        sw,
                        ShellStore.class,
                        null,
                        StoreViewState.get().getAllConnectionsCategory()))
                .disable()
                .name("container")
                .description("dockerContainerDescription")
                .addStaticString(st.getContainerName())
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
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        return new OsLogoComp(
                w,
                BindingsHelper.map(w.getPersistentState(), o -> {
                    var state = (ContainerStoreState) o;
                    // Matching is case-insensitive and checks "exited" first. E.g. "Exited (1) 2
                    // minutes ago" gives FAILURE, "Up 5 minutes" or "running" gives SUCCESS, and
                    // "Created" or null gives OTHER.
                    var stateString = state.getContainerState();
                    if (stateString != null && stateString.toLowerCase().contains("exited")) {
                        return SystemStateComp.State.FAILURE;
                    } else if (stateString != null
                            && (stateString.toLowerCase().contains("running")
                                    || stateString.toLowerCase().contains("up"))) {
                        return SystemStateComp.State.SUCCESS;
                    } else {
                        return SystemStateComp.State.OTHER;
                    }
                }));
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // The first part is "No shell available" only when shellMissing is TRUE, otherwise null;
        // the second part is the raw container status text.
        return StoreStateFormat.shellStore(section, (ContainerStoreState state) -> new String[] {
            state.getShellMissing() != null && state.getShellMissing() ? "No shell available" : null,
            state.getContainerState()
        }, null);
    }
}
