/*
 * Registers the "vnc" provider for VncTunnelStore. It supplies the default store, the edit dialog,
 * a status line and naming. Activation and browser launch both go through launch, which starts the
 * tunnel session if needed and hands host, port and parent shell to an external VNC client;
 * browser launch additionally marks a busy property when one is given.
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
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.SingletonSessionStoreProvider;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.BooleanScope;
import io.miraria.app.util.DocumentationLink;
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

public final class VncStoreProvider implements DataStoreProvider, SingletonSessionStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.VNC;
    }

    @Override
    public int getOrderPriority() {
        return -1;
    }

    @Override
    public FailableRunnable<Exception> activateAction(DataStoreEntry store) {
        return launch(store);
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry store) {
        return () -> {
            // The session is started before it is read, so the parent shell can be taken from it;
            // the parent is null when no session exists.
            var vncStore = store.getStore().<VncTunnelStore>asNeeded();
            vncStore.startSessionIfNeeded();
            ShellControl parent = vncStore.getSession() != null ? vncStore.getSession().getShellControl() : null;
            var name = DataStorage.get().getStoreEntryDisplayName(store);
            // The external client gets the display name, the effective host and port, the entry
            // reference and the optional parent shell.
            var l = new VncLaunchConfig(
                    name, vncStore.getEffectiveHost(), vncStore.getEffectivePort(), store.ref().asNeeded(), parent);
            ExternalVncClient.launchClient(l);
        };
    }

    @Override
    public FailableRunnable<Exception> launchBrowser(
            BrowserFullSessionModel model, DataStoreEntry entry, BooleanProperty busy) {
        return () -> {
            if (busy != null) {
                // The busy property is held in a scope for the whole launch and closed by
                // try-with-resources, even if the launch throws.
                try (var ignored = new BooleanScope(busy).start()) {
                    launch(entry).run();
                }
            } else {
                launch(entry).run();
            }
        };
    }

    @Override
    public String displayName(DataStoreEntry entry) {
        var vnc = (VncTunnelStore) entry.getStore();
        var name = entry.getName();
        var prefix = DataStorage.get().getStoreEntryDisplayName(vnc.getTunnelHost().get());
        // Prefixes the entry name with the tunnel host's display name. For example, host "server1"
        // and entry "desktop" give "server1 (desktop)".
        return prefix + " (" + name + ")";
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
        VncTunnelStore st = store.getStore().asNeeded();
        // The system entry is the display parent, or null when no system is set.
        return st.getSystem() != null ? st.getSystem().get() : null;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        VncTunnelStore s = (VncTunnelStore) store.getValue();
        // True when a system is set that differs from the tunnel host; then the host choice is
        // disabled and the stored system is kept unchanged on rebuild.
        var sep = s.getSystem() != null && !s.getSystem().equals(s.getTunnelHost());
        var system =
                new SimpleObjectProperty<>(s.getTunnelHost());
        var port = new SimpleObjectProperty<>(s.getPort());
        var id = new SimpleObjectProperty<>(s.getIdentity());
        var idBuilder = new IdentityChoiceBuilder(id, true, false, true, false, false, "vncUsername", "vncPassword");
        var identity = idBuilder.build();
        var combined = new OptionsBuilder()
                .nameAndDescription("vncHost")
                .addComp(
                        StoreChoiceComp.other(
                                system,
                                NetworkTunnelStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        system)
                .nonNull()
                .disable(sep)
                .name("port")
                .description("vncPortDescription")
                .addInteger(port)
                .nonNull()
                .sub(identity, id)
                .bind(
                        () -> {
                            // Without a separate system, the system is derived from the chosen
                            // tunnel host when that host is a shell store, and otherwise left
                            // null.
                            var resolvedSystem = sep
                                    ? s.getSystem()
                                    : system.get() != null && system.get().getStore() instanceof ShellStore
                                            ? (DataStoreEntryRef) system.get().get().ref()
                                            : null;
                            // Rebuilt on each change from the current host, port and identity
                            // values and written into the store property.
                            return VncTunnelStore.builder()
                                    .tunnelHost(system.get())
                                    .system(resolvedSystem != null ? resolvedSystem.asNeeded() : null)
                                    .port(port.get())
                                    .identity(id.getValue())
                                    .build();
                        },
                        store);

        return combined.buildDialog();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return Bindings.createStringBinding(
                () -> {
                    var r = (VncTunnelStore)
                            section.getWrapper().getEntry().getStore().asNeeded();
                    var session = r.getSession();
                    // With a session and local port 49152 for port 5900, the result is
                    // "localhost:49152 <- :5900"; without a session it is a localized service-port
                    // string.
                    String portString = session != null
                            ? "localhost:" + session.getLocalPort() + " <- :" + r.getPort()
                            : AppI18n.get("servicePort", r.getPort());
                    // Running sessions show active; enabled but not yet running show starting; all
                    // others show inactive.
                    var state = r.isSessionRunning()
                            ? AppI18n.get("active")
                            : (r.isSessionEnabled() ? AppI18n.get("starting") : AppI18n.get("inactive"));
                    return new StoreStateFormat(List.of(), portString, state).format();
                },
                section.getWrapper().getCache(),
                AppI18n.activeLanguage());
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:vnc_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory cat) {
        // A new store starts with no tunnel host, port 5900 and an identity taken from the given
        // category.
        return VncTunnelStore.builder()
                .tunnelHost(null)
                .port(5900)
                .identity(IdentityValue.ofCategory(cat))
                .build();
    }

    @Override
    public String getId() {
        return "vnc";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        // VncTunnelStore is the only store class this provider handles, which is why every method
        // above casts to it.
        return List.of(VncTunnelStore.class);
    }
}
