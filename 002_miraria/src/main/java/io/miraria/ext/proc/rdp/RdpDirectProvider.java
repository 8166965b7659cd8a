/*
 * Connects the app to remote desktops over RDP, using either a typed host or a linked host entry,
 * and covers how such an entry is shown, searched, launched and edited. Both launch paths share
 * launch(), which starts a session if needed, asks for extra login data, builds a connection
 * config and hands it to the store. The edit dialog keeps host, port, identity, gateway and extra
 * options in separate JavaFX properties, and its bind step builds a new RdpDirectStore from their
 * current values. A tunnel session is offered only when the store's effective gateway reports that
 * it needs a tunnel.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.comp.base.TextAreaComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.creation.StoreComboChoiceComp;
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.store.HostAddressStore;
import io.miraria.app.ext.LocalStore;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.SingletonSessionStoreProvider;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FailableRunnable;
import io.miraria.app.ext.GuiDialog;
import io.miraria.ext.base.host.HostAddressGatewayStore;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.DataStoreChooser;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class RdpDirectProvider implements DataStoreProvider, SingletonSessionStoreProvider {
	@Override
	public FailableRunnable<Exception> launchBrowser(
			BrowserFullSessionModel model, DataStoreEntry entry, BooleanProperty busy) {
		return launch(entry);
	}

	@Override
	public boolean supportsSession(SingletonSessionStore<?> store) {
		// The store is assumed to be an RdpDirectStore. Any case without an effective gateway, or
		// with a gateway whose store does not require a tunnel, gets no session support.
		var r = (RdpDirectStore) store.asNeeded();
		if (r.getEffectiveNetworkGateway() != null
				&& r.getEffectiveNetworkGateway().getStore().requiresTunnel()) {
			return true;
		}

		return false;
	}

	@Override
	public boolean showToggleWhenInactive(SingletonSessionStore<?> store) {
		return false;
	}

	@Override
	public StoreEntryInformation buildInformation(StoreSection section) {
		var store = (RdpDirectStore) section.getEntry().getStore().asNeeded();
		String host;
		// A linked host takes precedence over the typed host. If the linked host has no address
		// yet, host stays null.
		if (store.getAssociatedHost() != null) {
			var address = store.getAssociatedHost().getStore().getHostAddress();
			host = !address.isEmpty() ? address.get() : null;
		} else {
			host = store.getHost();
		}
		// Drops a domain prefix at the first backslash, so "CORP\alice" becomes "alice" and
		// "alice" stays "alice". Without a fixed username the auth badge gets null.
		var auth = store.getIdentity().unwrap().getUsername().getFixedUsername()
				.map(u -> {
                    var split = u.split("\\\\", 2);
		            return split.length > 1 ? split[1] : split[0];
                })
				.orElse(null);
		// Integer.MAX_VALUE is passed as the length limit. Host "srv01" on port 3389 gives
		// "srv01:3389".
		var shortAddress = DataStoreFormatter.formatHostName(host, Integer.MAX_VALUE) + ":" + store.getPort();
		var session = store.getSession();
		// Only set while a session object exists. With local port 51000 and port 3389 it reads
		// "localhost:51000 <- :3389".
		var tunnelInfo = session != null ? "localhost:" + session.getLocalPort() + " <- :" + store.getPort() : null;
		// A running session shows "active", and an enabled but not yet running one shows
		// "starting". If neither holds, the status is null.
		var sessionStatus =
				store.isSessionRunning() ? AppI18n.get("active") : store.isSessionEnabled() ? AppI18n.get("starting") : null;
		return StoreEntryInformation.of(
				StoreEntryBadge.ofAuth(auth),
				StoreEntryBadge.ofStaticAddress(store.getAssociatedHost() != null ? null : shortAddress),
				StoreEntryBadge.ofSetting(store.getAssociatedHost() != null ? ":" + store.getPort() : null),
				StoreEntryBadge.ofSetting(tunnelInfo),
				StoreEntryBadge.ofRunningState(sessionStatus, store.isSessionRunning(), !store.isSessionEnabled()));
	}

	@Override
	public DocumentationLink getHelpLink() {
		return DocumentationLink.RDP;
	}

	@Override
	public int getOrderPriority() {
		return 1;
	}

	@Override
	public FailableRunnable<Exception> launch(DataStoreEntry entry) {
		// Work is deferred to the returned runnable. Inside it the session is started first, then
		// extra login config is queried and turned into a launch config.
		return () -> {
			var store = (RdpDirectStore) entry.getStore();
			store.startSessionIfNeeded();
			var login = store.queryAdditionalConfig();
			var config = store.createLaunchConnectionConfig(login);
			store.launchConfig(config, false);
		};
	}

	@Override
	public List<String> getSearchableTerms(DataStore store) {
		var r = store.<RdpDirectStore>asNeeded();
		// Entries that use only a linked host have no typed host and so give no search terms.
		if (r.getHost() == null) {
			return List.of();
		}

		return List.of(r.getHost());
	}

	@Override
	public DataStoreCreationCategory getCreationCategory() {
		return DataStoreCreationCategory.DESKTOP;
	}

	@Override
	public DataStoreUsageCategory getUsageCategory() {
		return DataStoreUsageCategory.DESKTOP;
	}

	@Override
	public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
		var rdpStore = (RdpDirectStore) store.getValue();
		// The combo value holds either the typed host or the linked host reference, matching the
		// store's two host fields.
		ObjectProperty<StoreComboChoiceComp.ComboValue<HostAddressStore>> comboProperty =
				new SimpleObjectProperty<>(StoreComboChoiceComp.ComboValue.of(rdpStore.getHost(), rdpStore.getAssociatedHost()));
		ObjectProperty<DataStoreEntryRef<DataStore>> proxy =
                new SimpleObjectProperty<>(rdpStore.getGateway());
		// True when the chosen host is a HostAddressGatewayStore with a non-local tunnel gateway,
		// since that host already brings its own route. A null combo also counts as true. The
		// result hides the gateway options below.
		var hostGatewayNotLocal = BindingsHelper.map(comboProperty, ref -> {
			if (ref == null)
				return true;

			if (ref.getRef() == null) {
				return false;
			}

			if (!(ref.getRef().getStore() instanceof HostAddressGatewayStore t)) {
				return false;
			}

			if (t.getTunnelGateway() == null || t.getTunnelGateway().getStore() instanceof LocalStore) {
				return false;
			}

			return true;
		});
		var portProperty = new SimpleObjectProperty<>(rdpStore.getPort());
		var advancedProperty = new SimpleStringProperty(rdpStore.getAdditionalOptions());
		var identityProperty = new SimpleObjectProperty<>(rdpStore.getIdentity());
		var identityOptions = new IdentityChoiceBuilder(
						identityProperty,
                        model.getSyncable(),
                        true,
                        true,
                        true,
						false,
                        false,
						"rdpUsername", "rdpPasswordAuthentication")
				.build();

		var hostChoice = new StoreComboChoiceComp<>(
				h -> {
					var r = h.getHostAddress();
					if (r == null || r.isEmpty()) {
						return null;
					}

					return r.get();
				},
				model.getExistingEntry(),
				comboProperty,
				HostAddressStore.class,
				ref -> {
					// The local machine entry cannot be picked as an RDP target.
					if (!ref.get().equals(DataStorage.get().local())) {
						return true;
					}
					return false;
				},
				StoreViewState.get().getAllConnectionsCategory(), false);
		var proxyOptions = new OptionsBuilder()
				.nameAndDescription("rdpGateway")
				.addComp(
						new StoreChoiceComp<>(
										model.getExistingEntry(),
										proxy,
										DataStore.class,
										ref1 -> {
											// Gateways are limited to non-local network tunnels
											// and RDP gateway stores.
											if (ref1.get().equals(DataStorage.get().local())) {
												return false;
											}
											return ref1.getStore() instanceof NetworkTunnelStore
														|| ref1.getStore() instanceof RdpGatewayStore;
										},
										StoreViewState.get().getAllConnectionsCategory(),
										DataStoreCreationCategory.HOST),
						proxy)
				.hide(hostGatewayNotLocal)
				.nameAndDescription("rdpAdditionalOptions")
				.documentationLink(DocumentationLink.RDP_ADDITIONAL_OPTIONS)
				.addComp(new TextAreaComp(advancedProperty, false).applyStructure(struc -> {
						// The prompt shows the name:type:value line format, with lines split by
						// \r.
						struc.getTextArea().setPromptText(
								"disable wallpaper:i:1\rredirectcomports:i:0\r...\r<value_name>:<value_type>:<value>\r");
					struc.getTextArea().setPrefRowCount(5);
				}), advancedProperty);
		// Host and port are required. Gateway and extra options sit in an advanced section keyed
		// by the creation model's UUID.
		return new OptionsBuilder()
				.nameAndDescription("rdpDirectHost")
				.addComp(hostChoice, comboProperty)
				.nonNull()
				.name("port")
				.description("rdpPortDescription")
				.addInteger(portProperty)
				.nonNull()
				.sub(identityOptions, identityProperty)
				.subAdvanced(proxyOptions, model.getUuid().toString())
				.bind(
						() -> {
							// Runs on each change with the current property values. A null combo
							// leaves both host fields null, which the required check on the host
							// field catches.
							return RdpDirectStore.builder()
									.host(comboProperty.get() != null ? comboProperty.get().getManualHost() : null)
									.associatedHost(
											comboProperty.get() != null ? comboProperty.get().getRef() : null)
									.gateway(proxy.get())
									.port(portProperty.get())
									.identity(identityProperty.getValue())
                                    .additionalOptions(advancedProperty.get())
									.build();
						},
						store)
				.buildDialog();
	}

	@Override
	public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry entry) {
		// Null when a typed host is used, so such entries have no parent in the tree.
		var r = (RdpDirectStore) entry.getStore().asNeeded();
		return r.getAssociatedHost();
	}

	@Override
	public String getDisplayIconFileName(DataStore store) {
		return "proc:rdp_icon.svg";
	}

	@Override
	public DataStore defaultStore(DataStoreCategory category) {
		// New entries start on port 3389 with an identity taken from the category.
		// DataStoreChooser picks a default gateway among non-local network tunnel stores.
		return RdpDirectStore.builder()
				.port(3389)
				.identity(IdentityValue.ofCategory(category))
				.gateway(
						DataStoreChooser.chooseDefault(
								category,
								dataStore -> dataStore instanceof NetworkTunnelStore && !(dataStore instanceof LocalStore)))
				.build();
	}

	@Override
	public String getId() {
		return "rdpSimple";
	}

	@Override
	public List<Class<?>> getStoreClasses() {
		return List.of(RdpDirectStore.class);
	}
}
