/*
 * Forms the base for cloud SSH host entries: it builds the editing dialog, summary, search terms
 * and information panel for CloudHostSshStore values. guiDialog seeds JavaFX properties from the
 * current store, adds bindings that hide options, and adds a listener that writes address edits
 * into the store's state. It then binds the options so that edits rebuild the store from the
 * current properties. Subclasses supply store-specific options through buildStoreOptions, and they
 * may add extra options, identity choices and a licensed feature through the protected hooks.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.comp.base.TextAreaComp;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.util.LicensedFeature;
import io.miraria.ext.base.host.HostAddressChoice;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.ssh.ProxyCommandStore;
import io.miraria.ext.proc.ssh.ListedSshHostProvider;
import io.miraria.ext.proc.ssh.SshConnectionModeChoice;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public abstract class CloudSshHostProvider extends ListedSshHostProvider {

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
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        // The entry's store is treated as a CloudHostSshStore, and its parent cloud store
        // reference becomes the display parent.
        return store.getStore().<CloudHostSshStore>asNeeded().getParent();
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        // The edited store must be a CloudHostSshStore, and each property below takes its starting
        // value from it.
        var sshStore = (CloudHostSshStore) store.getValue().asNeeded();

        // A missing gateway falls back to the local machine entry, so the gateway chooser starts
        // with a selection.
        var gateway = new SimpleObjectProperty<DataStoreEntryRef<NetworkTunnelStore>>(sshStore.getGateway() != null
                ? sshStore.getGateway() : DataStorage.get().local().ref().asNeeded());
        var hostAddress = new SimpleObjectProperty<HostAddress>(
                sshStore.getHostAddress() != null ? sshStore.getHostAddress() : null);
        var port = new SimpleObjectProperty<>(sshStore.getPort());
        var identity = new SimpleObjectProperty<>(sshStore.getIdentity());
        // Null Boolean flags become false here and in the two lines below.
        var dontInteract = new SimpleBooleanProperty(sshStore.getDontInteractWithSystem() != null ? sshStore.getDontInteractWithSystem() : false);
        var disableTimeout = new SimpleBooleanProperty(sshStore.getDisableShellInitTimeout() != null ? sshStore.getDisableShellInitTimeout() : false);
        var x11 = new SimpleBooleanProperty(sshStore.getForwardX11() != null ? sshStore.getForwardX11() : false);
        // Only the raw text of the first config entry is offered for editing. With no options set,
        // the text area starts with null.
        var additionalOptions = new SimpleStringProperty(
                sshStore.getAdditionalOptions() != null
                        ? sshStore.getAdditionalOptions().getConfigEntries().getFirst().rawContentString()
                        : null);

        // Both null and false give false.
        var useGatewayProxy = new SimpleBooleanProperty(sshStore.getUseGatewayWithProxyJump() != null && sshStore.getUseGatewayWithProxyJump());

        // This is recomputed whenever the store property changes, because gateway support is asked
        // of the current store value.
        var supportsGateway = Bindings.createBooleanBinding(() -> ((CloudHostSshStore) store.getValue()).supportsGateway(), store);
        // True only when gateways are supported, one is selected, and it is a NetworkTunnelStore
        // whose requiresTunnel is true. It decides whether the connection mode choice is shown.
        var gatewayRequiresTunnel = Bindings.createBooleanBinding(() -> {
            if (!supportsGateway.get() || gateway.get() == null) {
                return false;
            }

            var gateWayStore = gateway.get().getStore();
            return gateWayStore instanceof NetworkTunnelStore t && t.requiresTunnel();
        }, gateway, supportsGateway);

        // Keep the stored state's address in sync with the edited address
        hostAddress.addListener((c, o, newValue) -> {
            // The state is replaced by a rebuilt copy that keeps its other fields. The cast
            // assumes the current state is a CloudHostSshStoreState.
            sshStore.setState(((CloudHostSshStoreState) sshStore.getState()).toBuilder().address(newValue).build());
        });

        // The gateway chooser is hidden when the store has no gateway support. The connection mode
        // choice appears only for gateways that need a tunnel.
        var advancedOptions = new OptionsBuilder()
                .name("gateway")
                .description("gatewayDescription")
                .addComp(new StoreChoiceComp<>(
                                model.getExistingEntry(),
                                gateway,
                                DataStore.class,
                                ref -> {
                                    // Only proxy command stores and network tunnel stores can be
                                    // picked as gateways.
                                    var match =
                                            ref.getStore() instanceof ProxyCommandStore
                                            || ref.getStore() instanceof NetworkTunnelStore;
                                    return match;
                                },
                                StoreViewState.get().getAllConnectionsCategory(),
                                DataStoreCreationCategory.HOST),
                        gateway)
                .hide(supportsGateway.not())
                .nameAndDescription("sshGatewayType")
                .documentationLink(DocumentationLink.SSH_GATEWAYS)
                .addComp(new SshConnectionModeChoice(useGatewayProxy), useGatewayProxy)
                .hide(gatewayRequiresTunnel.not());

        // Each remaining advanced entry binds one property: limited system, shell init timeout,
        // X11 forwarding and free-form SSH options.
        advancedOptions
                .nameAndDescription("limitedSystem")
                .documentationLink(DocumentationLink.SSH_LIMITED)
                .addToggle(dontInteract)
                .nameAndDescription("sshDisableShellInitTimeout")
                .documentationLink(DocumentationLink.SSH_DISABLE_TIMEOUT)
                .addToggle(disableTimeout)
                .nameAndDescription("sshForwardX11")
                .documentationLink(DocumentationLink.SSH_X11)
                .addComp(createForwardX11Comp(x11), x11)
                .name("sshAdditionalConfigOptions")
                .description("sshConfigStringContentDescription")
                .documentationLink(DocumentationLink.SSH_OPTIONS)
                .addComp(
                        new TextAreaComp(additionalOptions, false).applyStructure(structure -> {
                            // The prompt text shows the expected format of one option and value
                            // per line.
                            structure.getTextArea()
                                    .setPromptText("KexAlgorithms +diffie-hellman-group1-sha1\r...\r"
                                            + "Option1 Value1\r"
                                            + "Option2 Value2\r");
                            structure.getTextArea().setPrefRowCount(5);
                        }),
                        additionalOptions);

        // This is null unless a subclass overrides buildExtraOptions.
        var extraOptions = buildExtraOptions(store);

        // The main section runs in this order: store-specific options, then address and port, then
        // any extra options, then identity. The address choice has multiple addresses allowed and
        // mutation turned off.
        var sub = new OptionsBuilder()
                .sub(buildStoreOptions(sshStore))
                .sub(HostAddressChoice.builder()
                        .addressProperty(hostAddress)
                        .portProperty(port)
                        .allowMutation(false)
                        .allowMultiple(true)
                        .build()
                        .build());
        if (extraOptions != null) {
            sub.sub(extraOptions);
        }
        addIdentityOptions(model, sub, store, identity);
        // The advanced section is keyed by the model's UUID. The bound supplier rebuilds the store
        // from its current value and copies the edited fields into it. Host address is not among
        // those fields; its edits reach the store's state through the listener above.
        sub.subAdvanced(advancedOptions, model.getUuid().toString())
                .bind(
                        () -> {
                            var storeBuilder = ((CloudHostSshStore) store.getValue()).toBuilder();
                            var newStore = storeBuilder
                                    .gateway(gateway.get())
                                    .port(port.get())
                                    .identity(identity.get())
                                    .dontInteractWithSystem(dontInteract.get())
                                    .forwardX11(x11.get())
                                    .additionalOptions(additionalOptions.getValue())
                                    .useGatewayWithProxyJump(useGatewayProxy.get())
                                    .disableShellInitTimeout(disableTimeout.get())
                                    .build();
                            return newStore;
                        },
                        store);
        return sub.buildDialog();
    }

    /**
     * Subclasses can override this hook to replace the identity section. By default it adds an SSH
     * identity chooser bound to identity and passes the model's syncable value.
     */
    protected void addIdentityOptions(
            StoreCreationModel model,
            OptionsBuilder options,
            Property<DataStore> store,
            ObjectProperty<IdentityValue> identity) {
        options.sub(
                IdentityChoiceBuilder.ssh(identity, model.getSyncable(), true),
                identity);
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        // The summary text comes from the store's own toSummary.
        return wrapper.getEntry()
                .getStore()
                .<CloudHostSshStore>asNeeded()
                .toSummary();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // The same icon is used whatever the store.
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
    public List<String> getSearchableTerms(DataStore store) {
        // Collects every available address, the fixed username if there is one, and the current
        // address if it is not empty.
        var s = (CloudHostSshStore) store.asNeeded();
        var list = new ArrayList<String>();
        if (s.getHostAddress() != null) {
            list.addAll(s.getHostAddress().getAvailable());
        }
        s.getUser().getFixedUsername().ifPresent(s1 -> list.add(s1));
        // The empty check comes before get(), so an empty address adds no term.
        if (s.getHostAddress() != null && !s.getHostAddress().isEmpty()) {
            list.add(s.getHostAddress().get());
        }
        return list;
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return null;
    }

    /**
     * Gives the store-specific options placed first in the dialog's main section.
     */
    protected abstract OptionsBuilder buildStoreOptions(DataStore store);

    /**
     * A null return adds nothing between the address section and the identity section.
     */
    protected OptionsBuilder buildExtraOptions(Property<DataStore> store) {
        return null;
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection sec) {
        // The persistent state must be a CloudHostSshStoreState. It feeds both the system-state
        // information and the additional information appended after it.
        var state = (CloudHostSshStoreState) sec.getWrapper().getPersistentState().getValue();
        return StoreEntryInformation.ofSystemState(state, getLicensedFeature())
                .append(buildAdditionalInformation(sec, state));
    }

    /**
     * Null by default. A subclass can return a licensed feature, which is passed along with the
     * system state.
     */
    protected LicensedFeature getLicensedFeature() {
        return null;
    }
}
