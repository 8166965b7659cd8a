/*
 * Provider for single Docker container entries. It decides visibility: a container without a
 * context is always shown, and otherwise it is shown when running or when the context's
 * showNonRunning flag is set. The display parent is the Compose project, or the context if there
 * is none. The creation dialog shows the host and container name without letting them be edited,
 * and the status badges come from the stored container state. When a parent refreshes, the
 * provider refreshes an existing service group under the entry and, for Docker-hosted webtop
 * containers, reruns the webtop scan.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.ext.GuiDialog;
import io.miraria.ext.base.service.FixedServiceGroupStore;
import io.miraria.ext.base.store.ShellStoreProvider;
import io.miraria.ext.proc.webtop.WebtopHelper;
import io.miraria.ext.proc.webtop.WebtopScanProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectWrapper;

public final class DockerStoreProvider implements ShellStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.DOCKER;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper wrapper) {
        DockerStore store = wrapper.getEntry().getStore().asNeeded();
        // A container with no context has no context toggle to consult, so it is always shown.
        if (store.getContext() == null) {
            return true;
        }

        var s = store.getState();
        // getRunning is a Boolean, and Boolean.TRUE.equals treats null as not running. A container
        // in an unknown state is therefore hidden unless the context shows non-running containers.
        var show =
                Boolean.TRUE.equals(s.getRunning())
                        || store.getContext().getStore().getState().isShowNonRunning();
        return show;
    }

    @Override
    public void onParentRefresh(DataStoreEntry entry) {
        // This store is built only as a lookup key for a service group under the entry. Nothing is
        // created here, and children are refreshed only if such an entry already exists.
        var storeId = FixedServiceGroupStore.builder()
                .parent(entry.ref())
                .build();
        var existing = DataStorage.get().getStoreEntryIfPresent(storeId, false);
        if (existing.isPresent()) {
            DataStorage.get().refreshChildren(existing.get());
        }

        if (WebtopHelper.isDockerWebtop(entry.ref())) {
            try {
                // Rescan
                var scan = new WebtopScanProvider();
                // The webtop scan gets a null shell control and runs only when the returned
                // opportunity is non-null and not disabled. Any Throwable is reported and not
                // rethrown, so the parent refresh goes on.
                var opp = scan.create(entry, null);
                if (opp != null && !opp.isDisabled()) {
                    scan.scan(entry, null);
                }
            } catch (Throwable e) {
                ErrorEventFactory.fromThrowable(e).handle();
            }
        }
    }

    @Override
    public boolean shouldShowScan() {
        // Container entries do not offer a scan. Webtop rescans happen in onParentRefresh instead.
        return false;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry entry) {
        DockerStore store = entry.getStore().asNeeded();
        // A container from a Compose service sits under its project. Standalone containers sit
        // under their context.
        return store.getComposeProject() != null ? store.getComposeProject() : store.getContext();
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        var containerStore = (DockerStore) store.getValue();
        // The host is found by going from the context to its command store and then to the host.
        // It is null when either the context or its command store is missing.
        var hostRef = new ReadOnlyObjectWrapper<DataStoreEntryRef<ShellStore>>(containerStore.getContext() != null
                && containerStore.getContext().getStore().getCmd() != null
                        ? containerStore.getContext().getStore().getCmd().getStore().getHost()
                        : null);
        // The host choice is disabled and the container name is added as static text, so the
        // dialog shows these values without editing them.
        return new OptionsBuilder()
                .name("host")
                .description("dockerHostDescription")
                .addComp(new StoreChoiceComp<>(
                        model.getExistingEntry(),
                        hostRef,
                        ShellStore.class,
                        null,
                        StoreViewState.get().getAllConnectionsCategory(),
                        DataStoreCreationCategory.HOST))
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
        return List.of(DockerStore.class);
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        DockerStore store = section.getEntry().getStore().asNeeded();
        var state = store.getState();
        var cs = state.getContainerState();
        // The state is matched in lower case. For example, "Up 2 minutes" gives the badge "Up" and
        // running, "Exited (137)" gives "Exited" and stopped, and "Created" matches neither, so
        // the badge shows the raw "Created".
        var running = cs != null && (cs.toLowerCase().contains("running") || cs.toLowerCase().contains("up"));
        var stopped = cs != null && cs.toLowerCase().contains("exited");
        // The failure badge text is set only when shellMissing is Boolean true. When it is null or
        // false, the text is null.
        return StoreEntryInformation.of(
                StoreEntryBadge.ofRunningState(running ? "Up" : stopped ? "Exited" : cs, running, stopped),
                StoreEntryBadge.ofFailure(
                        state.getShellMissing() != null && state.getShellMissing() ? "No shell available" : null));
    }
}
