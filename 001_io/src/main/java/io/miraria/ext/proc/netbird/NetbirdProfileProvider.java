/*
 * Describes how Netbird profile entries appear in the store hub. The information line shows the
 * profile's api value plus an "active" label taken from the entry's persistent state. It is
 * re-formatted when that state or the UI language changes. The entry view has a toggle that reads
 * and writes the state's showOffline flag. Profiles are shown under their install entry, and their
 * status indicator is fixed at success.
 */
package io.miraria.ext.proc.netbird;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class NetbirdProfileProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.NETBIRD;
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        var store = (NetbirdProfileStore) sec.getWrapper().getEntry().getStore().asNeeded();
        // The binding lists only the persistent state and the active language as dependencies, so
        // a recomputation is triggered by those two alone. The api value is read through
        // store.getState() each time the binding recomputes.
        return Bindings.createStringBinding(
                () -> {
                    var state = (NetbirdProfileStore.State)
                            sec.getWrapper().getPersistentState().getValue();
                    var api = store.getState().getApi();
                    // No extra segments are passed. When the profile isn't active, the third
                    // argument is null, so the formatter gets only the api value.
                    return new StoreStateFormat(
                                    List.of(),
                                    api,
                                    state.isActive()
                                            ? AppI18n.get("active")
                                            : null)
                            .format();
                },
                sec.getWrapper().getPersistentState(),
                AppI18n.activeLanguage());
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection section, boolean preferLarge) {
        // The children toggle reads showOffline from the entry's state. It writes the flag back by
        // building a modified copy with toBuilder and passing it to setState, because State has
        // only final fields.
        return StoreEntryComp.create(
                section,
                StoreToggleComp.childrenToggle(
                        true,
                        section,
                        r -> {
                            var state = (NetbirdProfileStore.State) r.getState();
                            return state.isShowOffline();
                        },
                        (r, b) -> {
                            r.setState(
                                    ((NetbirdProfileStore.State) r.getState()).toBuilder()
                                            .showOffline(b)
                                            .build());
                        }),
                preferLarge);
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        // Always reports success; no check of the profile or the daemon is made here.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        // Profiles are displayed under their install entry. get() resolves the install reference
        // to that entry, so the install must be set.
        var store = (NetbirdProfileStore) entry.getStore().asNeeded();
        return store.getInstall().get();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:netbird_icon.svg";
    }

    @Override
    public String getId() {
        return "netbirdProfile";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(NetbirdProfileStore.class);
    }
}
