/*
 * Provides the SSH connection type for cloud hosts: it builds the edit dialog, the status icon,
 * search terms and the info line for CloudHostSshStore entries. The dialog copies each store field
 * into a JavaFX property. A binding then rebuilds the store from those properties whenever they
 * change. The host address instead goes into the store's persistent state. Subclasses must supply
 * the connection option section and the mapping from the cloud state string to a system state.
 * They may add extra options, a different identity section or a licensed feature.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.base.TextAreaComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.hub.comp.OsLogoComp;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.host.HostAddressChoice;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.ssh.ProxyModeChoiceBuilder;
import io.miraria.ext.proc.ssh.SshBaseStore;
import io.miraria.ext.proc.ssh.SshStoreProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public abstract class CloudHostSshProvider extends SshStoreProvider {

    @Override
    public boolean showIncompleteInfo() {
        return true;
    }

    @Override
    public boolean canConfigure() {
        return true;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // Shows the entry under its cloud parent by resolving the store's parent reference.
        return ((CloudHostSshStore) store.getStore().asNeeded()).getParent().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        // Every property below is seeded from this snapshot of the store as it was when the dialog
        // opened.
        var st = ((CloudHostSshStore) store.getValue().asNeeded());
        var gateway = new SimpleObjectProperty<>(st.getTunnelGateway());
        var hostAddress = new SimpleObjectProperty<>(st.getHostAddress() != null ? st.getHostAddress() : null);
        var port = new SimpleObjectProperty<>(st.getPort());
        var identity = new SimpleObjectProperty<>(st.getIdentity());
        // Null Boolean fields start as false, so the toggles open switched off.
        var dontInteractWithSystem = new SimpleBooleanProperty(st.getDontInteractWithSystem() != null ? st.getDontInteractWithSystem() : false);
        var forwardX11 = new SimpleBooleanProperty(st.getForwardX11() != null ? st.getForwardX11() : false);
        // Only the options text of the first host entry is edited; a store without additional
        // options starts with an empty field.
        var additionalOptions = new SimpleStringProperty(st.getAdditionalOptions() != null ? st.getAdditionalOptions().getHostEntries().getFirst().getOptionsText() : null);
        // Proxy mode starts on only if the stored flag is non-null and true.
        var proxyModeProperty = new SimpleBooleanProperty(st.getUseGatewayWithProxyJump() != null && st.getUseGatewayWithProxyJump());
        // Recomputed whenever the store property changes, by asking the current store value
        // whether it supports a gateway.
        var gatewayRequired = Bindings.createBooleanBinding(() -> ((CloudHostSshStore) store.getValue()).supportsGateway(), store);
        // The proxy mode choice needs three things: gateway support, a chosen gateway, and that
        // gateway's tunnel store reporting that it requires a tunnel.
        var gatewayRequiredA = Bindings.createBooleanBinding(
                () -> gatewayRequired.get() && gateway.get() != null && ((NetworkTunnelStore) gateway.get().getStore()).requiresTunnel(), gateway, gatewayRequired);
        // Keep the address in the store state in sync with the chosen host address
        hostAddress.addListener((observable, oldValue, newValue) -> {
            // toBuilder keeps the other state fields, such as the cloud state string, and replaces
            // only the address.
            st.setState(((CloudHostSshStoreState) st.getState()).toBuilder().address(newValue).build());
        });

        // The gateway is required only when the store supports one and is hidden otherwise; the
        // proxy mode row below follows the narrower tunnel condition.
        var gatewayChoiceEntry = new OptionsBuilder()
                .name("gateway")
                .description("gatewayDescription")
                .addComp(
                        new StoreChoiceComp<>(
                                entry,
                                gateway,
                                NetworkTunnelStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()
                        ), gateway)
                .nonNullIf(gatewayRequired)
                .hide(gatewayRequired.not())
                .nameAndDescription("sshGatewayType")
                .documentationLink(DocumentationLink.SSH_GATEWAYS)
                .addComp(new ProxyModeChoiceBuilder(proxyModeProperty), proxyModeProperty)
                .hide(gatewayRequiredA.not());

        // The limited system, X11 and raw option rows are added to the same builder, so they
        // appear in the advanced section together with the gateway rows.
        gatewayChoiceEntry
                .nameAndDescription("limitedSystem")
                .documentationLink(DocumentationLink.SSH_LIMITED)
                .addToggle(dontInteractWithSystem)
                .nameAndDescription("sshForwardX11")
                .documentationLink(DocumentationLink.SSH_X11)
                .addComp(createForwardX11Comp(forwardX11), forwardX11)
                .name("sshAdditionalConfigOptions")
                .description("sshConfigStringContentDescription")
                .documentationLink(DocumentationLink.SSH_OPTIONS)
                .addComp(new TextAreaComp(additionalOptions, false).applyStructure(textAreaStructure -> {
                    // The prompt shows a sample of the line-per-option format the text area
                    // expects.
                    textAreaStructure.getTextArea().setPromptText(
                            "KexAlgorithms +diffie-hellman-group1-sha1\r...\rOption1 Value1\rOption2 Value2\r");
                    textAreaStructure.getTextArea().setPrefRowCount(5);
                }), additionalOptions);

        // The extra section is null unless a subclass overrides the hook, so most dialogs skip it.
        var extraOptions = createExtraOptions(store);
        var hostInfo = createConnectionOptions(st);
        var hostBuilder = new OptionsBuilder()
                .sub(hostInfo)
                .name("connectionInformation")
                .description("connectionInformationDescription")
                .sub(new OptionsBuilder()
                        .sub(HostAddressChoice.builder()
                                .value(hostAddress)
                                .translationKey("host")
                                .allowMutation(false)
                                .build()
                                .build()
                        )
                        .nonNull()
                        .hide(st.getHostAddress() == null|| st.getHostAddress().equals(HostAddress.empty()))
                        .name("port")
                        .addInteger(port)
                        .nonNull());
        if (extraOptions != null) {
            hostBuilder.sub(extraOptions);
        }
        // Runs after the host and extra sections, so the identity row comes after connection
        // details and before the advanced section.
        addIdentityOptions(hostBuilder, store, identity);
        hostBuilder
                .subAdvanced(gatewayChoiceEntry)
                .bind(
                        () -> {
                            // The host address is not set here; it reaches the store only through
                            // the state listener above.
                            return ((CloudHostSshStore) store.getValue())
                                    .toBuilder()
                                    .gateway(gateway.get())
                                    .port(port.get())
                                    .identity(identity.get())
                                    .dontInteractWithSystem(dontInteractWithSystem.get())
                                    .forwardX11(forwardX11.get())
                                    .additionalOptions(additionalOptions.getValue())
                                    .useGatewayWithProxyJump(proxyModeProperty.get())
                                    .build();
                        },
                        store);
        return hostBuilder.buildDialog();
    }

    /**
     * By default this adds the SSH identity chooser; subclasses override it to change or drop the
     * identity section.
     */
    protected void addIdentityOptions(
            OptionsBuilder optionsBuilder, Property<DataStore> store, ObjectProperty<IdentityValue> identity) {
                    optionsBuilder.sub(IdentityChoiceBuilder.ssh(identity, true), identity);

    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        // The summary text comes entirely from the store's own toSummary.
        var val = ((CloudHostSshStore) wrapper.getEntry().getStore().asNeeded());
        return val.toSummary();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:cloudSshHost_icon.svg";
    }

    @Override
    public String getId() {
        return "cloudHostSsh";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(CloudHostSshStore.class);
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        return new OsLogoComp(
                w,
                BindingsHelper.map(
                        w.getPersistentState(),
                        o -> {
                            // A state with no cloud state string yet, for example before the first
                            // refresh, shows as OTHER instead of going to the subclass mapping.
                            var state = ((CloudHostSshStoreState) o).getState();
                            if (state == null) {
                                return SystemStateComp.State.OTHER;
                            }
                            return toSystemState(state);
                        }));
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        // Collects every available value of the host address plus the fixed username if there is
        // one; a store with neither gives an empty list.
        SshBaseStore val = (CloudHostSshStore) store.asNeeded();
        var all = new ArrayList<String>();
        if (val.getHostAddress() != null) {
            all.addAll(val.getHostAddress().getAvailable());
        }
        val.getUser().getFixedUsername().ifPresent(s -> {
            all.add(s);
        });
        return all;
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return null;
    }

    /**
     * Supplies the first section of the dialog, above the connection information; it gets the
     * store snapshot taken when the dialog opened.
     */
    protected abstract OptionsBuilder createConnectionOptions(DataStore store);

    /**
     * Hook for an optional section after the host and port rows; null means none.
     */
    protected OptionsBuilder createExtraOptions(Property<DataStore> store) {
        return null;
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return StoreStateFormat.shellStore(section, (state) -> {
            // The capitalized cloud state is the first item in the info line, followed by any
            // items from formatAdditionalInformation.
            var typeName = DataStoreFormatter.capitalize(((CloudHostSshStoreState) state).getState());
            var extra = formatAdditionalInformation(section, state);

            var array = Stream.concat(Stream.of(typeName), extra.stream()).toArray(String[]::new);
            return array;
        }, getLicensedFeature());
    }

    /**
     * Only called with non-null state strings; null is handled in stateDisplay.
     */
    protected abstract SystemStateComp.State toSystemState(String state);

    /**
     * Passed through to the info line formatting; null means no licensed feature applies.
     */
    protected LicensedFeature getLicensedFeature() {
        return null;
    }
}
