/*
 * Describes how a TailscaleTailnetStore entry is shown in the hub: as a group placed under its
 * install entry. The entry has a toggle for offline devices and an information line with the
 * account and whether this tailnet is active. The toggle reads and writes showOffline in the
 * entry's TailscaleTailnetState. The information line is a binding recomputed from the persistent
 * state and the active language.
 */
package io.miraria.ext.proc.tailscale;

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

public final class TailscaleTailnetProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.TAILSCALE;
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection sec, boolean preferLarge) {
        // The getter reads showOffline from the entry state. The setter rebuilds the state through
        // toBuilder, so only showOffline changes and the active flag is kept.
        var toggle = StoreToggleComp.childrenToggle(
                true,
                sec,
                entry -> {
                    TailscaleTailnetStore.TailscaleTailnetState state = entry.getState();
                    return state.isShowOffline();
                },
                (entry, value) -> {
                    entry.setState(entry.<TailscaleTailnetStore.TailscaleTailnetState>getState().toBuilder()
                            .showOffline(value)
                            .build());
                });
        return StoreEntryComp.create(sec, toggle, preferLarge);
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // The display parent is the entry that the store's install reference points to. asNeeded
        // assumes the entry holds a TailscaleTailnetStore.
        var t = store.getStore().<TailscaleTailnetStore>asNeeded();
        return t.getInstall().get();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        var t = section.getWrapper().getEntry().getStore().<TailscaleTailnetStore>asNeeded();
        return Bindings.createStringBinding(
                () -> {
                    var state = (TailscaleTailnetStore.TailscaleTailnetState)
                            section.getWrapper().getPersistentState().getValue();
                    var account = t.getAccount();
                    var tailnet = t.getTailnet();
                    // If the tailnet with every dot turned into @ equals the lowercased account,
                    // the account is shown as is. Example: account User@Host with tailnet
                    // user.host gives user@host on both sides, so User@Host is shown.
                    if (account.toLowerCase().equals(tailnet.replace(".", "@"))) {
                        return new StoreStateFormat(
                                        List.of(),
                                        account,
                                        state.isActive() ? AppI18n.get("active") : null)
                                .format();
                    }

                    var currentUser = account.contains("@")
                            ? account.substring(0, account.indexOf("@"))
                            : account;
                    // A tailnet that already begins with the user and @ has that prefix dropped,
                    // so the user part is not doubled. The length check keeps a bare "user@"
                    // tailnet whole instead of leaving an empty remainder.
                    var shownAccount = tailnet.startsWith(currentUser + "@")
                            && tailnet.length() > currentUser.length() + 1
                            ? tailnet.substring(currentUser.length() + 1)
                            : tailnet;
                    return new StoreStateFormat(
                                    List.of(),
                                    currentUser + "@" + shownAccount,
                                    state.isActive() ? AppI18n.get("active") : null)
                            .format();
                },
                section.getWrapper().getPersistentState(),
                AppI18n.activeLanguage());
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
        return List.of(TailscaleTailnetStore.class);
    }
}
