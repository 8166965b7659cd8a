/*
 * Provides the editor, defaults and lookup terms for the "ssh" store type. guiDialog copies each
 * field of the current SshStore into a JavaFX property and lays these out as a main form with an
 * advanced section. A bound supplier then builds a fresh SshStore from the current property values
 * into the store property, so edits never change the old instance. defaultStore gives the starting
 * values for a new connection, and getSearchableTerms exposes host addresses and a fixed user name
 * for search.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.base.TextAreaComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.HostAddress;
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

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class SshStoreProvider2 extends SshStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        // Assumes the store being edited is an SshStore; any other type fails this cast.
        var s = (SshStore) store.getValue();
        var proxy = new SimpleObjectProperty<>(s.getProxy());
        var host = new SimpleObjectProperty<HostAddress>(s.getHostAddress() != null ? s.getHostAddress() : null);
        // getPort already maps a null port to 22, so the port field starts at 22 for stores saved
        // without one.
        var port = new SimpleObjectProperty<>(s.getPort());
        var identity = new SimpleObjectProperty<IdentityValue>(s.getIdentity());
        // Null Boolean fields start as unchecked toggles; after saving they are stored as explicit
        // false values.
        var dontInteract = new SimpleBooleanProperty(
                s.getDontInteractWithSystem() != null ? s.getDontInteractWithSystem() : false);
        var isJumpServer =
                new SimpleBooleanProperty(s.getJumpServer() != null ? s.getJumpServer() : false);
        var forwardX11 = new SimpleBooleanProperty(s.getForwardX11() != null ? s.getForwardX11() : false);
        // Shows only the body of the first parsed config entry, which relies on the parse
        // producing at least one entry, since getFirst throws on an empty list.
        var config = new SimpleStringProperty(
                s.getAdditionalOptions() != null
                        ? s.getAdditionalOptions().getConfigEntries().getFirst().getConfigBody()
                        : null);

        // The advanced section holds the jump server toggle, the limited system toggle, the X11
        // toggle and the free-text options, each linked to its own property.
        OptionsBuilder advanced = new OptionsBuilder()
                .nameAndDescription("useAsJumpServer")
                .documentationLink(DocumentationLink.SSH_JUMP_SERVERS)
                .addToggle(isJumpServer)
                .nameAndDescription("limitedSystem")
                .documentationLink(DocumentationLink.SSH_LIMITED)
                .addToggle(dontInteract)
                .nameAndDescription("sshForwardX11")
                .documentationLink(DocumentationLink.SSH_X11)
                .addComp(createToggleComp(forwardX11), forwardX11)
                .name("sshAdditionalConfigOptions")
                .description("sshConfigStringContentDescription")
                .documentationLink(DocumentationLink.SSH_OPTIONS)
                .addComp(new TextAreaComp(config, false)
                        .apply(struc -> {
                            // The prompt shows sample "Option Value" lines, separated by carriage
                            // returns, to suggest the format of the text.
                            struc.getTextArea()
                                    .setPromptText(
                                            "KexAlgorithms +diffie-hellman-group1-sha1\r...\rOption1 Value1\rOption2 Value2\r");
                            struc.getTextArea().setPrefRowCount(5);
                        }),
                        config);

        // The main form covers host and port, then the gateway picker, then identity; host, port
        // and gateway are each followed by a nonNull requirement.
        return new OptionsBuilder()
                .name("connectionInformation")
                .description("connectionInformationDescription")
                .sub(new OptionsBuilder()
                        .sub(HostAddressChoice.builder()
                                .value(host)
                                .translationKey("host")
                                .allowMutation(true)
                                .build()
                                .build())
                        .nonNull()
                        .name("port")
                        .addInteger(port)
                        .nonNull())
                .name("gateway")
                .description("gatewayDescription")
                .documentationLink(DocumentationLink.SSH_GATEWAYS)
                .addComp(
                        new StoreChoiceComp<>(
                                StoreChoiceComp.Mode.PROXY,
                                entry,
                                proxy,
                                NetworkTunnelStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        proxy)
                .nonNull()
                .sub(IdentityChoiceBuilder.ssh(identity, true), identity)
                .subAdvanced(advanced)
                .bind(
                        () -> {
                            // Every field is read from its property on each rebuild; an empty
                            // options area passes null, which getAdditionalOptions then treats as
                            // no extra options.
                            return SshStore.builder()
                                    .proxy(proxy.get())
                                    .host(host.get())
                                    .port(port.get())
                                    .identity(identity.get())
                                    .dontInteractWithSystem(dontInteract.get())
                                    .forwardX11(forwardX11.get())
                                    .additionalOptions(config.getValue())
                                    .jumpServer(isJumpServer.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper w) {
        var store = w.getEntry().getStore().<SshStore>asNeeded();
        return store.toSummary();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:ssh_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory cat) {
        // A new connection goes through the local machine as its gateway, uses port 22 and an
        // identity for the chosen category, and leaves the host unset for the user to fill in.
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
    public List<String> getSearchableTerms(DataStore store) {
        SshBaseStore<?> s = store.<SshStore>asNeeded();
        var terms = new ArrayList<String>();
        // Terms are all available host address values, plus the user name when the user strategy
        // has a fixed one.
        terms.addAll(s.getHostAddress().getAvailable());
        s.getUser().getFixedUsername().ifPresent(terms::add);
        return terms;
    }
}
