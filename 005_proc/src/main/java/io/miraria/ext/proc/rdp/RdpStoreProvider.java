/*
 * Registers the RDP-over-SSH-tunnel connection type: it builds the creation dialog, picks where an
 * entry is listed, and supplies the text and search terms that describe it. Both hub and browser
 * launches go through launch. That path makes sure the store's tunnel session runs, checks the
 * license on the session's shell control, then builds and starts a client config from the store's
 * retrieved settings. The status line is a binding that is recomputed whenever the entry's cache
 * or the active language changes. The dialog copies the store's fields into properties and,
 * through bind, rebuilds a store from them into the given property.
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
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.OptionsBuilder;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.ssh.SshBaseStore;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public class RdpStoreProvider implements SingletonSessionStoreProvider {

    @Override
    public FailableRunnable<Exception> launchBrowser(
            BrowserFullSessionModel model, DataStoreEntry configuration, BooleanProperty busy) {
        // Browser launches ignore the model and busy flag and reuse the same path as a hub launch.
        return launch(configuration);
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
    public FailableRunnable<Exception> launch(DataStoreEntry store) {
        // Nothing touches the session until the caller runs the returned runnable.
        return () -> {
            var fileStore = store.getStore().<RdpTunnelStore>asNeeded();
            // The session must exist before retrieveConfig runs, because the config's full address
            // reads the session's local port.
            fileStore.startSessionIfNeeded();
            var sc = fileStore.getSession().getShellControl();
            // A session without a shell control skips the license check instead of failing.
            if (sc != null) {
                sc.checkLicenseOrThrow();
            }
            var config = fileStore.createLaunchConnectionConfig(fileStore.retrieveConfig());
            fileStore.launchConfig(config, false, true);
        };
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var fileStore = store.<RdpTunnelStore>asNeeded();
        // Entries without a tunnel host yield no search terms, which avoids dereferencing a
        // missing host in the cast below.
        if (fileStore.getTunnelHost() == null) {
            return List.of();
        }

        // The cast relies on the host being an SshBaseStore, which the dialog's chooser and
        // checkComplete both require.
        var sshStore = (SshBaseStore<?>) fileStore.getTunnelHost().getStore();
        return sshStore.getHostAddress().getAvailable();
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
        var fileStore = store.getStore().<RdpTunnelStore>asNeeded();
        // Entries are listed under their tunnel host's entry, or under the local machine when no
        // host is set.
        return fileStore.getTunnelHost() != null ? fileStore.getTunnelHost().get() : DataStorage.get().local();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        // The property is expected to hold an RdpTunnelStore, such as the one defaultStore
        // creates.
        var store2 = (RdpTunnelStore) p.getValue();
        var tunnel = new SimpleObjectProperty<>(store2.getTunnelHost());
        var port = new SimpleObjectProperty<>(store2.getPort());
        var additional = new SimpleStringProperty(store2.getAdditionalOptions());
        var identity = new SimpleObjectProperty<>(store2.getIdentity());
        var identityChoice = new IdentityChoiceBuilder(
                        null, identity, true, false, false, false, false, "rdpTunnelUsername", "rdpPasswordAuthentication")
                .build();
        // Tunnel host and port are both marked nonNull, matching checkComplete, while identity and
        // additional options may stay empty.
        return new OptionsBuilder()
                .nameAndDescription("rdpTunnelHost")
                .longDescription(DocumentationLink.RDP_TUNNEL_HOST)
                .addComp(
                        StoreChoiceComp.other(
                                tunnel,
                                SshBaseStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        tunnel)
                .nonNull()
                .name("port")
                .description("vncPortDescription")
                .addInteger(port)
                .nonNull()
                .sub(identityChoice, identity)
                .nameAndDescription("rdpAdditionalOptions")
                .longDescription(DocumentationLink.RDP_ADDITIONAL_OPTIONS)
                .addComp(new TextAreaComp(additional, false), additional)
                .bind(
                        () -> {
                            // Each bound update builds a fresh store from the four properties and
                            // hands it to p.
                            return RdpTunnelStore.builder()
                                    .tunnelHost(tunnel.get())
                                    .port(port.get())
                                    .identity(identity.get())
                                    .additionalOptions(additional.get())
                                    .build();
                        },
                        p)
                .buildDialog();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        return Bindings.createStringBinding(
                () -> {
                    var store = sec.getWrapper().getEntry().getStore().<RdpTunnelStore>asNeeded();
                    var details = describeSession(store);
                    // A running session shows as active, an enabled but not yet running one as
                    // starting, and anything else as inactive.
                    var state = store.isSessionRunning()
                            ? AppI18n.get("active")
                            : store.isSessionEnabled() ? AppI18n.get("starting") : AppI18n.get("inactive");
                    return new StoreStateFormat(null, details, state).format();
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
        // New stores default to the standard RDP port 3389, the same fallback newSession applies
        // to a null port.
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

    /**
     * With a session on local port 50123 and port 3389 this gives "localhost:50123 <- :3389";
     * without a session it falls back to the localized servicePort text with the remote port.
     */
    protected String describeSession(RdpTunnelStore store) {
        var s = store.getSession();
        return s != null
                ? "localhost:" + s.getLocalPort() + " <- :" + store.getPort()
                : AppI18n.get("servicePort", store.getPort());
    }
}
