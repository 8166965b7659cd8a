/*
 * Registers the RdpDirectStore type with the application: its default values, edit dialog, launch
 * action, search terms, hub list text and display parent. Launching starts the tunnel session if
 * needed, then generates and opens an RDP connection config from the store. The dialog edits
 * separate JavaFX properties, and bind assembles them into a new RdpDirectStore placed in the
 * supplied property. A session toggle is offered only when the gateway is something other than the
 * local machine.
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
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.base.host.HostAddressGatewayStore;
import io.miraria.ext.base.host.HostAddressStore;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public final class RdpDirectStoreProvider implements DataStoreProvider, SingletonSessionStoreProvider {

    @Override
    public String getId() {
        // Matches the JsonTypeName on RdpDirectStore, which ties the provider to serialized
        // entries of that type.
        return "rdpSimple";
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.RDP;
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(RdpDirectStore.class);
    }

    @Override
    public int getOrderPriority() {
        return 1;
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
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        return () -> {
            // The session is started before retrieveConfig runs, so the effective host and port it
            // reads already point at the tunnel's local end when a tunnel is used.
            var store = (RdpDirectStore) entry.getStore();
            store.startSessionIfNeeded();
            store.launchConfig(store.createLaunchConnectionConfig(store.retrieveConfig()), false, true);
        };
    }

    @Override
    public FailableRunnable<Exception> launchBrowser(BrowserFullSessionModel model, DataStoreEntry entry, BooleanProperty busy) {
        // Browser launches reuse the plain launch and ignore both the model and the busy flag.
        return launch(entry);
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        // Only a manual host name is searchable; entries that reference a host entry produce no
        // terms.
        var base = store.<RdpDirectStore>asNeeded();
        if (base.getHost() == null) {
            return List.of();
        }

        return List.of(base.getHost());
    }

    @Override
    public boolean supportsSession(SingletonSessionStore<?> store) {
        var rdp = store.<RdpDirectStore>asNeeded();
        // A gateway equal to the local machine entry needs no tunnel, so sessions are supported
        // only for a remote gateway.
        return rdp.getGateway() != null && !rdp.getGateway().get().equals(DataStorage.get().local());
    }

    @Override
    public boolean showToggleWhenInactive(SingletonSessionStore<?> store) {
        return false;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        var rdp = p.getValue().<RdpDirectStore>asNeeded();

        // The combo value holds either the manually typed host string or a reference to an
        // existing host entry.
        var host = new SimpleObjectProperty<>(StoreComboChoiceComp.ComboValue.of(rdp.getHost(), rdp.getAssociatedHost()));
        var proxy = new SimpleObjectProperty<>(
                rdp.getGateway() != null ? rdp.getGateway() : DataStorage.get().local().ref().asNeeded());
        // True when no host is chosen or when an existing entry is chosen; it is used below to
        // hide the gateway chooser in those cases.
        var hideHost = BindingsHelper.map(host, val -> val == null || val.getRef() != null);
        var port = new SimpleObjectProperty<>(rdp.getPort());
        var additionalOptions = new SimpleStringProperty(rdp.getAdditionalOptions());

        var identity = new SimpleObjectProperty<>(rdp.getIdentity());
        var identityComp = new IdentityChoiceBuilder(
                        identity,
                        true,
                        true,
                        true,
                        false,
                        false,
                        "rdpUsername",
                        "rdpPasswordAuthentication")
                .build();

        // Both choosers exclude the local machine entry from their lists.
        return new OptionsBuilder()
                .nameAndDescription("rdpDirectHost")
                .addComp(
                        new StoreComboChoiceComp<>(
                                s -> s.getHostAddress().get(),
                                store,
                                host,
                                HostAddressStore.class,
                                ref -> !ref.get().equals(DataStorage.get().local()),
                                StoreViewState.get().getAllConnectionsCategory()),
                        host)
                .nonNull()
                .nameAndDescription("gateway")
                .addComp(
                        new StoreChoiceComp<>(
                                StoreChoiceComp.Mode.PROXY,
                                store,
                                proxy,
                                NetworkTunnelStore.class,
                                ref -> !ref.get().equals(DataStorage.get().local()),
                                StoreViewState.get().getAllConnectionsCategory()),
                        proxy)
                .nonNull()
                .hide(hideHost)
                .name("port")
                .description("rdpPortDescription")
                .addInteger(port)
                .nonNull()
                .sub(identityComp, identity)
                .nameAndDescription("rdpAdditionalOptions")
                .documentationLink(DocumentationLink.RDP_ADDITIONAL_OPTIONS)
                .addComp(new TextAreaComp(additionalOptions, false), additionalOptions)
                .bind(
                        () -> RdpDirectStore.builder()
                                .host(host.get() != null ? host.get().getManualHost() : null)
                                .associatedHost(host.get() != null ? host.get().getRef() : null)
                                .gateway(proxy.get())
                                .port(port.get())
                                .identity(identity.getValue())
                                .additionalOptions(additionalOptions.get())
                                .build(),
                        p)
                .buildDialog();
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var s = store.getStore().<RdpDirectStore>asNeeded();
        // A referenced host entry becomes the display parent, so the RDP entry appears under it; a
        // manual host has no parent.
        return s.getAssociatedHost() != null ? s.getAssociatedHost().get() : null;
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        // The text is recomputed when the entry's cache or the active language changes.
        return Bindings.createStringBinding(
                () -> {
                    var store = sec.getWrapper().getEntry().getStore().<RdpDirectStore>asNeeded();
                    var host = store.getAssociatedHost() != null ? store
                            .getAssociatedHost()
                            .<HostAddressGatewayStore>getStore()
                            .getHostAddress()
                            .get() : store.getHost();
                    // For example, a fixed username "admin" and host "srv" give "admin@srv"; a
                    // username that is not fixed is left out.
                    var add =
                            store.getIdentity().unwrap().getUsername().getFixedUsername().isPresent() ? store
                                            .getIdentity()
                                            .unwrap()
                                            .getUsername()
                                            .getFixedUsername()
                                            .get()
                                    + "@" : "";
                    var name = add + DataStoreFormatter.formatHostName(host, Integer.MAX_VALUE);
                    // For a session on local port 51000 with port 3389, this reads
                    // "localhost:51000 <- :3389"; without a session it stays null.
                    var active =
                            Optional.ofNullable(store.getSession()).map(s -> "localhost:" + s.getLocalPort() + " <- :" + store.getPort()).orElse(
                                    null);
                    // A running session shows as active, an enabled session that is not yet
                    // running shows as starting, and otherwise no state is shown.
                    var state = store.isSessionRunning()
                            ? AppI18n.get("active")
                            : store.isSessionEnabled() ? AppI18n.get("starting") : null;
                    return new StoreStateFormat(List.of(), name, active, state).format();
                },
                sec.getWrapper().getCache(),
                AppI18n.activeLanguage());
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:rdp_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory cat) {
        // New entries start with the local machine as gateway, the standard RDP port 3389 and an
        // identity derived from the category.
        return RdpDirectStore.builder()
                .gateway(DataStorage.get().local().ref())
                .port(3389)
                .identity(IdentityValue.ofCategory(cat))
                .build();
    }
}
