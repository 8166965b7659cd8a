/*
 * Supplies the UI behaviour for Netbird profile entries. This covers the information badges, a
 * toggle that writes the profile's show-offline flag, the group usage category, and placing the
 * entry under its install. It reads a profile's state from two places: the store for the API
 * address, and the section wrapper's persistent state for the active flag.
 */
package io.miraria.ext.proc.netbird;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.CountGroupStoreProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

public class NetbirdProfileStoreProvider implements CountGroupStoreProvider {
    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.NETBIRD;
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        // The inherited information, presumably the child count under the "Connection" key, sits
        // between the API badge and the active badge.
        var superInfo = CountGroupStoreProvider.super.buildInformation(section);
        var o = (NetbirdProfileStore) section.getEntry().getStore().asNeeded();
        // The active flag is read from the wrapper's persistent state value, not from
        // `o.getState()`, which is used for the API just below.
        var state = (NetbirdProfileStore.State) section.getWrapper()
                .getPersistentState()
                .getValue();
        var api = o.getState().getApi();
        // The default Netbird cloud API is hidden, so a badge appears only for a custom API
        // address.
        if ("https://api.netbird.io".equals(api)) {
            api = null;
        }

        return StoreEntryInformation.of(StoreEntryBadge.ofSuccess(api))
                .append(superInfo)
                .append(StoreEntryInformation.of(StoreEntryBadge.ofSuccess(state.isActive() ? AppI18n.get("active") : null)));
    }

    @Override
    public String getCountTranslationKey() {
        return "Connection";
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection section, boolean preferLarge) {
        // The toggle reads `showOffline` and writes a copy of the state with only that flag
        // changed; `enableShowAll` in the store sets the same flag.
        var toggle = StoreToggleComp.childrenToggle(
                true,
                section,
                store -> {
                    return ((NetbirdProfileStore.State) store.getState()).isShowOffline();
                },
                (store, show) -> {
                    var newState =
                            ((NetbirdProfileStore.State) store.getState()).toBuilder()
                                    .showOffline(show)
                                    .build();
                    store.setState(newState);
                });
        return StoreEntryComp.create(section, toggle, preferLarge);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        // The display parent is the profile's install reference, matching its only dependency.
        var profile = (NetbirdProfileStore) store.getStore().asNeeded();
        return profile.getInstall();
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
