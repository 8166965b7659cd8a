/*
 * Registers the store type for RDP connections reached through a tunnel host, whose session
 * exposes the remote port on a local port. A launch first starts the session if needed and checks
 * the license on its shell control when one exists, then retrieves, converts and launches the
 * config. The information string is a binding that recomputes the endpoint and session state
 * whenever the entry's cache or the active language changes. The dialog edits tunnel host, port,
 * identity and extra options in separate properties, and its bound supplier builds a new store
 * from them.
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
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.core.FailableRunnable;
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

public final class RdpTunnelProvider implements SingletonSessionStoreProvider {

    /**
     * Example: a running session on local port 50123 with store port 3389 gives "localhost:50123
     * <- :3389"; without a session the localized servicePort text is used with the port as
     * argument.
     */
    protected String describeEndpoint(RdpTunnelStore store) {
        var session = store.getSession();
        return session != null
                ? "localhost:" + session.getLocalPort() + " <- :" + store.getPort()
                : AppI18n.get("servicePort", store.getPort());
    }

    @Override
    public FailableRunnable<Exception> launchBrowser(
            BrowserFullSessionModel model, DataStoreEntry entry, BooleanProperty busy) {
        // Browser launches ignore the model and busy flag and reuse the plain launch runnable.
        return launch(entry);
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.RDP;
    }

    @Override
    public int getOrderPriority() {
        // This is -1, below the file-based RDP provider's priority of 1.
        return -1;
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        return () -> {
            var store = entry.<RdpTunnelStore>getStore().asNeeded();
            // The session has to be started first, because the next line dereferences getSession
            // without a null check.
            store.startSessionIfNeeded();
            var sc = store.getSession().getShellControl();
            // The license check runs only when the session exposes a shell control; otherwise it
            // is skipped and the launch continues.
            if (sc != null) {
                sc.checkLicenseOrThrow();
            }
            // Any exception thrown above propagates out of the runnable, so the config is never
            // launched after a failed session start or license check.
            var config = store.retrieveConfig();
            store.launchConfig(store.createLaunchConnectionConfig(config), false, true);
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
        var proxy = store.<RdpTunnelStore>getStore().asNeeded();
        // The tunnel host entry is the display parent, falling back to the local machine when no
        // tunnel host is set.
        return proxy.getTunnelHost() != null ? proxy.getTunnelHost().get() : DataStorage.get().local();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> store2) {
        // The cast assumes an RdpTunnelStore, and each field is copied into its own property so
        // that edits stay in the dialog until the supplier runs.
        var auth = ((RdpTunnelStore) store2.getValue());
        var proxy = new SimpleObjectProperty<>(auth.getTunnelHost());
        var port = new SimpleObjectProperty<Integer>(auth.getPort());
        var additionalOptions = new SimpleStringProperty(auth.getAdditionalOptions());
        var identity = new SimpleObjectProperty<>(auth.getIdentity());
        var id = new IdentityChoiceBuilder(identity, true, false, false, false, false, "rdpTunnelUsername", "rdpPasswordAuthentication")
                .build();

        // The host choice offers only HostAddressTunnelStore entries from the all-connections
        // category, and both host and port are required.
        return new OptionsBuilder()
                .nameAndDescription("rdpTunnelHost")
                .documentationLink(DocumentationLink.RDP_TUNNEL_HOST)
                .addComp(
                        StoreChoiceComp.other(
                                proxy,
                                HostAddressTunnelStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        proxy)
                .nonNull()
                .name("port")
                .description("vncPortDescription")
                .addInteger(port)
                .nonNull()
                .sub(id, identity)
                .nameAndDescription("rdpAdditionalOptions")
                .documentationLink(DocumentationLink.RDP_ADDITIONAL_OPTIONS)
                .addComp(new TextAreaComp(additionalOptions, false), additionalOptions)
                .bind(
                        () -> {
                            // The supplier reads all four properties at the moment it is called,
                            // so the store reflects their current values.
                            return RdpTunnelStore.builder()
                                    .tunnelHost(proxy.get())
                                    .port(port.get())
                                    .identity(identity.get())
                                    .additionalOptions(additionalOptions.get())
                                    .build();
                        },
                        store2)
                .buildDialog();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        // The binding depends on the entry cache and the active language, so session state and
        // translated labels refresh without rebuilding the section.
        return Bindings.createStringBinding(
                () -> {
                    var rdp =
                            sec.getWrapper().getEntry().<RdpTunnelStore>getStore().asNeeded();
                    var endpoint = describeEndpoint(rdp);
                    // There are three states: a running session shows active, an enabled but not
                    // yet running one shows starting, and anything else shows inactive.
                    var active = rdp.isSessionRunning()
                            ? AppI18n.get("active")
                            : (rdp.isSessionEnabled() ? AppI18n.get("starting") : AppI18n.get("inactive"));
                    // No extra state labels are passed, only the endpoint text and the activity
                    // word.
                    return new StoreStateFormat(List.of(), endpoint, active).format();
                },
                sec.getWrapper().getCache(),
                AppI18n.activeLanguage());
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:rdp_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // The default port is 3389, the standard RDP port, and with no tunnel host set the display
        // parent falls back to the local machine.
        return RdpTunnelStore.builder()
                .port(3389)
                .identity(IdentityValue.ofCategory(category))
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
}
