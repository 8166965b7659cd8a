/*
 * Describes Docker compose project entries to the hub UI: whether an entry is shown, which parent
 * it is grouped under, its help link, icon and id, and how its state is displayed. The state
 * indicator and the information string are both derived from the entry's persistent
 * `DockerComposeProjectStore.State`. The information string adds a restriction label when the
 * store carries a restriction. A refresh of a parent entry re-lists its children and reports any
 * failure as an expected, omitted error rather than throwing.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.comp.Comp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;

public class DockerComposeProjectProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.DOCKER;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        var store = (DockerComposeProjectStore) w.getEntry().getStore().asNeeded();
        var state = (DockerComposeProjectStore.State) store.getState();
        // An entry is hidden only when all three checks fail: the state is not running, it is not
        // mixed, and the owning context's state has show-non-running turned off. For example,
        // "exited(1)" is hidden when that flag is off, but "running(2), exited(1)" is still shown
        // because the comma makes it mixed.
        if (!state.isRunning() && !state.isMixedState() && !((DockerContextStore) store.getContext().getStore()).getState().isShowNonRunning()) {
            return false;
        }
        return true;
    }

    @Override
    public void onParentRefresh(DataStoreEntry parent) {
        // Any exception from re-listing the children is turned into an omitted, expected error
        // event, so the refresh of the parent never fails because of this provider.
        try {
            DataStorage. get().refreshChildren(parent, true);
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).omit().expected().handle();
        }
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        var sub = BindingsHelper.map(w.getPersistentState(), s -> {
            var cs = (DockerComposeProjectStore.State) s;
            // Exited is tested before running. A mixed state such as "running(1), exited(1)"
            // returns false from both checks and falls through to OTHER, as does any state that
            // starts with neither prefix, such as "Removed".
            if (cs.isExited()) {
                return SystemStateComp.State.FAILURE;
            } else if (cs.isRunning()) {
                return SystemStateComp.State.SUCCESS;
            } else {
                return SystemStateComp.State.OTHER;
            }
        });

        return new SystemStateComp(sub);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var s = (DockerComposeProjectStore) store.getStore().asNeeded();
        // The display parent is the Docker context entry that the store references, so projects
        // are grouped under their context.
        return s.getContext().get();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // The string is recomputed only when the wrapper's persistent state or the active language
        // changes. The store itself is read fresh on each recomputation.
        return Bindings.createStringBinding(
                () -> {
                    var store = (DockerComposeProjectStore) section.getWrapper().getStore().getValue();
                    var state = (DockerComposeProjectStore.State)
                            section.getWrapper()
                                    .getPersistentState()
                                    .getValue();
                    // With a restriction, the format gets both the "restricted" label and the
                    // restriction's translated name; without one, both are null. The last argument
                    // is the capitalized state, for example "Running".
                    return new StoreStateFormat(
                                    List.of(),
                                    null,
                                    store.getRestriction() != null ? AppI18n.get("restricted") : null,
                                    store.getRestriction() != null
                                            ? AppI18n.get(store.getRestriction()
                                                    .getTranslationKey())
                                            : null,
                                    state.getCapitalizedState())
                            .format();
                },
                section.getWrapper().getPersistentState(),
                AppI18n.activeLanguage());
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
