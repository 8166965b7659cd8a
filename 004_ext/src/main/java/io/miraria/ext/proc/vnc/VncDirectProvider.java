/*
 * Defines how direct VNC connections appear and behave in the app: their summary line, sidebar
 * parent, search terms, default values, editor dialog and launch action. Each method reads a
 * VncDirectStore from the entry or property it receives. A connection gets a tunnel session only
 * when its resolved gateway is some entry other than the local machine. Launching first starts
 * that session when needed, then gives the effective address to the external VNC client. The
 * editor dialog puts the form's properties back together into a new store whenever they change.
 */
package io.miraria.ext.proc.vnc;

import io.miraria.app.browser.BrowserFullSessionModel;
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
import io.miraria.app.util.BooleanScope;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.app.vnc.ExternalVncClient;
import io.miraria.app.vnc.VncLaunchConfig;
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
import javafx.beans.value.ObservableValue;

public final class VncDirectProvider implements DataStoreProvider, SingletonSessionStoreProvider {

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // The binding is recomputed whenever the wrapper's cache or the active language changes,
        // so session state and translated status words stay current.
        return Bindings.createStringBinding(
                () -> {
                    var p = (VncDirectStore) section.getWrapper()
                            .getEntry()
                            .getStore()
                            .asNeeded();
                    // A referenced host entry takes precedence over the manually typed host; the
                    // reference's store is cast to read its current address.
                    var address = p.getAssociatedHost() != null
                            ? ((HostAddressGatewayStore) p.getAssociatedHost().getStore()).getHostAddress().get()
                            : p.getHost();

                    var username = p.getIdentity().unwrap().getUsername().getFixedUsername();
                    var user =
                            username.isPresent()
                                    ? username.get() + "@"
                                    : "";
                    var name = user + DataStoreFormatter.formatHostName(address, Integer.MAX_VALUE);

                    var session = p.getSession();
                    // Shown only while a tunnel exists, e.g. local port 50123 forwarding to port
                    // 5900 reads "localhost:50123 <- :5900".
                    var sessionString =
                            session != null ? "localhost:" + session.getLocalPort() + " <- :" + p.getPort() : null;
                    // Running gives "active"; enabled but not yet running gives "starting";
                    // otherwise no status is shown.
                    var status = p.isSessionRunning()
                            ? AppI18n.get("active")
                            : (p.isSessionEnabled() ? AppI18n.get("starting") : null);

                    return new StoreStateFormat(List.of(), name, sessionString, status).format();
                },
                section.getWrapper().getCache(),
                AppI18n.activeLanguage());
    }

    @Override
    public boolean supportsSession(SingletonSessionStore<?> s) {
        var p = (VncDirectStore) s.asNeeded();
        // The dialog stores the local entry as the default gateway, so a gateway equal to local
        // means a direct connection with nothing to tunnel; only a remote gateway enables
        // sessions.
        if (p.getGateway() != null && !p.getGateway().get().equals(DataStorage.get().local())) {
            return true;
        }

        return false;
    }

    @Override
    public boolean showToggleWhenInactive(SingletonSessionStore<?> s) {
        return false;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.VNC;
    }

    @Override
    public int getOrderPriority() {
        return 1;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var p = (VncDirectStore) store.getStore().asNeeded();
        // Connections bound to a host entry are shown under that host; manual-host connections
        // return null.
        if (p.getAssociatedHost() != null) {
            return p.getAssociatedHost().get();
        }
        return null;
    }

    @Override
    public FailableRunnable<Exception> activateAction(DataStoreEntry store) {
        return launch(store);
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry store) {
        return () -> {
            var p = (VncDirectStore) store.getStore().asNeeded();
            // This must come before the effective host and port are read, because an open tunnel
            // changes them to localhost and the tunnel's local port.
            p.startSessionIfNeeded();
            var dn = DataStorage.get().getStoreEntryDisplayName(store);
            var config = new VncLaunchConfig(
                    dn, p.getEffectiveHost(), p.getEffectivePort(), store.ref().asNeeded(), null);
            ExternalVncClient.launchClient(config);
        };
    }

    @Override
    public FailableRunnable<Exception> launchBrowser(
            BrowserFullSessionModel model, DataStoreEntry entry, BooleanProperty busy) {
        return () -> {
            // When a busy flag is given, the launch runs inside a BooleanScope on it;
            // try-with-resources closes the scope whether the launch returns or throws.
            if (busy != null) {
                try (var b = new BooleanScope(busy).start()) {
                    launch(entry).run();
                }
            } else {
                launch(entry).run();
            }
        };
    }

    @Override
    public String displayName(DataStoreEntry entry) {
        return entry.getName();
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
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> property) {
        var p = (VncDirectStore) property.getValue();
        // The combo value holds either a typed host string or a reference to a host entry,
        // matching the store's two ways of naming its target.
        var host = new SimpleObjectProperty<>(StoreComboChoiceComp.ComboValue.of(p.getHost(), p.getAssociatedHost()));
        // A missing gateway is shown as the local entry, so the non-null check on the gateway
        // field is met for direct connections.
        var gateway =
                new SimpleObjectProperty<DataStoreEntryRef<NetworkTunnelStore>>(p.getGateway() != null ? p.getGateway() : DataStorage.get()
                        .local()
                        .ref()
                        .asNeeded());
        // True when no host is chosen or the host is a stored entry, and it is attached to the
        // gateway row below. The gateway choice is therefore shown only for a typed host.
        var portHideBinding =
                BindingsHelper.map(host, val -> val == null || (val != null && val.getRef() != null));

        var port = new SimpleObjectProperty<>(p.getPort());
        var identity = new SimpleObjectProperty<>(p.getIdentity());
        var identityProp = new IdentityChoiceBuilder(identity, true, false, true, false, false, "vncUsername", "vncPassword").build();
        // Host and gateway pickers both leave out the local entry, since neither the target nor a
        // tunnel gateway may be the local machine.
        var comp = new StoreComboChoiceComp<>(
                hostStore -> hostStore.getHostAddress().get(),
                store,
                host,
                HostAddressStore.class,
                e -> !e.get().equals(DataStorage.get().local()),
                StoreViewState.get().getAllConnectionsCategory());
        var gatewayComp = new StoreChoiceComp<>(
                StoreChoiceComp.Mode.PROXY,
                store,
                gateway,
                NetworkTunnelStore.class,
                e -> !e.get().equals(DataStorage.get().local()),
                StoreViewState.get().getAllConnectionsCategory());
        var propertiesComp = new OptionsBuilder()
                // Host
                .nameAndDescription("vncDirectHost")
                .addComp(comp, host)
                .nonNull()
                // Gateway
                .nameAndDescription("gateway")
                .addComp(gatewayComp, gateway)
                .nonNull()
                .hide(portHideBinding)
                // Port
                .name("port")
                .description("vncPortDescription")
                .addInteger(port)
                .nonNull()
                .sub(identityProp, identity)
                .nonNull();
        // Each change to the form builds a fresh store and writes it into property; only one of
        // host and associatedHost is set, depending on which kind of combo value was picked.
        return propertiesComp
                .bind(
                        () -> {
                            return VncDirectStore.builder()
                                    .host(host.get() != null
                                            ? host.get().getManualHost()
                                            : null)
                                    .associatedHost(
                                            host.get() != null
                                                    ? host.get().getRef()
                                                    : null)
                                    .gateway(gateway.get())
                                    .port(port.get())
                                    .identity(identity.get())
                                    .build();
                        },
                        property)
                .buildDialog();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:vnc_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // New connections start on 5900, the standard VNC port for display 0, with an identity
        // taken from the category.
        return VncDirectStore.builder()
                .port(5900)
                .identity(IdentityValue.ofCategory(category))
                .build();
    }

    @Override
    public String getId() {
        return "vncDirect";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(VncDirectStore.class);
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        VncDirectStore p = store.asNeeded();
        // Only a typed host is searchable; connections that reference a host entry contribute no
        // terms.
        if (p.getHost() == null) {
            return List.of();
        }

        return List.of(p.getHost());
    }
}
