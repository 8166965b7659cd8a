/*
 * Connects `SshConfigHostStore` to the user interface. Each host is shown under its config file
 * entry. The edit dialog exposes the identity and two advanced toggles, jump server and limited
 * system, and rebuilds the store from them while keeping its config reference and host entry. The
 * provider also supplies the help link, the icon, the summary text and the id that matches the
 * store's JSON type name.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.OptionsBuilder;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public final class SshConfigHostStoreProvider extends AbstractStoreProvider {

	@Override
	public DocumentationLink getHelpLink() {
		return DocumentationLink.SSH_CONFIG;
	}

	@Override
	public DataStoreEntry getDisplayParent(DataStoreEntry store) {
		// Uses the parent config file entry, so hosts are listed under the file they came from.
		var parent = ((SshConfigHostStore) store.getStore()).getConfig().get();
		return parent;
	}

	@Override
	public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
		SshConfigHostStore p = (SshConfigHostStore) store.getValue();
		// The properties are seeded from the current store, with null booleans shown as off.
		var identity = new SimpleObjectProperty<>(p.getIdentity());
		var dontInteract = new SimpleBooleanProperty(
				p.getDontInteractWithSystem() != null ? p.getDontInteractWithSystem() : false);
		var jumpServer = new SimpleBooleanProperty(p.getJumpServer() != null ? p.getJumpServer() : false);

		var more = new OptionsBuilder()
				.nameAndDescription("useAsJumpServer")
				.longDescription(DocumentationLink.SSH_JUMP_SERVERS)
				.addToggle(jumpServer)
				.nameAndDescription("limitedSystem")
				.longDescription(DocumentationLink.SSH_LIMITED)
				.addToggle(dontInteract);

		// Each bound change builds a new store from the current property values; `forwardX11` is
		// not passed, so it is null in the rebuilt store.
		return new OptionsBuilder()
				.sub(IdentityChoiceBuilder.ssh(null, identity, false), identity)
				.subAdvanced(more)
				.bind(
						() -> SshConfigHostStore.builder()
								.config(p.getConfig())
								.hostEntry(p.getHostEntry())
								.identity(identity.get())
								.dontInteractWithSystem(dontInteract.get())
								.jumpServer(jumpServer.get())
								.build(),
						store)
				.buildDialog();
	}

	@Override
	public String summaryString(StoreEntryWrapper wrapper) {
		// Delegates the summary to the store's own `toSummary`.
		return wrapper.getEntry().getStore().<SshConfigHostStore>asNeeded().toSummary();
	}

	@Override
	public String getDisplayIconFileName(DataStore store) {
		return "proc:sshConfig_icon.svg";
	}

	@Override
	public String getId() {
		// Same string as the `JsonTypeName` on `SshConfigHostStore`.
		return "sshConfigHost";
	}

	@Override
	public List<Class<?>> getStoreClasses() {
		return List.of(SshConfigHostStore.class);
	}

	@Override
	public DataStoreCreationCategory getCreationCategory() {
		// Returns null instead of any creation category.
		return null;
	}
}
