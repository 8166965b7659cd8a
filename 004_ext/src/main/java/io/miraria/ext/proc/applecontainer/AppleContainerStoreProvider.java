/*
 * Plugs a container store type into the connection hub by deciding when an entry is listed, which
 * entry it sits under, the edit dialog, the status icon and the summary text. Most of these read
 * the store's ContainerStoreState. Visibility and the dialog's host field also reach through the
 * store's install entry to the owning AppleContainerEngine and its state. The dialog rebuilds a
 * store from the old name and install plus the chosen identity, so the identity is the only value
 * a user can change.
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
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class AppleContainerStoreProvider implements ShellStoreProvider {

    @Override
    public String getId() {
        return "appleContainer";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(AppleContainerStore.class);
    }

    /**
     * Shown when the container is known to be running, or when the owning engine's state asks for
     * non-running containers too. A null running flag fails the Boolean.TRUE check, so in that
     * case the engine setting alone decides.
     */
    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        AppleContainerStore store = w.getEntry().getStore().asNeeded();
        var strat = (ContainerStoreState) store.getState();
        return Boolean.TRUE.equals(strat.getRunning())
                || ((AppleContainerEngine) store.getInstall().getStore())
                        .getState()
                        .isShowNonRunning();
    }

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    /**
     * Groups the container under its install entry, the engine, rather than under its own storage
     * parent.
     */
    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        AppleContainerStore store = entry.getStore().asNeeded();
        return store.getInstall().get();
    }

    @Override
    public boolean showIncompleteInfo() {
        return true;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        var st = (AppleContainerStore) p.getValue();
        var identity = new SimpleObjectProperty<>(st.getIdentity());
        // The host chooser is filled from the engine's host and then disabled, and the container
        // name is a fixed string, so neither can be edited here.
        var map = new OptionsBuilder()
                .name("host")
                .description("appleContainerHostDescription")
                .addComp(StoreChoiceComp.host(
                        new SimpleObjectProperty<>(((AppleContainerEngine) st.getInstall().getStore()).getHost()),
                        StoreViewState.get().getAllConnectionsCategory()))
                .disable()
                .name("container")
                .description("appleContainerDescription")
                .addStaticString(st.getName())
                .sub(IdentityChoiceBuilder.container(identity), identity)
                .bind(
                        () -> {
                            // Each time the binding runs it builds a new store that copies name
                            // and install from the old one and takes only the current identity
                            // value.
                            return AppleContainerStore.builder()
                                    .name(st.getName())
                                    .install(st.getInstall())
                                    .identity(identity.getValue())
                                    .build();
                        },
                        p)
                .buildDialog();
        return map;
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:appleContainers_icon.png";
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper wrapper) {
        // Matching is a case-insensitive substring test, and "stopped" is checked before
        // "running", so a state text holding both words shows as FAILURE. A null state or any
        // other text gives OTHER.
        return new OsLogoComp(wrapper, BindingsHelper.map(wrapper.getPersistentState(), n -> {
            var state = (ContainerStoreState) n;
            var s = state.getContainerState();
            if (s != null && s.toLowerCase().contains("stopped")) {
                return SystemStateComp.State.FAILURE;
            }

            if (s != null && s.toLowerCase().contains("running")) {
                return SystemStateComp.State.SUCCESS;
            }

            return SystemStateComp.State.OTHER;
        }));
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        var st = (ContainerStoreState) section.getWrapper().getPersistentState().getValue();

        return StoreStateFormat.shellStore(
                section,
                (ContainerStoreState state) -> {
                    // The extra text is set only when the shell is known to be missing. A null
                    // flag leaves that slot null. The slot sits beside the container state passed
                    // through DataStoreFormatter.capitalize.
                    var extraInfo = (state.getShellMissing() != null && state.getShellMissing()) ? "No shell available" : null;
                    return new String[] {extraInfo, DataStoreFormatter.capitalize(state.getContainerState())};
                },
                null);
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.APPLE_CONTAINERS;
    }
}
