/*
 * Supplies the editor dialog, display, search and state rendering for SSH connection entries
 * backed by a CloudHostSshStore, and leaves the cloud-specific parts to subclasses. A subclass
 * provides the extra connection options shown at the top of the dialog and the mapping from the
 * persisted state string to a SystemStateComp.State. The dialog copies the store's fields into
 * JavaFX properties, and its bind callback rebuilds the store from them on each change, while host
 * edits are written straight into the store's state. The persisted CloudHostSshState string feeds
 * both the logo display and the information line.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.TextAreaComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.GuiDialog;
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
import io.miraria.ext.proc.ssh.SshBaseStore;
import io.miraria.ext.proc.ssh.SshStoreProvider;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public abstract class CloudSshHostProvider extends SshStoreProvider {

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

    /**
     * Resolves the store's parent reference to its entry, and the host is displayed beneath that
     * entry.
     */
    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        var store = entry.<CloudHostSshStore>getStore().asNeeded();
        return store.getParent().get();
    }

    @SuppressWarnings("unchecked")
    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        // Each field is copied into its own property, and null Boolean flags fall back to false so
        // every toggle starts with a value.
        var st = store.getValue().<CloudHostSshStore>asNeeded();
        var gateway = new SimpleObjectProperty<>(st.getGateway());
        var host = new SimpleObjectProperty<>(st.getHostAddress() != null ? st.getHostAddress() : null);
        var port = new SimpleObjectProperty<>(st.getPort());
        var identity = new SimpleObjectProperty<>(st.getIdentity());
        var dontInteractWithSystem =
                new SimpleBooleanProperty(st.getDontInteractWithSystem() != null ? st.getDontInteractWithSystem() : false);
        var jumpServer = new SimpleBooleanProperty(st.getJumpServer() != null ? st.getJumpServer() : false);
        var forwardX11 = new SimpleBooleanProperty(st.getForwardX11() != null ? st.getForwardX11() : false);
        // Only the body of the first config entry is edited, and a store without additional
        // options starts the text area with a null text.
        var additionalOptions = new SimpleStringProperty(
                st.getAdditionalOptions() != null
                        ? st.getAdditionalOptions().getConfigEntries().getFirst().getConfigBody()
                        : null);
        // The host is not set by the bind builder below. Each new address is written into the
        // store's state at once, by rebuilding that state with the new address.
        host.addListener((observable, oldValue, newValue) -> {
            st.setState(
                    st.getState().toBuilder().address(newValue).build());
        });

        // Subclass-specific options are built from the store being edited and placed first in the
        // dialog.
        var connectionOptions = buildConnectionOptions(st);
        var advancedOptions = new OptionsBuilder()
                .nameAndDescription("useAsJumpServer")
                .documentationLink(DocumentationLink.SSH_JUMP_SERVERS)
                .addToggle(jumpServer)
                .nameAndDescription("limitedSystem")
                .documentationLink(DocumentationLink.SSH_LIMITED)
                .addToggle(dontInteractWithSystem)
                .nameAndDescription("sshForwardX11")
                .documentationLink(DocumentationLink.SSH_X11)
                .addComp(createToggleComp(forwardX11), forwardX11)
                .name("sshAdditionalConfigOptions")
                .description("sshConfigStringContentDescription")
                .documentationLink(DocumentationLink.SSH_OPTIONS)
                .addComp(
                        new TextAreaComp(additionalOptions, false)
                                .apply(comp -> {
                                    // The text block ends its lines with \r\ so the sample options
                                    // are joined by carriage returns rather than newlines.
                                    comp.getTextArea()
                                            .setPromptText(
                                                    """
                                KexAlgorithms +diffie-hellman-group1-sha1\r\
                                ...\r\
                                Option1 Value1\r\
                                Option2 Value2\r\
                                """);
                                    comp.getTextArea().setPrefRowCount(5);
                                }),
                        additionalOptions);
        // Host and port are grouped under connection information, and the host chooser has
        // mutation disabled. Host, port and gateway are required.
        return new OptionsBuilder()
                .sub(connectionOptions)
                .name("connectionInformation")
                .description("connectionInformationDescription")
                .sub(
                        new OptionsBuilder()
                                .sub(
                                        HostAddressChoice.builder()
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
                        new StoreChoiceComp<>(
                                StoreChoiceComp.Mode.PROXY,
                                entry,
                                gateway,
                                NetworkTunnelStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        gateway)
                .nonNull()
                .sub(IdentityChoiceBuilder.ssh(identity, true), identity)
                .subAdvanced(advancedOptions)
                .bind(
                        () -> {
                            // Each change rebuilds the store from st via toBuilder, so fields the
                            // dialog does not set keep their values from st, including the address
                            // the host listener wrote into its state.
                            return st.toBuilder()
                                    .gateway(gateway.get())
                                    .port(port.get())
                                    .identity(identity.get())
                                    .dontInteractWithSystem(dontInteractWithSystem.get())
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
        // The summary text comes entirely from the store's own toSummary.
        var st = wrapper.getEntry().<CloudHostSshStore>getStore().asNeeded();
        return st.toSummary();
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
        // The logo's state follows the entry's persistent state. A null state string shows OTHER,
        // and any other string goes through the subclass's mapState.
        return new OsLogoComp(
                w,
                BindingsHelper.map(
                        w.getPersistentState(),
                        persistentState -> {
                            var state = ((CloudHostSshState) persistentState).getState();
                            if (state == null) {
                                return SystemStateComp.State.OTHER;
                            }
                            return mapState(state);
                        }));
    }

    /**
     * Translates a non-null state string from the persistent state into a display state. It is
     * called again each time that state changes.
     */
    protected abstract SystemStateComp.State mapState(String s);

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        // Search matches every available host address, plus the user name when it is fixed.
        SshBaseStore st = store.<CloudHostSshStore>asNeeded();
        var available = new ArrayList<String>();
        available.addAll(st.getHostAddress().getAvailable());
        st.getUser().getFixedUsername().ifPresent(available::add);
        return available;
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        // No creation category is returned for these entries.
        return null;
    }

    /**
     * Builds the subclass-specific options that open the dialog, given the store being edited.
     */
    protected abstract OptionsBuilder buildConnectionOptions(DataStore store);

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // The information line shows the persisted state string as capitalized by
        // DataStoreFormatter, and the licensed feature is passed along with it.
        return StoreStateFormat.shellStore(
                section,
                inf -> {
                    var s = ((CloudHostSshState) inf).getState();
                    return new String[] {DataStoreFormatter.capitalize(s)};
                },
                getLicensedFeature());
    }

    /**
     * There is no licensed feature by default, and subclasses may override this to tie the
     * information line to one.
     */
    protected LicensedFeature getLicensedFeature() {
        return null;
    }
}
