/*
 * Registers the vncDirect store type: entry badges, when a tunnel session is used, launching an
 * external VNC client, the creation dialog, defaults and search terms. Launching starts the
 * store's session first, then reads its effective host and port, so the client goes through the
 * tunnel's local end when one exists. The dialog mirrors each store field into a JavaFX property,
 * and bind rebuilds a fresh VncDirectStore from those properties into the store property.
 */
package io.miraria.ext.proc.vnc;

import io.miraria.app.browser.BrowserFullSessionModel;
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
import io.miraria.app.util.BooleanScope;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FailableRunnable;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.util.RemoteDesktopWindow;
import io.miraria.app.vnc.ExternalVncClient;
import io.miraria.app.vnc.VncLaunchConfig;
import io.miraria.ext.base.host.HostAddressGatewayStore;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.DataStoreChooser;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

public final class VncDirectStoreProvider implements DataStoreProvider, SingletonSessionStoreProvider {

    @Override
    public StoreEntryInformation buildInformation(StoreSection sec) {
        // The address comes from the associated host when one is set, null while that host has no
        // address yet, otherwise from the manual host.
        VncDirectStore vnc = sec.getEntry().getStore().asNeeded();

        var portableHost = vnc.getAssociatedHost() != null
                ? (vnc.getAssociatedHost().getStore()
                                .getHostAddress()
                                .isEmpty()
                        ? null
                        : vnc.getAssociatedHost().getStore()
                                .getHostAddress()
                                .get())
                : vnc.getHost();
        // Only a fixed username is shown; any other kind of username gives null.
        var user = vnc.getIdentity().unwrap().getUsername().getFixedUsername().orElse(null);
        // Example: host "vnc-host" and port 5900 give "vnc-host:5900".
        var displayHostName = DataStoreFormatter.formatHostName(portableHost, Integer.MAX_VALUE) + ":" + vnc.getPort();

        var session = vnc.getSession();
        // Example: local port 49152 and port 5900 give "localhost:49152 <- :5900"; the value is
        // null without a session.
        var tunnel = session != null ? "localhost:" + session.getLocalPort() + " <- :" + vnc.getPort() : null;

        // "active" while running, "starting" once enabled but not yet running, otherwise null.
        var state = vnc.isSessionRunning() ? AppI18n.get("active") : vnc.isSessionEnabled() ? AppI18n.get("starting") : null;

        // The full address badge is used only for a manual host; with an associated host, which is
        // the display parent, only the port is shown, such as ":5900".
        return StoreEntryInformation.of(
                StoreEntryBadge.ofAuth(user),
                StoreEntryBadge.ofStaticAddress(vnc.getAssociatedHost() != null ? null : displayHostName),
                StoreEntryBadge.ofSetting(vnc.getAssociatedHost() != null ? ":" + vnc.getPort() : null),
                StoreEntryBadge.ofSetting(tunnel),
                StoreEntryBadge.ofRunningState(state, vnc.isSessionRunning(), !vnc.isSessionEnabled()));
    }

    @Override
    public boolean supportsSession(SingletonSessionStore<?> store) {
        // A session is only used when the effective gateway exists and its store reports that it
        // needs a tunnel; otherwise the client connects directly.
        VncDirectStore vnc = store.asNeeded();
        return vnc.getEffectiveGateway() != null
                && vnc.getEffectiveGateway().getStore().requiresTunnel();
    }

    @Override
    public boolean showToggleWhenInactive(SingletonSessionStore<?> store) {
        // Never shows the session toggle while the session is inactive.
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
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry ref) {
        // Nests the entry under its associated host, or returns null for a manual host.
        VncDirectStore store = ref.getStore().asNeeded();
        return store.getAssociatedHost();
    }

    @Override
    public FailableRunnable<Exception> activateAction(DataStoreEntry entry) {
        // If the remote desktop window already runs a process for this entry, null is returned and
        // nothing is launched again.
        var active = RemoteDesktopWindow.get().getProcesses().stream()
                .anyMatch(process -> entry.equals(process.getEntry()));
        if (!active) {
            return launch(entry);
        } else {
            return null;
        }
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        return () -> {
            // The session is started before the effective host and port are read, so a tunnel's
            // localhost end and local port end up in the launch config.
            VncDirectStore store = entry.getStore().asNeeded();
            store.startSessionIfNeeded();

            var name = DataStorage.get().getStoreEntryDisplayName(entry);

            var config = new VncLaunchConfig(
                    name,
                    store.getEffectiveHost(),
                    store.getEffectivePort(),
                    entry.ref().asNeeded(),
                    null);
            ExternalVncClient.launchClient(config);
        };
    }

