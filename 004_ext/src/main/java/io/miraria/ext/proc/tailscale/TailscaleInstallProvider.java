/*
 * Describes the install store type to the application: its id and store class, a group usage
 * category, a fixed success state indicator, the shared icon and help link, and an information
 * string read from the persisted state.
 */
package io.miraria.ext.proc.tailscale;

import io.miraria.app.comp.Comp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class TailscaleInstallProvider implements DataStoreProvider {

	@Override
	public String getId() {
		return "tailscaleInstall";
	}

	@Override
	public List<Class<?>> getStoreClasses() {
		return List.of(TailscaleInstallStore.class);
	}

	@Override
	public DocumentationLink getHelpLink() {
		return DocumentationLink.TAILSCALE;
	}

	@Override
	public Comp<?> stateDisplay(StoreEntryWrapper w) {
		// The indicator is constant success and does not depend on the store.
		return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
	}

	@Override
	public DataStoreUsageCategory getUsageCategory() {
		return DataStoreUsageCategory.GROUP;
	}

	@Override
	public ObservableValue<String> informationString(StoreSection s) {
		// Maps the entry's persistent state to its recorded Tailscale version, so the text follows
		// state changes; the cast assumes the state is a TailscaleInstallStore.State.
		return BindingsHelper.map(s.getWrapper().getPersistentState(), o -> {
			var store = (TailscaleInstallStore.State) o;
			return store.getTailscaleVersion();
		});
	}

	@Override
	public String getDisplayIconFileName(DataStore store) {
		return "proc:tailscale_icon.svg";
	}
}
