/*
 * Provides the "rdpSimple" data store type for RdpDirectStore, an RDP connection given by a host,
 * port, identity, optional gateway and free-form additional options. The host comes either from a
 * typed address or from an associated host store, and that choice drives the search terms, the
 * display parent and the information line. A gateway other than the local machine enables a
 * singleton session, a tunnel whose local port appears in the information line and which is
 * started before each launch. The dialog collects every field into properties and binds a builder
 * that turns them back into a new RdpDirectStore.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.comp.base.TextAreaComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.SingletonSessionStoreProvider;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreComboChoiceComp;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.base.host.HostAddressGatewayStore;
import io.miraria.ext.base.host.HostAddressStore;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public final class RdpSimpleProvider implements DataStoreProvider, SingletonSessionStoreProvider {

    @Override
    public FailableRunnable<Exception> launchBrowser(BrowserFullSessionModel model, DataStoreEntry store, BooleanProperty busy) {
        return launch(store);
    }

    @Override
    public boolean supportsSession(SingletonSessionStore<?> store) {
        // A session is supported only when a gateway is set and it is not the local machine; a
        // direct connection from the local machine needs no tunnel.
        var s = (RdpDirectStore) store.asNeeded();
        return s.getGateway() != null && !s.getGateway().get().equals(DataStorage.get().local());
    }

    @Override
    public boolean showToggleWhenInactive(SingletonSessionStore<?> store) {
        return false;
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        // The binding is recomputed whenever the entry cache or the active language changes, so
        // the status and translated words stay current.
        return Bindings.createStringBinding(
                () -> {
                    var store = (RdpDirectStore) sec.getWrapper().getEntry().getStore()
                            .asNeeded();
                    String host;
                    // An associated host store takes precedence over a typed host; if its address
                    // is empty, host stays null and the user@host part is left out.
                    if (store.getAssociatedHost() != null) {
                        var hostAddress = ((HostAddressStore) store.getAssociatedHost().getStore()).getHostAddress();
                        host = !hostAddress.isEmpty() ? hostAddress.get() : null;
                    } else {
                        host = store.getHost();
                    }
                    // A domain prefix is removed from a fixed username: "CORP\alice" becomes
                    // "alice", and the split limit of 2 keeps any further backslashes in the user
                    // part.
                    var username = store.getIdentity().unwrap().getUsername().getFixedUsername().map(s -> {
                        var parts = s.split("\\\\", 2);
                        return parts.length > 1 ? parts[1] : parts[0];
                    }).orElse(null);
                    // With user alice and host srv01 this gives "alice@srv01"; without a fixed
                    // user only the formatted host is shown.
                    var info = host != null
                            ? (username != null ? username + "@" : "")
                                            + DataStoreFormatter.formatHostName(host, Integer.MAX_VALUE)
                            : null;

                    var tunnel = store.getSession();
                    // With a running tunnel on local port 50123 and store port 3389 this reads
                    // "localhost:50123 <- :3389"; without a session no address is shown.
                    var address = tunnel != null ? "localhost:" + tunnel.getLocalPort() + " <- :" + store.getPort() : null;
                    // A running session shows "active", a session that is enabled but not yet
                    // running shows "starting", and otherwise no status is shown.
                    var status = store.isSessionRunning() ? AppI18n.get("active") : (store.isSessionEnabled() ? AppI18n.get("starting") : null);
                    return new StoreStateFormat(
                            List.of(),
                            info,
                            address,
                            status
                    ).format();
                },
                sec.getWrapper().getCache(),
                AppI18n.activeLanguage());
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.RDP;
    }

    @Override
    public String getId() {
        return "rdpSimple";
    }

    @Override
    public int getOrderPriority() {
        return 1;
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(RdpDirectStore.class);
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry store) {
        // Steps run in order: any needed session is started first, then the config is retrieved,
        // turned into a launch connection and launched.
        return () -> {
            var s = (RdpDirectStore) store.getStore();
            s.startSessionIfNeeded();
            var config = s.retrieveConfig();
            var conn = s.createLaunchConnectionConfig(config);
            s.launchConfig(conn, false, true);
        };
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var s = (RdpDirectStore) store.asNeeded();
        // Stores that use an associated host instead of a typed address have no searchable terms.
        if (s.getHost() == null) {
            return List.of();
        }

        return List.of(s.getHost());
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
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        var st = (RdpDirectStore) p.getValue();
        // The combo value holds either a typed host string or a reference to a host store, taken
        // from the existing store.
        var hostAddress = new SimpleObjectProperty<>(StoreComboChoiceComp.ComboValue.of(
                st.getHost(),
                st.getAssociatedHost()
        ));
        // Without a saved gateway the dialog starts with the local machine selected.
        var gateway = new SimpleObjectProperty<DataStoreEntryRef<NetworkTunnelStore>>(
                st.getGateway() != null
                        ? st.getGateway()
                        : DataStorage.get().local().ref().asNeeded());
        // The value is true when no host is picked or when the picked store is a
        // HostAddressGatewayStore; a typed host has no reference and gives false.
        var showGateway = BindingsHelper.map(hostAddress, val -> {
            return val == null || (val.getRef() != null && val.getRef().getStore() instanceof HostAddressGatewayStore);
        });
        var port = new SimpleObjectProperty<Integer>(st.getPort());

        var additionalOptions = new SimpleStringProperty(st.getAdditionalOptions());

        var id = new SimpleObjectProperty<>(st.getIdentity());
        var identityChoiceBuilder = new IdentityChoiceBuilder(
                id,
                true,
                true,
                true,
                false,
                false,
                false,
                "rdpUsername",
                "rdpPasswordAuthentication");
        var identityBuilder = identityChoiceBuilder.build();

        // The first lambda shows a store by its host address, or null when it has none, and the
        // filter excludes the local machine from the host choices.
        var hc = new StoreComboChoiceComp<>(
                        h -> {
                            var s = h.getHostAddress();
                            return s != null && !s.isEmpty() ? s.get() : null;
                        },
                        store,
                        hostAddress,
                        HostAddressStore.class,
                        s -> {
                            return !s.get().equals(DataStorage.get().local());
                        },
                        StoreViewState.get().getAllConnectionsCategory(),
                        false);

        // Host, gateway and port are each marked nonNull, while the identity section and
        // additional options follow without that requirement.
        var builder = new OptionsBuilder()
                .nameAndDescription("rdpDirectHost")
                .addComp(hc, hostAddress)
                .nonNull()
                .nameAndDescription("gateway")
                .addComp(
                        new StoreChoiceComp<>(
                                store,
                                gateway,
                                NetworkTunnelStore.class,
                                s -> {
                                    return !s.get().equals(DataStorage.get().local());
                                },
                                StoreViewState.get().getAllConnectionsCategory()),
                        gateway)
                .nonNull()
                .hide(showGateway)
                .name("port")
                .description("rdpPortDescription")
                .addInteger(port)
                .nonNull()
                .sub(identityBuilder, id)
                .nameAndDescription("rdpAdditionalOptions")
                .documentationLink(DocumentationLink.RDP_ADDITIONAL_OPTIONS)
                .addComp(new TextAreaComp(additionalOptions, false), additionalOptions);

        // The combo value is split back into its typed host and its store reference, and a null
        // combo leaves both fields null.
        builder.bind(
                () -> RdpDirectStore.builder()
                        .host(hostAddress.get() != null ? hostAddress.get().getManualHost() : null)
                        .associatedHost(hostAddress.get() != null ? hostAddress.get().getRef() : null)
                        .gateway(gateway.get())
                        .port(port.get())
                        .identity(id.getValue())
                        .additionalOptions(additionalOptions.get())
                        .build(),
                p);
        return builder.buildDialog();
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var s = (RdpDirectStore) store.getStore().asNeeded();
        // Stores with an associated host are listed under that host's entry; stores with a typed
        // address have no display parent.
        if (s.getAssociatedHost() != null) {
            return s.getAssociatedHost().get();
        } else {
            return null;
        }
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:rdp_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // New stores default to the local machine as gateway, the standard RDP port 3389 and an
        // identity derived from the category.
        return RdpDirectStore.builder()
                .gateway(DataStorage.get().local().ref())
                .port(3389)
                .identity(IdentityValue.ofCategory(category))
                .build();
    }
}
