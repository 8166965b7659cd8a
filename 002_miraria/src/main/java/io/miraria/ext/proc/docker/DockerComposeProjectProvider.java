/*
 * Describes compose project entries to the store framework: their id, icon, help link, group
 * category, connection counting, visibility, display parent and status badges. Visibility and
 * display parent both come from the project's docker context. A project that is fully stopped is
 * hidden when the context's state says non-running items are not shown, and every project is
 * displayed beneath its context. The badges are built from the persisted project state and the
 * project's restriction.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

public class DockerComposeProjectProvider implements DataStoreProvider {

    @Override
    public boolean includeInConnectionCount() {
        return true;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.DOCKER;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper wrapper) {
        // The cast assumes the wrapper holds a DockerComposeProjectStore; any other store type
        // throws ClassCastException.
        var store = (DockerComposeProjectStore) wrapper.getEntry().getStore().asNeeded();
        var state = store.getState();
        // Only a project that is neither running nor mixed, and that has a context, can be hidden.
        // For example, state exited(0) with a context whose state has showNonRunning false returns
        // false.
        if (!state.isRunning() && !state.isMixedState() && store.getContext() != null) {
            var c = store.getContext().getStore();
            if (!c.getState().isShowNonRunning()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onParentRefresh(DataStoreEntry entry) {
        try {
            DataStorage.get().refreshChildren(entry, true);
        } catch (Exception ex) {
            // A refresh failure is handed to the error event factory, marked omitted and expected,
            // instead of being thrown to the caller.
            ErrorEventFactory.fromThrowable(ex).omit().expected().handle();
        }
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry entry) {
        // Returning the context ref places the project beneath its docker context; a project with
        // a null context gets a null display parent.
        var store = (DockerComposeProjectStore) entry.getStore().asNeeded();
        return store.getContext();
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        var store = (DockerComposeProjectStore) section.getWrapper().getStore().getValue();
        var state = (DockerComposeProjectStore.State) section.getWrapper()
                .getPersistentState()
                .getValue();
        // There are three badges: the running state, a generic restricted marker when any
        // restriction exists, and the restriction's own localized message when it has a key. Null
        // text is passed for the last two when they do not apply.
        return StoreEntryInformation.of(
                StoreEntryBadge.ofRunningState(
                        state.getCapitalizedState(), state.isRunning(), state.isExited()),
                StoreEntryBadge.ofFailure(
                        store.getRestriction() != null ? AppI18n.get("restricted") : null),
                StoreEntryBadge.ofFailure(store.getRestriction() != null
                                && store.getRestriction().getMessageKey() != null
                        ? AppI18n.get(store.getRestriction().getMessageKey())
                        : null));
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:dockerCompose_icon.svg";
    }

    @Override
    public String getId() {
        return "dockerComposeProject";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(DockerComposeProjectStore.class);
    }
}
