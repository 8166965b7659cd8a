/*
 * Supplies the hub presentation for tailnet entries. It builds an entry view with a toggle bound
 * to the state's showOffline flag and nests each tailnet under its install entry. Its information
 * badges show the account, the tailnet and whether the entry is active. Its id and single store
 * class tie it to TailnetStore, whose JSON type name is the same string.
 */
package io.miraria.ext.proc.tailscale;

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

public final class TailscaleTailnetProvider implements CountGroupStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.TAILSCALE;
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection sec, boolean preferState) {
        // The getter reads showOffline from the TailnetStore state, and the setter rebuilds that
        // state with the new value, keeping active as it was.
        var showToggle = StoreToggleComp.childrenToggle(
                true,
                sec,
                s -> ((TailnetStore.TailnetStoreStateBuilder) s.getState()).isShowOffline(),
                (s, v) -> s.setState(((TailnetStore.TailnetStoreStateBuilder) s.getState()).toBuilder()
                        .showOffline(v)
                        .build()));
        return StoreEntryComp.create(sec, showToggle, preferState);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        // Nests the tailnet under its install entry in the display.
        return store.getStore().<TailnetStore>asNeeded().getInstall();
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        var base = CountGroupStoreProvider.super.buildInformation(section);
        var s = section.getEntry().getStore().<TailnetStore>asNeeded();
        var newState = s.getState();

        if (s.getTailnet() != null && !s.getAccount().toLowerCase().equals(s.getTailnet().replace(".", "@"))) {
            var shortAccount =
                    s.getAccount().contains("@") ? s.getAccount().substring(0, s.getAccount().indexOf("@")) : s.getAccount();

            // Remove redundant username from tailnet
            var shortTailnet =
                    s.getTailnet().startsWith(shortAccount + "@") && s.getTailnet().length() > shortAccount.length() + 1
                            ? s.getTailnet().substring(shortAccount.length() + 1)
                            : s.getTailnet();
            return StoreEntryInformation.of(StoreEntryBadge.ofSuccess(shortAccount + "@" + shortTailnet))
                    .append(base)
                    .append(StoreEntryInformation.of(
                            StoreEntryBadge.ofSuccess(newState.isActive() ? AppI18n.get("active") : null)));
        } else {
            return StoreEntryInformation.of(StoreEntryBadge.ofSuccess(s.getAccount()))
                    .append(base)
                    .append(StoreEntryInformation.of(
                            StoreEntryBadge.ofSuccess(newState.isActive() ? AppI18n.get("active") : null)));
        }
    }

    @Override
    public String getCountTranslationKey() {
        return "Connection";
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:tailscale_icon.svg";
    }

    @Override
    public String getId() {
        return "tailscaleTailnet";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(TailnetStore.class);
    }
}
