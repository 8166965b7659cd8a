/*
 * Registers the tunneled VNC store under the id vnc and supplies what the application needs to
 * show, create and open it. Creation starts from defaultStore, and the dialog edits tunnel, port
 * and identity through properties, rebuilding an immutable store on every change. Launching starts
 * the store's tunnel session and then hands localhost and the tunnel's local port to an external
 * VNC client. The entry is named after its tunnel host, shown under its shell system, and its
 * badges reflect whether the session is running.
 */
package io.miraria.ext.proc.vnc;

import io.miraria.app.browser.BrowserFullSessionModel;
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
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.SingletonSessionStoreProvider;
import io.miraria.app.util.BooleanScope;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FailableRunnable;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.util.RemoteDesktopWindow;
import io.miraria.app.vnc.ExternalVncClient;
import io.miraria.app.vnc.VncLaunchConfig;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

public final class VncStoreProvider implements DataStoreProvider, SingletonSessionStoreProvider {

    @Override
    public String displayName(DataStoreEntry entry) {
        // Casts directly, so the entry must hold a TunnelVncStore; the name shown is the tunnel
        // host entry's display name.
        var store = (TunnelVncStore) entry.getStore();
        return DataStorage.get().getStoreEntryDisplayName(store.getTunnelHost().get());
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.VNC;
    }

    @Override
    public int getOrderPriority() {
        return -1;
    }

    @Override
    public FailableRunnable<Exception> activateAction(DataStoreEntry entry) {
        // A null runnable means there is nothing to do: when the remote desktop window already has
        // a process for this entry, no second client is launched.
        if (RemoteDesktopWindow.get().getProcesses().stream().anyMatch(p -> entry.equals(p.getEntry()))) {
            return null;
        }

        return launch(entry);
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        // Work is deferred; nothing starts until the returned runnable runs.
        return () -> {
            var store = entry.getStore().<TunnelVncStore>asNeeded();
            store.startSessionIfNeeded();

            // The shell control is passed along only when a session exists, otherwise null.
            var sc = store.getSession() != null ? store.getSession().getShellControl() : null;

            var name = DataStorage.get().getStoreEntryDisplayName(entry);
            ExternalVncClient.launchClient(new VncLaunchConfig(
                    name, store.getEffectiveHost(), store.getEffectivePort(), entry.ref().asNeeded(), sc));
        };
    }

    @Override
    public FailableRunnable<Exception> launchBrowser(
            BrowserFullSessionModel model, DataStoreEntry entry, BooleanProperty busy) {
        return () -> {
            // The busy flag is held for the whole launch; with no property the resource is null,
            // which try-with-resources accepts and simply does not close.
            try (var b = busy != null ? new BooleanScope(busy).start() : null) {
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
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry entry) {
        // Shows the entry under its shell system rather than under the tunnel host.
        var store = entry.getStore().<TunnelVncStore>asNeeded();
        return store.getSystem();
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        var st = (TunnelVncStore) store.getValue();

        // True only when a system is set and differs from the tunnel host; the tunnel choice is
        // then disabled and that system is kept.
        var isSameAsServer = st.getSystem() != null && !st.getSystem().equals(st.getTunnelHost());
        var tunnel = new SimpleObjectProperty<>(st.getTunnelHost());
        var port = new SimpleObjectProperty<>(st.getPort());
        var id = new SimpleObjectProperty<>(st.getIdentity());
        var identityBuilder = new IdentityChoiceBuilder(
                id,
                model.getSyncable(),
                true,
                false,
                true,
                false,
                false,
                "vncUsername",
                "vncPassword");
        var identityStack = identityBuilder.build();

        var stack = new OptionsBuilder()
                .nameAndDescription("vncHost")
                .addComp(new StoreChoiceComp<>(
                        model.getExistingEntry(),
                        tunnel,
                        NetworkTunnelStore.class,
                        null,
                        StoreViewState.get().getAllConnectionsCategory(),
                        DataStoreCreationCategory.HOST), tunnel)
                .nonNull()
                .disable(isSameAsServer)
                .name("port")
                .description("vncPortDescription")
                .addInteger(port)
                .nonNull()
                .sub(identityStack, id)
                .bind(
                        () -> {
                            // Picks the system: the stored one when the flag above is true,
                            // otherwise the chosen tunnel itself if its store is a shell, else
                            // null so checkComplete rejects the store.
                            var server = isSameAsServer
                                    ? st.getSystem()
                                    : tunnel.get() != null
                                                    && tunnel.get().getStore() instanceof ShellStore
                                            ? tunnel.get().get().ref()
                                            : null;
                            // Each property change builds a fresh store and writes it into the
                            // store property.
                            return TunnelVncStore.builder()
                                    .tunnelHost(tunnel.get())
                                    .system(server != null ? server.asNeeded() : null)
                                    .port(port.get())
                                    .identity(id.getValue())
                                    .build();
                        },
                        store);
        return stack.buildDialog();
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        var store =
                section.getEntry().getStore().<TunnelVncStore>asNeeded();
        // Only a fixed username is shown on the auth badge; otherwise the badge gets null.
        var user = store.getIdentity().unwrap().getUsername().getFixedUsername().orElse(null);

        // A running session maps to active, an enabled but not yet running one to starting,
        // anything else to inactive.
        var state = store.isSessionRunning()
                ? AppI18n.get("active")
                : (store.isSessionEnabled() ? AppI18n.get("starting") : AppI18n.get("inactive"));
        // The address badge shows localhost with the tunnel's local port only while the session
        // runs, for example localhost:49152.
        return StoreEntryInformation.of(
                StoreEntryBadge.ofAuth(user),
                StoreEntryBadge.ofSetting(":" + store.getPort()),
                StoreEntryBadge.ofRunningState(state, store.isSessionRunning(), !store.isSessionEnabled()),
                StoreEntryBadge.ofStaticAddress(
                        store.isSessionRunning()
                                ? "localhost:" + store.getSession().getLocalPort()
                                : null));
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // Starts at port 5900, which is display 0, with no tunnel host, so the form needs a host
        // before the store is complete.
        return TunnelVncStore.builder()
                .tunnelHost(null)
                .port(5900)
                .identity(IdentityValue.ofCategory(category))
                .build();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:vncTunnel_icon.svg";
    }

    @Override
    public String getId() {
        return "vnc";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(TunnelVncStore.class);
    }
}
