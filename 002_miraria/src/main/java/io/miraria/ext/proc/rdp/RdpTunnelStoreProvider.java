/*
 * Registers the RDP tunnel store type under the id "rdpTunnel" and supplies its hub behaviour and
 * UI. Entries are named after the tunnel host and shown beneath it. Launching returns a deferred
 * action that starts the tunnel session, checks the license on the session's shell control when
 * there is one, and then opens the connection config. The creation dialog keeps JavaFX properties
 * for host, port, identity and options, and binds them to a store rebuilt from their current
 * values. Information badges show the user, the port, the tunnel state and the local address.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.comp.base.TextAreaComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.SingletonSessionStoreProvider;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FailableRunnable;
import io.miraria.app.ext.GuiDialog;
import io.miraria.ext.base.host.HostAddressIdentityStore;
import io.miraria.ext.base.host.HostAddressTunnelStore;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class RdpTunnelStoreProvider implements SingletonSessionStoreProvider {

    @Override
    public String displayName(DataStoreEntry entry) {
        // The display name is that of the tunnel host entry, not of this entry.
        var store = (RdpTunnelStore) entry.getStore();
        return DataStorage.get().getStoreEntryDisplayName(store.getTunnelHost().get());
    }

    @Override
    public FailableRunnable<Exception> launchBrowser(BrowserFullSessionModel model, DataStoreEntry entry, BooleanProperty busy) {
        // Browser launches ignore the model and the busy flag and behave like a plain launch.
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
        // Nothing runs until the returned runnable is invoked.
        return () -> {
            var store = entry.getStore().<RdpTunnelStore>asNeeded();
            store.startSessionIfNeeded();
            // The session is present after startSessionIfNeeded, but its shell control may be
            // null, in which case the license check is skipped.
            var sc = store.getSession().getShellControl();
            if (sc != null) {
                sc.checkLicenseOrThrow();
            }
            // Passes false here, while runDesktopApplication passes true for remote apps.
            store.launchConfig(store.createLaunchConnectionConfig(store.queryAdditionalConfig()), false);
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
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        var sshStore = store.getStore().<RdpTunnelStore>asNeeded();
        return sshStore.getTunnelHost();
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        var v = (RdpTunnelStore) store.getValue();
        // Each property is seeded from the current store, so editing an existing entry starts from
        // its saved values.
        var host = new SimpleObjectProperty<>(v.getTunnelHost());
        var port = new SimpleObjectProperty<>(v.getPort());
        var options = new SimpleStringProperty(v.getAdditionalOptions());
        var identityP = new SimpleObjectProperty<>(v.getIdentity());

        var identity = new IdentityChoiceBuilder(identityP, model.getSyncable(), true, false, false, false, false,
                "rdpTunnelUsername", "rdpPasswordAuthentication").build();

        var additionalOptions = new OptionsBuilder()
                .nameAndDescription("rdpAdditionalOptions")
                .documentationLink(DocumentationLink.RDP_ADDITIONAL_OPTIONS)
                .addComp(new TextAreaComp(options, false).applyStructure(s -> {
                    // The prompt lists sample lines in name:type:value form, separated by carriage
                    // returns.
                    s.getTextArea().setPromptText("disable wallpaper:i:1\rredirectcomports:i:0\r...\r<value_name>:<value_type>:<value>\r");
                    s.getTextArea().setPrefRowCount(5);
                }), options);

        // The host choice is limited to HostAddressTunnelStore entries, and both host and port are
        // marked non-null; the free-text options sit in an advanced section.
        return new OptionsBuilder()
                .nameAndDescription("rdpTunnelHost")
                .documentationLink(DocumentationLink.RDP_TUNNEL_HOST)
                .addComp(new StoreChoiceComp<>(
                                model.getExistingEntry(),
                                host,
                                HostAddressTunnelStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory(),
                                DataStoreCreationCategory.HOST
                        ),
                        host)
                .nonNull()
                .name("port")
                .description("vncPortDescription")
                .addInteger(port)
                .nonNull()
                .sub(identity, identityP)
                .subAdvanced(additionalOptions, model.getUuid().toString())
                .bind(
                        () -> {
                            // Runs on each bind update and builds a fresh store from the current
                            // property values.
                            return RdpTunnelStore.builder()
                                    .tunnelHost(host.get())
                                    .port(port.get())
                                    .identity(identityP.get())
                                    .additionalOptions(options.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection sec) {
        var store = sec.getEntry().getStore().<RdpTunnelStore>asNeeded();
        String userName = null;
        if (store.getIdentity() != null && store.getIdentity().unwrap().getUsername().getFixedUsername().isPresent()) {
            userName = store.getIdentity().unwrap().getUsername().getFixedUsername().get();
            var split = userName.split("\\\\", 2);
            userName = split.length > 1 ? split[1] : split[0];
        } else {
            var tunnelHost = store.getTunnelHost().getStore();
            if (tunnelHost instanceof HostAddressIdentityStore hais
                    && hais.getIdentity() != null
                    && hais.getIdentity().unwrap().getUsername().hasUser()) {
                // The tunnel host's name is used as is, without the domain stripping, and becomes
                // null when it is not fixed.
                userName = hais.getIdentity().unwrap().getUsername().getFixedUsername().orElse(null);
            }
        }
        String running;
        // Running gives "active"; enabled but not yet running gives "starting"; otherwise
        // "inactive".
        if (store.isSessionRunning()) {
            running = AppI18n.get("active");
        } else {
            running = store.isSessionEnabled() ? AppI18n.get("starting") : AppI18n.get("inactive");
        }
        return StoreEntryInformation.of(
                StoreEntryBadge.ofAuth(userName),
                StoreEntryBadge.ofSetting(":" + store.getPort()),
                StoreEntryBadge.ofRunningState(
                        running, store.isSessionRunning(), !store.isSessionEnabled()),
                StoreEntryBadge.ofStaticAddress(
                        store.isSessionRunning() ? "localhost:" + store.getSession().getLocalPort() : null));
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // The default has no tunnel host, so checkComplete fails until one is chosen.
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
