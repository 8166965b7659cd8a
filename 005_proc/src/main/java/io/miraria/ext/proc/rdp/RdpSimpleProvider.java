/*
 * Registers the "rdpSimple" store kind for RdpDirectStore: a host and port reached through a
 * network tunnel gateway, an optional identity, and free-form additional options. Stores of this
 * kind also have a singleton session that can be toggled from the entry. Launching starts that
 * session if needed, then builds and launches the connection config. The entry's toggle and
 * information string are bindings that recompute whenever the entry's cache changes.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.TextAreaComp;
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
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.OptionsBuilder;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.core.FailableRunnable;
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
    public FailableRunnable<Exception> launchBrowser(
            BrowserFullSessionModel model, DataStoreEntry entry, BooleanProperty busy) {
        return launch(entry);
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection sec, boolean preferLarge) {
        // The session toggle is shown only when the gateway is not the local machine and the
        // session is enabled. It is reevaluated whenever the wrapper's cache changes.
        var toggle = createToggleComp(sec);
        toggle.setCustomVisibility(Bindings.createBooleanBinding(
                () -> {
                    var store = sec.getWrapper().getEntry().getStore().<RdpDirectStore>asNeeded();
                    return !store.getGateway().equals(DataStorage.get().local().ref())
                            && store.isSessionEnabled();
                },
                sec.getWrapper().getCache()));
        return StoreEntryComp.create(sec, toggle, preferLarge);
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        // Recomputed on cache changes and on language changes, since the status text is localized.
        return Bindings.createStringBinding(
                () -> {
                    var store = sec.getWrapper().getEntry().getStore().<RdpDirectStore>asNeeded();
                    // A fixed username gets an "@" suffix, and with no fixed user the prefix is
                    // empty. For user alice and host srv, the address is "alice@srv".
                    var user = store.getIdentity()
                            .unwrap()
                            .getUsername()
                            .getFixedUsername()
                            .map(s -> s + "@")
                            .orElse("");
                    var host = DataStoreFormatter.formatHostName(store.getHost(), Integer.MAX_VALUE);
                    var address = user + host;
                    var session = store.getSession();
                    // The local part appears only while a session object exists. For local port
                    // 50000 and store port 3389, it reads "localhost:50000 <- :3389".
                    String local = session != null
                            ? "localhost:" + session.getLocalPort() + " <- :" + store.getPort()
                            : null;
                    // A running session shows as active, an enabled one that is not running yet
                    // shows as starting, and otherwise no status is shown.
                    String status = store.isSessionRunning()
                            ? AppI18n.get("active")
                            : store.isSessionEnabled() ? AppI18n.get("starting") : null;
                    return new StoreStateFormat(null, address, local, status).format();
                },
                sec.getWrapper().getCache(),
                AppI18n.activeLanguage());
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
        return () -> {
            // A plain cast is used here, unlike the asNeeded calls elsewhere, so any other store
            // type throws a ClassCastException when the runnable runs.
            var store = (RdpDirectStore) entry.getStore();
            // The session is started before the config is retrieved and launched, so any tunnel it
            // sets up is already running when the connection begins.
            store.startSessionIfNeeded();
            var config = store.createLaunchConnectionConfig(store.retrieveConfig());
            store.launchConfig(config, false, true);
        };
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var auth = store.<RdpDirectStore>asNeeded();
        // Only the host name is searchable, not the gateway or the user.
        return List.of(auth.getHost());
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper wrapper) {
        // The state display always shows SUCCESS, whatever the session state.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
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
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var value = store.getValue().<RdpDirectStore>asNeeded();
        // Each property starts from the current store's value, so reopening the dialog keeps what
        // was entered before.
        var gateway = new SimpleObjectProperty<DataStoreEntryRef<NetworkTunnelStore>>(value.getGateway());
        var host = new SimpleStringProperty(value.getHost());
        var port = new SimpleObjectProperty<>(value.getPort());
        var additional = new SimpleStringProperty(value.getAdditionalOptions());
        var identity = new SimpleObjectProperty<IdentityValue>(value.getIdentity());

        var identityChoice = new IdentityChoiceBuilder(
                        null,
                        identity,
                        true,
                        true,
                        true,
                        false,
                        false,
                        "rdpUsername",
                        "rdpPasswordAuthentication")
                .build();

        // Host and port share one nested group, and both are required.
        var tunnel = new OptionsBuilder()
                .name("host")
                .addString(host)
                .nonNull()
                .name("port")
                .addInteger(port)
                .nonNull();
        // The gateway can be any NetworkTunnelStore across all connection categories, and it is
        // required. The additional options are optional and edited as free text.
        return new OptionsBuilder()
                .nameAndDescription("address")
                .sub(tunnel)
                .nameAndDescription("gateway")
                .addComp(
                        StoreChoiceComp.other(
                                gateway,
                                NetworkTunnelStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        gateway)
                .nonNull()
                .sub(identityChoice, identity)
                .nameAndDescription("rdpAdditionalOptions")
                .longDescription(DocumentationLink.RDP_ADDITIONAL_OPTIONS)
                .addComp(new TextAreaComp(additional, false), additional)
                .bind(
                        () -> {
                            // Each bind call builds a new store from every property, additional
                            // options included, and writes it back to the store property.
                            return RdpDirectStore.builder()
                                    .gateway(gateway.get())
                                    .host(host.get())
                                    .port(port.get())
                                    .identity(identity.getValue())
                                    .additionalOptions(additional.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:rdp_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // New stores default to the local machine as the gateway, port 3389 and an identity taken
        // from the category, and they have no host until the user enters one.
        return RdpDirectStore.builder()
                .gateway(DataStorage.get().local().ref())
                .port(3389)
                .identity(IdentityValue.ofCategory(category))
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
