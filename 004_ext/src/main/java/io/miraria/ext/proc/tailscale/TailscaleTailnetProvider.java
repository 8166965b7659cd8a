/*
 * Describes tailnet stores to the application: a custom entry with a toggle for showing offline
 * children, a constant success state, display beneath the install entry it references, and an
 * information string built from the account and tailnet names plus an active label. That string is
 * recomputed whenever the persisted state or the active language changes.
 */
package io.miraria.ext.proc.tailscale;

import io.miraria.app.comp.Comp;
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
	public String getId() {
		return "tailscaleTailnet";
	}

	@Override
	public List<Class<?>> getStoreClasses() {
		return List.of(TailscaleTailnetStore.class);
	}

	@Override
	public DocumentationLink getHelpLink() {
		return DocumentationLink.TAILSCALE;
	}

	@Override
	public StoreEntryComp customEntryComp(StoreSection section, boolean preferLarge) {
		// The toggle reads showOffline from the tailnet's state and writes it back by rebuilding
		// the state with only that flag changed.
		var toggle = StoreToggleComp.childrenToggle(
				null,
				true,
				section,
				(TailscaleTailnetStore e) -> e.getState().isShowOffline(),
				(TailscaleTailnetStore e, Boolean b) -> {
					e.setState(e.getState().toBuilder().showOffline(b).build());
				});
		return StoreEntryComp.create(section, toggle, preferLarge);
	}

	@Override
	public Comp<?> stateDisplay(StoreEntryWrapper w) {
		return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
	}

	@Override
	public DataStoreUsageCategory getUsageCategory() {
		return DataStoreUsageCategory.GROUP;
	}

	@Override
	public DataStoreEntry getDisplayParent(DataStoreEntry store) {
		TailscaleTailnetStore tn = store.getStore().asNeeded();
		// Resolves the install reference, so the tailnet is displayed beneath that install entry.
		return tn.getInstall().get();
	}

	@Override
	public ObservableValue<String> informationString(StoreSection section) {
		TailscaleTailnetStore tn = section.getWrapper().getEntry().getStore().asNeeded();
		return Bindings.createStringBinding(
				() -> {
					var state = (TailscaleTailnetStore.State) section.getWrapper().getPersistentState().getValue();
					// If the lowercased account equals the tailnet with every dot replaced by @,
					// the account is shown alone; for example, account alice@github with tailnet
					// alice.github gives alice@github.
					if (tn.getAccount().toLowerCase().equals(tn.getTailnet().replace(".", "@"))) {
						// The third argument adds the localized active label only when the state
						// marks this tailnet active.
						return new StoreStateFormat(
										List.of(),
										tn.getAccount(),
										state.isActive() ? AppI18n.get("active") : null)
								.format();
					}

					var acc = tn.getAccount().contains("@")
							? tn.getAccount().substring(0, tn.getAccount().indexOf("@"))
							: tn.getAccount();
					var tailnet = tn.getTailnet().startsWith(acc + "@")
									&& tn.getTailnet().length() > acc.length() + 1
							? tn.getTailnet().substring(acc.length() + 1)
							: tn.getTailnet();
					return new StoreStateFormat(
									List.of(),
									acc + "@" + tailnet,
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
}
