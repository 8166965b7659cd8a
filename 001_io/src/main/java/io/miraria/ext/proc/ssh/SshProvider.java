/*
 * Supplies the SSH connection type to the store framework: its help link, icon, id, store class,
 * defaults for new entries, summary text, search terms and the editing dialog. The dialog copies
 * each SshStore field into its own JavaFX property and lays those properties out as form controls.
 * It then binds a supplier that reassembles an SshStore from those properties back into the passed
 * store property. Each edited field maps onto one SshStore builder call, so a new field needs a
 * property, a control and a builder call.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.base.TextAreaComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.host.HostAddressChoice;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class SshProvider extends SshStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        // The cast expects the bound value to be an SshStore; any other store type throws
        // ClassCastException here.
        var st = (SshStore) store.getValue();
        var proxyProp = new SimpleObjectProperty<>(st.getProxy());
        var hostProp =
                new SimpleObjectProperty<>(st.getHostAddress() != null ? st.getHostAddress() : null);
        var portProp = new SimpleObjectProperty<>(st.getPort());
        var identityProp = new SimpleObjectProperty<IdentityValue>(st.getIdentity());
        // Nullable Boolean fields are unboxed with false as the default, so the toggles always
        // start in a defined state.
        var dontInteractProp = new SimpleBooleanProperty(
                st.getDontInteractWithSystem() != null ? st.getDontInteractWithSystem() : false);
        var forwardX11Property = new SimpleBooleanProperty(st.getForwardX11() != null ? st.getForwardX11() : false);
        // The text area is seeded with the options text of the first host entry parsed from the
        // stored options, not the raw stored string; with no stored options it starts as null.
        var configFile = new SimpleStringProperty(st.getAdditionalOptions() != null
                ? st.getAdditionalOptions().getHostEntries().getFirst().getOptionsText()
                : null);
        // A null flag counts as false here too.
        var useGateway = new SimpleBooleanProperty(st.getUseGatewayWithProxyJump() != null && st.getUseGatewayWithProxyJump());
        // True only while a gateway is chosen and its store reports that it requires a tunnel; it
        // is recomputed whenever proxyProp changes and hides the gateway type choice otherwise.
        var usedViaGateway = Bindings.createBooleanBinding(() -> {
            return proxyProp.get() != null
                    && proxyProp.get().getStore().requiresTunnel();
        }, proxyProp);

        // Advanced section: gateway selection, gateway mode, limited-system flag, X11 forwarding
        // and free-form extra SSH config; each control writes into the property passed beside it.
        var proxyChooser = new OptionsBuilder()
                .name("gateway")
                .description("gatewayDescription")
                .addComp(
                        new StoreChoiceComp<>(
                                entry,
                                proxyProp,
                                NetworkTunnelStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        proxyProp)
                .nonNull()
                .nameAndDescription("sshGatewayType")
                .documentationLink(DocumentationLink.SSH_GATEWAYS)
                .addComp(new ProxyModeChoiceBuilder(useGateway), useGateway)
                .hide(usedViaGateway.not())
                .nameAndDescription("limitedSystem")
                .documentationLink(DocumentationLink.SSH_LIMITED)
                .addToggle(dontInteractProp)
                .nameAndDescription("sshForwardX11")
                .documentationLink(DocumentationLink.SSH_X11)
                .addComp(createToggleRegion(forwardX11Property), forwardX11Property)
                .name("sshAdditionalConfigOptions")
                .description("sshConfigStringContentDescription")
                .documentationLink(DocumentationLink.SSH_OPTIONS)
                .addComp(new TextAreaComp(configFile, false).applyStructure(structure -> {
                    // The prompt only shows the expected format of one option per line; none of it
                    // is applied to the store.
                    structure
                            .getTextArea()
                            .setPromptText("KexAlgorithms +diffie-hellman-group1-sha1\r"
                                    + "...\r"
                                    + "Option1 Value1\r"
                                    + "Option2 Value2\r");
                    structure.getTextArea().setPrefRowCount(5);
                }), configFile);

        // Host and port are required in the nested section; identity and the advanced gateway
        // section follow.
        return new OptionsBuilder()
                .name("connectionInformation")
                .description("connectionInformationDescription")
                .sub(new OptionsBuilder()
                        .sub(HostAddressChoice.builder().value(hostProp).translationKey("host")
                                .allowMutation(true).build().build(),
                                hostProp)
                        .nonNull()
                        .name("port")
                        .addInteger(portProp)
                        .nonNull())
                .sub(IdentityChoiceBuilder.ssh(identityProp, true), identityProp)
                .subAdvanced(proxyChooser)
                .bind(
                        () -> {
                            // Builds a fresh SshStore from the current value of every property;
                            // the config text goes in unparsed, and SshStore parses it when
                            // needed.
                            return SshStore.builder()
                                    .proxy(proxyProp.get())
                                    .host(hostProp.get())
                                    .port(portProp.get())
                                    .identity(identityProp.get())
                                    .dontInteractWithSystem(dontInteractProp.get())
                                    .forwardX11(forwardX11Property.get())
                                    .additionalOptions(configFile.getValue())
                                    .useGatewayWithProxyJump(useGateway.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        // The summary text comes entirely from SshStore.toSummary.
        var store = (SshStore) wrapper.getEntry().getStore().asNeeded();
        return store.toSummary();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:ssh_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // A new entry goes through the local machine as its gateway, uses port 22, takes its
        // identity from the given category and does not use the gateway with ProxyJump.
        return SshStore.builder()
                .proxy(DataStorage.get().local().ref())
                .port(22)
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
        // Search terms are every available value of the host address plus the username when it is
        // fixed; for example, a host with one value and a fixed user give a two-element list.
        var sshStore = (SshStore) store.asNeeded();
        var l = new ArrayList<String>();
        l.addAll(sshStore.getHostAddress().getAvailable());
        sshStore.getUser().getFixedUsername().ifPresent(l::add);
        return l;
    }
}
