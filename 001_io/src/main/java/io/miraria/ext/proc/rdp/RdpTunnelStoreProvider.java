/*
 * Plugs the tunnelled RDP store into the app: how its entries are launched, edited, shown and
 * created. launch and launchBrowser both start the store's session before building the connection
 * config, because that config needs the session's local port. guiDialog keeps one JavaFX property
 * per store field and rebuilds a whole RdpTunnelStore from them through bind. Since the store's
 * fields are final, each edit yields a new store object. informationString formats the entry's
 * summary line and recomputes it when the entry's cache or the active language changes.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.comp.base.TextAreaComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.SingletonSessionStoreProvider;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.base.host.HostAddressStore;
import io.miraria.ext.base.host.HostAddressTunnelStore;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public final class RdpTunnelStoreProvider implements SingletonSessionStoreProvider {

    @Override
    public FailableRunnable<Exception> launchBrowser(
            BrowserFullSessionModel model, DataStoreEntry entry, BooleanProperty busy) {
        // The browser model and busy flag are not used, so opening from the browser launches
        // exactly as launch does.
        return launch(entry);
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.RDP;
    }

    @Override
    public int getOrderPriority() {
        return -1;
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        return () -> {
            var store = (RdpTunnelStore) entry.getStore().asNeeded();
            store.startSessionIfNeeded();
            var sc = store.getSession().getShellControl();
            // The license is checked only when the session exposes a shell control.
            if (sc != null) {
                sc.checkLicenseOrThrow();
            }
            // Built after the session start because retrieveConfig writes the local tunnel port
            // into the full address.
            var modConfig = store.createLaunchConnectionConfig(store.retrieveConfig());
            store.launchConfig(modConfig, false, true);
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
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var st = (RdpTunnelStore) store.getStore().asNeeded();
        // Entries appear under their tunnel host, and one without a host yet sits under the local
        // machine entry.
        return st.getTunnelHost() != null ? st.getTunnelHost().get() : DataStorage.get().local();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var rdpStore = (RdpTunnelStore) store.getValue();
        // Each property starts from the current store's value, so an existing entry opens with its
        // fields filled in.
        var host = new SimpleObjectProperty<>(rdpStore.getTunnelHost());
        var port = new SimpleObjectProperty<>(rdpStore.getPort());
        var additionalOptions = new SimpleStringProperty(rdpStore.getAdditionalOptions());
        var identity = new SimpleObjectProperty<>(rdpStore.getIdentity());

        var identityChoice = new IdentityChoiceBuilder(
                        identity, true, false, false, false, false, false, "rdpTunnelUsername", "rdpPasswordAuthentication")
                .build();

        // Host and port are marked non-null here, matching what checkComplete demands of the built
        // store.
        return new OptionsBuilder()
                .nameAndDescription("rdpTunnelHost")
                .documentationLink(DocumentationLink.RDP_TUNNEL_HOST)
                .addComp(
                        new StoreChoiceComp<>(
                                entry,
                                host,
                                HostAddressTunnelStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        host)
                .nonNull()
                .name("port")
                .description("vncPortDescription")
                .addInteger(port)
                .nonNull()
                .sub(identityChoice, identity)
                .nameAndDescription("rdpAdditionalOptions")
                .documentationLink(DocumentationLink.RDP_ADDITIONAL_OPTIONS)
                .addComp(new TextAreaComp(additionalOptions, false), additionalOptions)
                .bind(
                        () -> {
                            // Runs for each bound change and builds a fresh store from the current
                            // property values. A missing port stays null here; the 3389 fallback
                            // only applies when a session is created.
                            return RdpTunnelStore.builder()
                                    .tunnelHost(host.get())
                                    .port(port.get())
                                    .identity(identity.get())
                                    .additionalOptions(additionalOptions.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return Bindings.createStringBinding(
                () -> {
                    var store =
                            (RdpTunnelStore) section.getWrapper().getEntry().getStore().asNeeded();
                    // A tunnel host that is not an address store is shown as a question mark.
                    var host = (store.getTunnelHost().getStore()) instanceof HostAddressStore a
                            ? a.getHostAddress().get()
                            : "?";
                    var user = store.getUser();
                    // A domain-qualified user such as CORP\admin is split at its first backslash,
                    // so the line reads admin@server:3389. A user without a backslash is shown as
                    // is, and no user drops the prefix entirely.
                    var parts = user != null ? user.split("\\\\", 2) : null;
                    var cleanedUser = parts == null ? null : parts.length > 1 ? parts[1] : parts[0];
                    var text =
                            (cleanedUser != null ? cleanedUser + "@" : "")
                                    + DataStoreFormatter.formatHostName(host, Integer.MAX_VALUE)
                                    + ":" + store.getPort();

                    var details = describeTunnel(store);
                    // A running session shows as active. One that is enabled but not yet running
                    // shows as starting, and anything else as inactive.
                    var state = store.isSessionRunning()
                            ? AppI18n.get("active")
                            : store.isSessionEnabled()
                                    ? AppI18n.get("starting")
                                    : AppI18n.get("inactive");

                    return new StoreStateFormat(
                                    List.of(), text, details, state)
                            .format();
                },
                section.getWrapper().getCache(),
                AppI18n.activeLanguage());
    }

    @Override
    public DataStore defaultStore(DataStoreCategory cat) {
        // New entries start on port 3389, with the identity derived from the category they are
        // created in.
        return RdpTunnelStore.builder()
                .port(3389)
                .identity(IdentityValue.ofCategory(cat))
                .build();
    }

    @Override
    public String getId() {
        return "rdpTunnel";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(RdpTunnelStore.class);
    }

    protected String describeTunnel(RdpTunnelStore store) {
        // With a session on local port 50123 and store port 3389, this yields ":50123 <- :3389".
        // Without a session, the localized word for tunnel is shown instead.
        var session = store.getSession();
        return session != null
                ? ":" + session.getLocalPort() + " <- " + ":" + store.getPort()
                : AppI18n.get("tunnel");
    }
}
