/*
 * Registers the direct VNC connection type with the application. It creates default VncDirectStore
 * instances, builds the edit dialog that produces them, formats the status line and entry toggle
 * shown in the connection list, and launches an external VNC client. Launching starts the store's
 * tunnel session first, so the client is handed either the remote host and port or the local end
 * of the tunnel. The browser launch and the activate action both reuse the same launch runnable.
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
import io.miraria.app.ext.SingletonSessionStoreProvider;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.OptionsBuilder;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.app.vnc.ExternalVncClient;
import io.miraria.app.vnc.VncLaunchConfig;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

/**
 * Holds no fields; each method derives its result from the section, entry or property passed in.
 */
public final class VncDirectStoreProvider implements DataStoreProvider, SingletonSessionStoreProvider {

    @Override
    public StoreEntryComp customEntryComp(StoreSection section, boolean forceLarge) {
        // The toggle is shown only when the gateway differs from the local machine's entry and the
        // session is enabled; the binding is recomputed whenever the entry wrapper's cache
        // changes.
        StoreToggleComp top = createToggleComp(section);
        top.setCustomVisibility(Bindings.createBooleanBinding(
                () -> {
                    var store = section.getWrapper()
                            .getEntry()
                            .getStore()
                            .<VncDirectStore>asNeeded();
                    var remote = !store.getGateway().equals(DataStorage.get().local().ref());
                    var direct = store.isSessionEnabled();
                    return remote && direct;
                },
                section.getWrapper().getCache()));
        return StoreEntryComp.create(section, top, forceLarge);
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return Bindings.createStringBinding(
                () -> {
                    var store = section.getWrapper()
                            .getEntry()
                            .getStore()
                            .<VncDirectStore>asNeeded();
                    // Reads the identity without a null check, so this line assumes every listed
                    // entry has one.
                    var fixedUsername = store.getIdentity().unwrap().getUsername().getFixedUsername();
                    var user = fixedUsername.isPresent() ? fixedUsername.get() + "@" : "";
                    // Example: fixed user admin, host example-host, a session on local port 40123
                    // and port 5900 give admin@example-host and localhost:40123 <- :5900; without
                    // a fixed user the prefix is empty, and without a session the tunnel part is
                    // null.
                    var base = user + DataStoreFormatter.formatHostName(store.getHost(), Integer.MAX_VALUE);
                    var session = store.getSession();
                    var localTunnel
                            = session != null ? "localhost:" + session.getLocalPort() + " <- :" + store.getPort() : null;
                    // A running session shows the active label, an enabled one not yet running
                    // shows starting, and otherwise no state; both labels come from AppI18n, which
                    // is why the binding also depends on the active language.
                    var active = store.isSessionRunning() ? AppI18n.get("active") : store.isSessionEnabled() ? AppI18n.get("starting") : null;
                    return new StoreStateFormat(null, base, localTunnel, active).format();
                },
                section.getWrapper().getCache(),
                AppI18n.activeLanguage());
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
    public String getId() {
        return "vncDirect";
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
            // The session is started before the effective host and port are read, because those
            // values point at the tunnel only once a session exists.
            var store = entry.getStore().<VncDirectStore>asNeeded();
            store.startSessionIfNeeded();
            var name = DataStorage.get().getStoreEntryDisplayName(entry);
            ExternalVncClient.launchClient(new VncLaunchConfig(
                    name,
                    store.getEffectiveHost(),
                    store.getEffectivePort(),
                    entry.ref().asNeeded(), null));
        };
    }

    @Override
    public FailableRunnable<Exception> launchBrowser(
            BrowserFullSessionModel model,
            DataStoreEntry entry,
            BooleanProperty busy) {
        // Delegates to launch, so opening from the browser starts the same external client.
        return launch(entry);
    }

    @Override
    public FailableRunnable<Exception> activateAction(DataStoreEntry entry) {
        return launch(entry);
    }

    @Override
    public String displayName(DataStoreEntry entry) {
        return entry.getName();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        // The property must hold a VncDirectStore; the cast throws otherwise.
        var v = (VncDirectStore) p.getValue();

        // Seeded through getGateway, so a store with no gateway opens the dialog with the local
        // machine selected.
        SimpleObjectProperty<DataStoreEntryRef<NetworkTunnelStore>> tunnel =
                new SimpleObjectProperty<>(v.getGateway());
        SimpleObjectProperty<String> host = new SimpleObjectProperty<>(v.getHost());
        SimpleObjectProperty<Integer> port = new SimpleObjectProperty<>(v.getPort());
        SimpleObjectProperty<IdentityValue> credentials = new SimpleObjectProperty<>(v.getIdentity());

        var credentialsPrompt =
                new IdentityChoiceBuilder(
                        null,
                        credentials,
                        true,
                        false,
                        true,
                        false,
                        false,
                        "vncUsername",
                        "vncPassword")
                        .build();

        // Each of the four inputs is followed by nonNull, marking host, gateway, port and
        // credentials as required.
        var b = new OptionsBuilder()
                .nameAndDescription("vncHost")
                .addString(host)
                .nonNull()
                .nameAndDescription("gateway")
                .addComp(
                        StoreChoiceComp.other(
                                tunnel, NetworkTunnelStore.class, null, StoreViewState.get().getAllConnectionsCategory()),
                        tunnel)
                .nonNull()
                .name("port")
                .description("vncPortDescription")
                .addInteger(port)
                .nonNull()
                .sub(credentialsPrompt, credentials)
                .nonNull()
                .bind(
                        () -> {
                            // VncDirectStore is immutable, so each edit builds a new instance from
                            // the current property values and stores it in p.
                            return VncDirectStore.builder()
                                    .host(host.get())
                                    .gateway(tunnel.get())
                                    .port(port.get())
                                    .identity(credentials.get())
                                    .build();
                        },
                        p);
        return b.buildDialog();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:vnc_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // Host is left unset, so a default store fails checkComplete until a host is entered; 5900
        // is the standard VNC port.
        return VncDirectStore.builder()
                .gateway(DataStorage.get().local().ref())
                .port(5900)
                .identity(IdentityValue.ofCategory(category))
                .build();
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        // The only store class this provider handles.
        return List.of(VncDirectStore.class);
    }
}
