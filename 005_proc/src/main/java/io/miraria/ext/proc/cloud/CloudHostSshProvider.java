/*
 * Defines how SSH connections to cloud hosts are edited and displayed, where the host address
 * comes from a parent cloud store's state. guiDialog copies the store's settings into JavaFX
 * properties and builds a form from them: the subclass's own options come first, then the
 * connection fields, gateway, identity and advanced toggles. The form is bound back so that each
 * edit rebuilds the store through toBuilder. The display methods read the entry's persistent
 * CloudHostState to show an OS logo, a status line and search terms. Subclasses supply the extra
 * options and translate their raw state strings into system states.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.TextAreaComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.HostAddressChoice;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.comp.OsLogoComp;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.BindingsHelper;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.OptionsBuilder;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.proc.ssh.AbstractStoreProvider;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

/**
 * Abstract: each subclass supplies buildOptions for its own settings section and toSystemState for
 * its state strings.
 */
public abstract class CloudHostSshProvider extends AbstractStoreProvider {

    @Override
    public boolean canConfigure() {
        return true;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        // Dereferences the parent reference without a check, so the store must carry a parent. The
        // host is then listed under that parent's entry.
        CloudHostSshStore store = entry.getStore().asNeeded();
        return store.getParent().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var st = store.getValue().<CloudHostSshStore>asNeeded();
        // Holds the gateway picked in the form; on every change it feeds identityGatewayReference
        // below.
        var gatewayReference = new SimpleObjectProperty<>(st.getGateway());
        var identityGatewayReference = new SimpleObjectProperty<>();
        // subscribe runs the callback once with the current value, so identityGatewayReference is
        // set before the identity chooser is built. If the gateway can be tunnelled locally,
        // identities are looked up on the local machine entry instead of on the gateway.
        gatewayReference.subscribe(ref -> {
            var s = ref != null ? ref.getStore() : null;
            identityGatewayReference.set(
                    s instanceof NetworkTunnelStore nts && nts.isLocallyTunnelable()
                            ? DataStorage.get().local().ref()
                            : ref);
        });
        var host = new SimpleObjectProperty<>(st.getHostAddress() != null ? st.getHostAddress() : null);
        var port = new SimpleObjectProperty<>(st.getPort());
        var identity = new SimpleObjectProperty<>(st.getIdentity());
        // Null Boolean settings appear as unchecked toggles, matching the false defaults in the
        // store's getters.
        var limitedSystem = new SimpleBooleanProperty(st.getDontInteractWithSystem() != null
                ? st.getDontInteractWithSystem().booleanValue()
                : false);
        var jumpServer = new SimpleBooleanProperty(
                st.getJumpServer() != null ? st.getJumpServer().booleanValue() : false);
        var forwardX11 = new SimpleBooleanProperty(
                st.getForwardX11() != null ? st.getForwardX11().booleanValue() : false);
        // Only the content of the first parsed config block is put in the text area; null options
        // leave it empty.
        var additionalOptions = new SimpleStringProperty(
                st.getAdditionalOptions() != null
                        ? st.getAdditionalOptions().getConfigs().getFirst().getContent()
                        : null);

        // The address is not a store field but part of the cloud state, so edits go straight into
        // st's state. The bind lambda below does not carry it.
        host.addListener((c, o, n) -> {
            st.setState(((CloudHostState) st.getState()).toBuilder()
                    .address((HostAddress) n)
                    .build());
        });

        // Advanced section, shown collapsed through subAdvanced further down.
        var sshAdvanced = new OptionsBuilder()
                .nameAndDescription("useAsJumpServer")
                .longDescription(DocumentationLink.SSH_JUMP_SERVERS)
                .addToggle(jumpServer)
                .nameAndDescription("limitedSystem")
                .longDescription(DocumentationLink.SSH_LIMITED)
                .addToggle(limitedSystem)
                .nameAndDescription("sshForwardX11")
                .longDescription(DocumentationLink.SSH_X11)
                .addComp(forwardX11Comp(forwardX11), forwardX11)
                .name("sshAdditionalConfigOptions")
                .description("sshConfigStringContentDescription")
                .longDescription(DocumentationLink.SSH_OPTIONS)
                .addComp(
                        new TextAreaComp(additionalOptions, false).apply(s -> {
                            s.getTextArea()
                                    .setPromptText(
                                            "KexAlgorithms +diffie-hellman-group1-sha1\r...\rOption1 Value1\rOption2 Value2\r");
                            s.getTextArea().setPrefRowCount(5);
                        }),
                        additionalOptions);

        // The subclass options from buildOptions come first, ahead of the shared connection
        // fields.
        return new OptionsBuilder()
                .sub(buildOptions(st))
                .name("connectionInformation")
                .description("connectionInformationDescription")
                .sub(new OptionsBuilder()
                        .sub(HostAddressChoice.builder()
                                .value(host)
                                .translationKey("host")
                                .allowMutation(false)
                                .build()
                                .build())
                        .nonNull()
                        .name("port")
                        .addInteger(port)
                        .nonNull())
                .name("gateway")
                .description("gatewayDescription")
                .addComp(
                        new StoreChoiceComp(StoreChoiceComp.Mode.PROXY, entry, gatewayReference, ShellStore.class, null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        gatewayReference)
                .nonNull()
                .sub(
                        IdentityChoiceBuilder.ssh(identityGatewayReference, identity, true),
                        identity)
                .subAdvanced(sshAdvanced)
                .bind(
                        () -> {
                            // Rebuilds from st on each change, so fields missing from this list,
                            // such as parent, are kept unchanged. additionalOptions is stored as
                            // raw text and only parsed by checkComplete and getAdditionalOptions.
                            return st.toBuilder()
                                    .gateway(gatewayReference.get())
                                    .port(port.get())
                                    .identity(identity.get())
                                    .dontInteractWithSystem(limitedSystem.get())
                                    .forwardX11(forwardX11.get())
                                    .additionalOptions(additionalOptions.getValue())
                                    .jumpServer(jumpServer.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        var store = wrapper.getEntry().getStore().<CloudHostSshStore>asNeeded();
        return store.toSummary();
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
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // The logo's status follows the persistent state. When no raw state is known the status is
        // OTHER; otherwise the subclass mapping decides.
        return new OsLogoComp(w, BindingsHelper.map(w.getPersistentState(), s -> {
            var cs = (CloudHostState) s;
            if (cs.getState() == null) {
                return SystemStateComp.State.OTHER;
            }

            return toSystemState(cs.getState());
        }));
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var st = store.<CloudHostSshStore>asNeeded();

        var summaries = new ArrayList<String>();
        // Adds every available form of the host address, so any of them matches a search.
        summaries.addAll(st.getHostAddress().getAvailable());
        // A username is added only when it is fixed. Strategies without a fixed name add nothing.
        st.getUser().getFixedUsername().ifPresent(s -> {
            summaries.add(s);
        });
        return summaries;
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return null;
    }

    protected abstract OptionsBuilder buildOptions(DataStore store);

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // Recomputed whenever the persistent state changes. It formats the licensed feature (null
        // unless overridden), the OS name and the capitalised state.
        return Bindings.createStringBinding(
                () -> {
                    var instance =
                            (CloudHostState) section.getWrapper().getPersistentState().getValue();
                    return new StoreStateFormat(
                                    getLicensedFeature(),
                                    instance.getOsName(),
                                    DataStoreFormatter.capitalize(instance.getState()))
                            .format();
                },
                section.getWrapper().getPersistentState());
    }

    protected abstract SystemStateComp.State toSystemState(String state);

    /**
     * Default of no licence requirement; subclasses may override it to tag the status line.
     */
    protected LicensedFeature getLicensedFeature() {
        return null;
    }
}
