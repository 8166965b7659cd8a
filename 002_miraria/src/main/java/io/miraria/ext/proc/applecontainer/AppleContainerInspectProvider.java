/*
 * Adds an inspect leaf action with id "inspectAppleContainer" to Apple container stores. The
 * action gets a session on the host of the store's install, runs inspect for the container or
 * machine, parses the output as JSON, and opens the pretty-printed text in a read-only viewer.
 */
package io.miraria.ext.proc.applecontainer;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.FileOpener;
import io.miraria.core.JacksonMapper;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class AppleContainerInspectProvider implements HubLeafProvider<AppleContainerStore> {

	@Override
	public ObservableValue<String> getName(DataStoreEntryRef<AppleContainerStore> ref) {
		return AppI18n.observable("inspectContainer");
	}

	@Override
	public LabelGraphic getIcon(DataStoreEntryRef<AppleContainerStore> store) {
		return new LabelGraphic.IconGraphic("mdi2i-information-outline");
	}

	@Override
	public Class<AppleContainerStore> getApplicableClass() {
		return AppleContainerStore.class;
	}

	@Override
	public String getId() {
		return "inspectAppleContainer";
	}

	@SuperBuilder
	@Jacksonized
	public static class AppleContainerInspectAction extends StoreAction<AppleContainerStore> {

		@Override
		public void executeImpl() throws Exception {
			var store = ref.getStore();
			var input = store.getInstall();
			// The session comes from the host behind the store's install and is started if it is
			// not already open.
			var os = input.getStore().getHost().getStore().getOrStartSession();
			var out = new AppleContainerCommandView(os)
					.inspect(store.getName(), store.getContainerMachine() != null && store.getContainerMachine())
					.readStdoutOrThrow();
			// Parsing and re-printing turns the compact CLI output into indented JSON; output that
			// is not valid JSON makes readTree throw, and nothing is opened.
			var node = JacksonMapper.getDefault().readTree(out);
			FileOpener.openReadOnlyString(node.toPrettyString());
		}
	}
}