    @Override
    public FailableRunnable<Exception> launchBrowser(
            BrowserFullSessionModel browserModel, DataStoreEntry entry, BooleanProperty busy) {
        return () -> {
            // Try-with-resources ends the busy scope even when launching throws.
            if (busy != null) {
                try (var ignored = new BooleanScope(busy).start()) {
                    launch(entry).run();
                }
            } else {
                launch(entry).run();
            }
        };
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
        var vnc = (VncDirectStore) store.getValue();
        // One combo value holds either the manually typed host or a reference to a host entry.
        var host = new SimpleObjectProperty<>(StoreComboChoiceComp.ComboValue.of(vnc.getHost(), vnc.getAssociatedHost()));
        var syncTunnel = new SimpleObjectProperty<>(vnc.getGateway());
        // True when no host is chosen or the chosen host is a gateway store that brings its own
        // gateway; both the gateway option and the advanced section are hidden then.
        var hide = BindingsHelper.map(
                host,
                met -> met == null
                        || met.getRef() != null
                                && met.getRef().getStore() instanceof HostAddressGatewayStore);

        var port = new SimpleObjectProperty<>(vnc.getPort());
        var identity = new SimpleObjectProperty<>(vnc.getIdentity());
        var identityBuilder = new IdentityChoiceBuilder(
                        identity,
                        model.getSyncable(),
                        true,
                        false,
                        true,
                        false,
                        false,
                        "vncUsername",
                        "vncPassword")
                .build();
        var hostChoice = new StoreComboChoiceComp<HostAddressStore>(
                addressStore -> {
                    var addr = addressStore.getHostAddress();
                    return addr != null && !addr.isEmpty() ? addr.get() : null;
                },
                model.getExistingEntry(),
                host,
                HostAddressStore.class,
                storeEntryWrapper -> !storeEntryWrapper
                        .get()
                        .equals(DataStorage.get().local()),
                StoreViewState.get().getAllConnectionsCategory(),
                false);
        var proxyBuilder = new OptionsBuilder()
                .nameAndDescription("gateway")
                .addComp(
                        new StoreChoiceComp<>(
                                model.getExistingEntry(),
                                syncTunnel,
                                NetworkTunnelStore.class,
                                storeEntryWrapper -> !storeEntryWrapper
                                        .get()
                                        .equals(DataStorage.get().local()),
                                StoreViewState.get().getAllConnectionsCategory(),
                                DataStoreCreationCategory.HOST),
                        syncTunnel)
                .hide(hide);
        return new OptionsBuilder()
                .nameAndDescription("vncDirectHost")
                .addComp(hostChoice, host)
                .nonNull()
                .name("port")
                .description("vncPortDescription")
                .addInteger(port)
                .nonNull()
                .sub(identityBuilder, identity)
                .nonNull()
                .subAdvanced(proxyBuilder, model.getUuid().toString())
                .hide(hide)
                .bind(
                        () -> {
                            // Rebuilds the store from the current property values; host and
                            // associatedHost both come from the combo value and are null when
                            // nothing is chosen.
                            return VncDirectStore.builder()
                                    .host(host.get() != null ? host.get().getManualHost() : null)
                                    .associatedHost(host.get() != null ? host.get().getRef() : null)
                                    .gateway(syncTunnel.get())
                                    .port(port.get())
                                    .identity(identity.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:vnc_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory cat) {
        // Defaults to the standard VNC port 5900, a non-local tunnel gateway chosen from the
        // category, and the category's identity.
        return VncDirectStore.builder()
                .port(5900)
                .gateway(DataStoreChooser.chooseDefault(cat, s -> s instanceof NetworkTunnelStore && !(s instanceof LocalStore)))
                .identity(IdentityValue.ofCategory(cat))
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
        // Only a manual host yields a search term; stores using an associated host yield an empty
        // list.
        var vnc = (VncDirectStore) store.asNeeded();
        if (vnc.getHost() == null) {
            return List.of();
        }

        return List.of(vnc.getHost());
    }
}
