/*
 * Defines the SSH connection store type: its id, icon, help link, default store, summary, search
 * terms and editing dialog. The dialog copies each field of the current SshStore into its own
 * JavaFX property and lays those properties out as form controls. A builder bound back into the
 * passed store property assembles a new SshStore from the property values. The gateway chosen in
 * the form also decides which shell the identity chooser works against.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.base.TextAreaComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.HostAddressChoice;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.OptionsBuilder;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class SshStoreProvider extends AbstractStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        // The gateway property starts from the existing store's proxy, so editing keeps the
        // current gateway.
        var proxy = new SimpleObjectProperty<>(((SshStore) store.getValue()).getProxy());

        var identityProxy = new SimpleObjectProperty<DataStoreEntryRef<ShellStore>>();
        // The identity chooser is handed the local machine instead of the gateway when the gateway
        // is a locally tunnelable NetworkTunnelStore. Otherwise it gets the gateway itself, or
        // null when no gateway is chosen. Property.subscribe also runs this once with the current
        // value, so identityProxy is set before the form is built.
        proxy.subscribe(val -> {
            var shellStore = val != null ? val.getStore() : null;
            identityProxy.set(
                    shellStore instanceof NetworkTunnelStore tn && tn.isLocallyTunnelable()
                            ? DataStorage.get().local().ref()
                            : val);
        });

        // An absent host address stays null, so the host field starts empty.
        var host =
                new SimpleObjectProperty<>(((SshStore) store.getValue()).getHostAddress() != null ? ((SshStore) store.getValue()).getHostAddress() : null);
        var port = new SimpleObjectProperty<>(((SshStore) store.getValue()).getPort());
        var identity = new SimpleObjectProperty<>(((SshStore) store.getValue()).getIdentity());
        // These Boolean getters may return null, so each toggle treats null as off.
        var dontInteract = new SimpleBooleanProperty(((SshStore) store.getValue()).getDontInteractWithSystem() != null ? ((SshStore) store.getValue()).getDontInteractWithSystem() : false);
        var jumpServer = new SimpleBooleanProperty(((SshStore) store.getValue()).getJumpServer() != null ? ((SshStore) store.getValue()).getJumpServer() : false);
        var x11Forwarding = new SimpleBooleanProperty(((SshStore) store.getValue()).getForwardX11() != null ? ((SshStore) store.getValue()).getForwardX11() : false);
        // The text area shows only the content of the first section of the additional options, and
        // starts empty when the store has none.
        var additionalOptions = new SimpleStringProperty(((SshStore) store.getValue()).getAdditionalOptions() != null ? ((SshStore) store.getValue()).getAdditionalOptions().getSections().getFirst().getContent() : null);

        // Built separately and attached below through subAdvanced, so the jump server, limited
        // system, X11 and raw option controls sit in the advanced section.
        var advancedVbox = new OptionsBuilder()
                .nameAndDescription("useAsJumpServer")
                .longDescription(DocumentationLink.SSH_JUMP_SERVERS).addToggle(jumpServer)
                .nameAndDescription("limitedSystem")
                .longDescription(DocumentationLink.SSH_LIMITED)
                .addToggle(dontInteract)
                .nameAndDescription("sshForwardX11")
                .longDescription(DocumentationLink.SSH_X11)
                .addComp(createX11ForwardingComp(x11Forwarding), x11Forwarding)
                .name("sshAdditionalConfigOptions")
                .description("sshConfigStringContentDescription")
                .longDescription(DocumentationLink.SSH_OPTIONS)
                .addComp(new TextAreaComp(additionalOptions, false).apply(structure -> {
                    structure.getTextArea().setPromptText("KexAlgorithms +diffie-hellman-group1-sha1\r...\rOption1 Value1\rOption2 Value2\r");
                    structure.getTextArea().setPrefRowCount(5);
                }), additionalOptions);

        // Host, port and gateway are each marked nonNull, so the dialog requires all three.
        // Identity is chosen against identityProxy rather than proxy.
        return new OptionsBuilder()
                .name("connectionInformation")
                .description("connectionInformationDescription")
                .sub(new OptionsBuilder()
                        .sub(HostAddressChoice.builder().value(host).translationKey("host").allowMutation(true).build().build())
                        .nonNull()
                        .name("port")
                        .addInteger(port)
                        .nonNull())
                .name("gateway")
                .description("gatewayDescription")
                .longDescription(DocumentationLink.SSH_GATEWAYS)
                .addComp(new StoreChoiceComp<>(StoreChoiceComp.Mode.PROXY, entry, proxy, ShellStore.class, null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        proxy)
                .nonNull()
                .sub(IdentityChoiceBuilder.ssh(identityProxy, identity, true), identity)
                .subAdvanced(advancedVbox)
                .bind(
                        () -> {
                            // Creates a fresh SshStore from the current property values each time
                            // it runs. Any field not set here keeps the builder's default, because
                            // nothing is copied from the old store.
                            return SshStore.builder()
                                    .proxy(proxy.get())
                                    .host(host.get())
                                    .port(port.get())
                                    .identity(identity.get())
                                    .dontInteractWithSystem(dontInteract.get())
                                    .forwardX11(x11Forwarding.get())
                                    .additionalOptions(additionalOptions.getValue())
                                    .jumpServer(jumpServer.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper w) {
        // Casts without a check, so the entry must hold an SshStore.
        return ((SshStore) w.getEntry().getStore().asNeeded()).toSummary();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:ssh_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory cat) {
        // A new store connects through the local machine on port 22, with an identity value taken
        // from the target category.
        return SshStore.builder()
                .proxy(DataStorage.get().local().ref())
                .port(22)
                .identity(IdentityValue.ofCategory(cat))
                .build();
    }

    @Override
    public String getId() {
        return "ssh";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(SshStore.class);
    }

    @Override
    public List<String> getSearchableTerms(DataStore t) {
        // Search terms are every available host address, plus the fixed username only when the
        // store has one.
        var st = (SshStore) t.asNeeded();
        List<String> all = new ArrayList<>();
        all.addAll(st.getHostAddress().getAvailable());
        st.getUser().getFixedUsername().ifPresent(u -> all.add(u));
        return all;
    }
}
