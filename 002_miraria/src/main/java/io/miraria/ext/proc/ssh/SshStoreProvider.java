/*
 * Registers the SSH connection type: its id "ssh", store class, icon, help link, summary, search
 * terms, default store and creation dialog. guiDialog copies each field of the current SshStore
 * into a JavaFX property and lays out host and port, identity and an advanced section with
 * OptionsBuilder. It then binds a supplier that builds a fresh SshStore from all those properties
 * into the given store property. defaultStore seeds new entries with port 22, a gateway picked per
 * category from proxy command or tunnel stores, and an identity for the category.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.base.TextAreaComp;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.ext.GuiDialog;
import io.miraria.ext.base.host.HostAddressChoice;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.DataStoreChooser;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class SshStoreProvider extends SshBaseStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH;
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        // Assumes the property holds an SshStore; any other store type fails this cast.
        var s = (SshStore) store.getValue();

        var gateway = new SimpleObjectProperty<>(s.getGateway());
        var hostAddress = new SimpleObjectProperty<>(s.getHostAddress() != null ? s.getHostAddress() : null);
        // Read through getPort, so a store with no port opens the dialog showing 22.
        var port = new SimpleObjectProperty<>(s.getPort());
        var identity = new SimpleObjectProperty<>(s.getIdentity());

        // Null flags start unchecked; toggle1 is the limited-system flag, toggle2 X11 forwarding
        // and toggle3 the shell init timeout, as wired into the builder below.
        var toggle1 = new SimpleBooleanProperty(s.getDontInteractWithSystem() != null && s.getDontInteractWithSystem());
        var toggle2 = new SimpleBooleanProperty(s.getForwardX11() != null && s.getForwardX11());
        var toggle3 = new SimpleBooleanProperty(
                s.getDisableShellInitTimeout() != null && s.getDisableShellInitTimeout());
        // The text area shows the raw content of the first parsed config entry, or starts empty
        // when no option text is stored.
        var options = new SimpleStringProperty(s.getAdditionalOptions() != null
                ? s.getAdditionalOptions().getConfigEntries().getFirst().rawContentString()
                : null);
        var proxyJump = new SimpleBooleanProperty(
                s.getUseGatewayWithProxyJump() != null && s.getUseGatewayWithProxyJump());

        // True only when a gateway is chosen, it is a NetworkTunnelStore and it reports that it
        // requires a tunnel; the binding recomputes whenever gateway changes.
        var isTunnelProperty = Bindings.createBooleanBinding(
                () -> {
                    return gateway.get() != null
                            && gateway.get().getStore() instanceof NetworkTunnelStore tunnelStore
                            && tunnelStore.requiresTunnel();
                },
                gateway);

        // The gateway chooser offers only proxy command or tunnel stores, the same kinds
        // SshStore.checkComplete accepts. The connection-mode choice that sets proxyJump is hidden
        // unless isTunnelProperty is true.
        var advanced = new OptionsBuilder()
                .name("gateway")
                .description("gatewayDescription")
                .addComp(
                        new StoreChoiceComp<>(
                                model.getExistingEntry(),
                                gateway,
                                DataStore.class,
                                ref -> ref.getStore() instanceof ProxyCommandStore
                                        || ref.getStore() instanceof NetworkTunnelStore,
                                StoreViewState.get().getAllConnectionsCategory(),
                                DataStoreCreationCategory.HOST),
                        gateway)
                .nameAndDescription("sshGatewayType")
                .documentationLink(DocumentationLink.SSH_GATEWAYS)
                .addComp(new SshConnectionModeChoice(proxyJump), proxyJump)
                .hide(isTunnelProperty.not())

                .nameAndDescription("limitedSystem")
                .documentationLink(DocumentationLink.SSH_LIMITED)
                .addToggle(toggle1)
                .nameAndDescription("sshDisableShellInitTimeout")
                .documentationLink(DocumentationLink.SSH_DISABLE_TIMEOUT)
                .addToggle(toggle3)
                .nameAndDescription("sshForwardX11")
                .documentationLink(DocumentationLink.SSH_X11)
                .addComp(buildToggleComp(toggle2), toggle2)
                .name("sshAdditionalConfigOptions")
                .description("sshConfigStringContentDescription")
                .documentationLink(DocumentationLink.SSH_OPTIONS)
                .addComp(
                        new TextAreaComp(options, false).applyStructure(comp -> {
                            // The prompt shows the expected format of one option name and value
                            // per line.
                            comp.getTextArea()
                                    .setPromptText("KexAlgorithms +diffie-hellman-group1-sha1\r...\rOption1 Value1\r"
                                            + "Option2 Value2\r");
                            // Five rows leave room for several options without resizing.
                            comp.getTextArea().setPrefRowCount(5);
                        }),
                        options);

        // The host choice permits editing and multiple addresses, and the advanced section is
        // keyed by the creation model's UUID.
        return new OptionsBuilder()
                .sub(HostAddressChoice.builder()
                        .addressProperty(hostAddress)
                        .portProperty(port)
                        .allowMutation(true)
                        .allowMultiple(true)
                        .build()
                        .build())
                .sub(IdentityChoiceBuilder.ssh(identity, model.getSyncable(), true), identity)
                .subAdvanced(advanced, model.getUuid().toString())
                .bind(
                        () -> {
                            // Every call builds a new store from the current property values; the
                            // options text is passed raw and is parsed later by
                            // SshStore.getAdditionalOptions.
                            return SshStore.builder()
                                    .gateway(gateway.get())
                                    .host(hostAddress.get())
                                    .port(port.get())
                                    .identity(identity.get())
                                    .dontInteractWithSystem(toggle1.get())
                                    .disableShellInitTimeout(toggle3.get())
                                    .forwardX11(toggle2.get())
                                    .additionalOptions(options.getValue())
                                    .useGatewayWithProxyJump(proxyJump.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        // asNeeded retypes the stored entry before the cast to SshStore, whose toSummary supplies
        // the text.
        var store = wrapper.getEntry().getStore().asNeeded();
        return ((SshStore) store).toSummary();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:ssh_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // Only port, gateway, identity and the proxy jump flag are seeded; the other flags stay
        // null, which SshStore reads as false.
        return SshStore.builder()
                .port(22)
                .gateway(DataStoreChooser.chooseDefault(
                        category,
                        store -> store instanceof ProxyCommandStore || store instanceof NetworkTunnelStore))
                .identity(IdentityValue.ofCategory(category))
                .useGatewayWithProxyJump(false)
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
    public List<String> getSearchableTerms(DataStore store) {
        // Search terms are every available host address plus the username, but only when the user
        // strategy has a fixed one.
        var s = (SshStore) store.asNeeded();
        var terms = new ArrayList<String>();
        terms.addAll(s.getHostAddress().getAvailable());
        s.getUser().getFixedUsername().ifPresent(terms::add);
        return terms;
    }
}
