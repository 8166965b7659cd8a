/*
 * Provides the editor dialog, summary, icon and defaults for connections described by raw SSH
 * config text. guiDialog copies each field of the current SshConfigStringStore into its own JavaFX
 * property and lays them out with OptionsBuilder. Its bind step rebuilds a store from all the
 * properties and writes it back into the store property passed in. A read-only field shows which
 * host alias is used when the text has several host entries. Gateway, proxy mode and
 * limited-system settings sit in an advanced subsection.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.base.IntegratedTextAreaComp;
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
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class SshConfigStringProvider extends SshStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH_CUSTOM;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var profile = (SshConfigStringStore) store.getValue();
        var gateway = new SimpleObjectProperty<>(profile.getTunnelGateway());
        var config = new SimpleStringProperty(profile.getContent());
        var identity = new SimpleObjectProperty<>(profile.getIdentity());
        // Both Boolean fields may be null in stored data, and a null shows as an unchecked toggle.
        var dontUseSystemConfig = new SimpleBooleanProperty(profile.getDontInteractWithSystem() != null ? profile.getDontInteractWithSystem() : false);
        var useGatewayWithProxyJump = new SimpleBooleanProperty(profile.getUseGatewayWithProxyJump() != null ? profile.getUseGatewayWithProxyJump() : false);

        // True only when a gateway is chosen and its store requires a tunnel; the proxy mode
        // choice below is hidden while this is false.
        var usesTunnel = Bindings.createBooleanBinding(() -> {
            return gateway.get() != null && ((NetworkTunnelStore) gateway.get().getStore()).requiresTunnel();
        }, gateway);

        var section = new OptionsBuilder()
                .name("gateway")
                .description("gatewayDescription")
                .addComp(new StoreChoiceComp<>(
                        entry,
                        gateway,
                        NetworkTunnelStore.class,
                        null,
                        StoreViewState.get().getAllConnectionsCategory()), gateway)
                .nonNull()
                .nameAndDescription("sshGatewayType")
                .documentationLink(DocumentationLink.SSH_GATEWAYS)
                .addComp(new ProxyModeChoiceBuilder(useGatewayWithProxyJump), useGatewayWithProxyJump)
                .hide(usesTunnel.not())
                .nameAndDescription("limitedSystem")
                .documentationLink(DocumentationLink.SSH_LIMITED)
                .addToggle(dontUseSystemConfig);

        // Recomputed whenever the store property changes, which the bind below triggers on every
        // edit. The content is reparsed, and when it has more than one host entry the first
        // entry's name is shown, the same alias SshConfigStringStore connects through. A null
        // store or unparsable text yields null, which hides the field.
        var configHostName = Bindings.createStringBinding(() -> {
            var current = (SshConfigStringStore) store.getValue();
            if (current == null) {
                return null;
            }

            try {
                var parsed = SshConfig.parse(current.getContent());
                if (parsed.getHostEntries().size() > 1) {
                    return parsed.getHostEntries().getFirst().getName();
                } else {
                    return null;
                }
            } catch (Exception ex) {
                return null;
            }
        }, store);

        return new OptionsBuilder()
                .name("sshConfigStringContent")
                .description("sshConfigStringContentDescription")
                .documentationLink(DocumentationLink.SSH_CUSTOM)
                .addComp(new IntegratedTextAreaComp(config, false, "config", new ReadOnlyStringWrapper(null))
                        .applyStructure(text -> {
                            text.getTextArea()
                                    .setPromptText("User myusername\rHostName localhost\rPort 22\r...\rOption1 Value1\rOption2 Value2\r");
                            // The row count has to be unbound first, because JavaFX refuses to set
                            // a bound property; the area is then fixed at seven rows.
                            text.getTextArea().prefRowCountProperty().unbind();
                            text.getTextArea().setPrefRowCount(7);
                        }), config)
                .nonNull()
                .nameAndDescription("sshConfigStringSelected")
                .documentationLink(DocumentationLink.SSH_CUSTOM_ORDER)
                .addStaticString(configHostName)
                .hide(configHostName.isNull())
                .sub(IdentityChoiceBuilder.ssh(identity, false), identity)
                .subAdvanced(section)
                .bind(
                        () -> {
                            // Each change builds a fresh store from the current property values,
                            // so every field of the store must have a property here or it is lost
                            // on edit.
                            return SshConfigStringStore.builder()
                                    .gateway(gateway.get())
                                    .content(config.get())
                                    .identity(identity.get())
                                    .dontInteractWithSystem(dontUseSystemConfig.get())
                                    .useGatewayWithProxyJump(useGatewayWithProxyJump.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        SshConfigStringStore pc = wrapper.getEntry().getStore().asNeeded();
        return pc.toSummary();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:sshConfig_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory selectedCategory) {
        // New connections start with the local machine as gateway, the selected category's
        // identity and proxy jump off. Content is left unset until the user enters text.
        return SshConfigStringStore.builder()
                .gateway(DataStorage.get().local().ref())
                .identity(IdentityValue.ofCategory(selectedCategory))
                .useGatewayWithProxyJump(false)
                .build();
    }

    @Override
    public String getId() {
        return "sshConfigString";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(SshConfigStringStore.class);
    }
}
