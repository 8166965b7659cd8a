/*
 * Builds the editing dialog, list summary, icon, default value and provider id for stores defined
 * by pasted SSH config text. guiDialog copies the edited store's fields into local JavaFX
 * properties. It lays out a config text area, an identity chooser and an advanced section with the
 * gateway choice and toggles. The supplier passed to bind then assembles a new
 * SshConfigStringStore from those properties, with the store property as the target. A separate
 * summary binding re-parses the store's content to show which host entry is used when the text
 * holds several.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.base.IntegratedTextAreaComp;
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
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.DataStoreChooser;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class SshConfigStringProvider extends SshBaseStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH_CUSTOM;
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        // The cast and the getter calls that follow need the property to already hold an
        // SshConfigStringStore. A null value fails on the first getter.
        var val = (SshConfigStringStore) store.getValue();
        var gateway = new SimpleObjectProperty<>(val.getGateway());
        var content = new SimpleStringProperty(val.getContent());
        var identity = new SimpleObjectProperty<>(val.getIdentity());
        // The stored flags are nullable Booleans. A missing value starts the toggle as off, which
        // matches how the store itself reads null.
        var disableTimeout = new SimpleBooleanProperty(val.getDisableShellInitTimeout() != null
                ? val.getDisableShellInitTimeout().booleanValue()
                : false);
        var dontInteractWithSystem = new SimpleBooleanProperty(val.getDontInteractWithSystem() != null
                ? val.getDontInteractWithSystem().booleanValue()
                : false);
        var useGatewayWithProxyJump = new SimpleBooleanProperty(val.getUseGatewayWithProxyJump() != null && val.getUseGatewayWithProxyJump());

        // This is true only when a gateway is chosen and its store is a NetworkTunnelStore whose
        // requiresTunnel returns true. It is recomputed whenever gateway changes.
        var syncBinding = Bindings.createBooleanBinding(
                () -> {
                    return gateway.get() != null && gateway.get().getStore() instanceof NetworkTunnelStore tunnelStore && tunnelStore.requiresTunnel();
                },
                gateway);

        var advanced = new OptionsBuilder()
                .name("gateway")
                .description("gatewayDescription")
                .addComp(
                        new StoreChoiceComp<>(
                                model.getExistingEntry(),
                                gateway,
                                DataStore.class,
                                s -> {
                                    // The gateway list is limited to ProxyCommandStore and
                                    // NetworkTunnelStore entries, the only two gateway types that
                                    // checkComplete accepts.
                                    return (s.getStore()
                                            instanceof ProxyCommandStore
                                            || s.getStore() instanceof NetworkTunnelStore);
                                },
                                StoreViewState.get().getAllConnectionsCategory(),
                                DataStoreCreationCategory.HOST),
                        gateway)
                .nameAndDescription("sshGatewayType")
                .documentationLink(DocumentationLink.SSH_GATEWAYS)
                .addComp(new SshConnectionModeChoice(useGatewayWithProxyJump), useGatewayWithProxyJump)
                .hide(syncBinding.not())
                .nameAndDescription("limitedSystem")
                .documentationLink(DocumentationLink.SSH_LIMITED)
                .addToggle(dontInteractWithSystem)
                .nameAndDescription("sshDisableShellInitTimeout")
                .documentationLink(DocumentationLink.SSH_DISABLE_TIMEOUT)
                .addToggle(disableTimeout);

        // This yields the first host entry's name only when parsing finds more than one entry. A
        // single entry, a null store or a parse error all give null, and null hides the static
        // string below. It is recomputed when the store property changes, not when the content
        // property changes.
        var summary = Bindings.createStringBinding(
                () -> {
                    var configStore = (SshConfigStringStore) store.getValue();
                    if (configStore == null) {
                        return null;
                    }

                    try {
                        var existing = SshConfig.parse(configStore.getContent());
                        return existing.getConfigEntries().size() > 1
                                ? existing.getConfigEntries().getFirst().getName()
                                : null;
                    } catch (Exception ex) {
                        return null;
                    }
                },
                store);

        return new OptionsBuilder()
                .name("sshConfigStringContent")
                .description("sshConfigStringContentDescription")
                .documentationLink(DocumentationLink.SSH_CUSTOM)
                .addComp(
                        new IntegratedTextAreaComp(
                                        content, false, "config", new ReadOnlyStringWrapper(null), true)
                                .applyStructure(comp -> {
                                    comp.getTextArea()
                                            .setPromptText(
                                                    "User myusername\rHostName localhost\rPort 22\r...\rOption1 Value1\rOption2 Value2\r");
                                    // JavaFX rejects setting a bound property, so the binding must
                                    // be removed before the fixed row count of 7 can apply.
                                    comp.getTextArea().prefRowCountProperty().unbind();
                                    comp.getTextArea().setPrefRowCount(7);
                                }),
                        content)
                .nonNull()
                .nameAndDescription("sshConfigStringSelected")
                .documentationLink(DocumentationLink.SSH_CUSTOM_ORDER)
                .addStaticString(summary)
                .hide(summary.isNull())
                .sub(
                        IdentityChoiceBuilder.ssh(identity, model.getSyncable(), false),
                        identity)
                .subAdvanced(advanced, model.getUuid().toString())
                .bind(
                        () -> {
                            // Each call produces a fresh immutable store from the current property
                            // values. The booleans are written as non-null values here, even when
                            // the original store had them as null.
                            return SshConfigStringStore.builder()
                                    .gateway(gateway.get())
                                    .content(content.get())
                                    .identity(identity.get())
                                    .dontInteractWithSystem(dontInteractWithSystem.get())
                                    .useGatewayWithProxyJump(useGatewayWithProxyJump.get())
                                    .disableShellInitTimeout(disableTimeout.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        // asNeeded casts the entry's store to the type this provider manages.
        SshConfigStringStore store = wrapper.getEntry().getStore().asNeeded();
        return store.toSummary();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:sshConfig_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory cat) {
        return SshConfigStringStore.builder()
                .gateway(DataStoreChooser.chooseDefault(cat, s -> {
                    return s instanceof ProxyCommandStore || s instanceof NetworkTunnelStore;
                }))
                .identity(IdentityValue.ofCategory(cat))
                .useGatewayWithProxyJump(false)
                .build();
    }

    @Override
    public String getId() {
        // The same string as the store's JSON type name.
        return "sshConfigString";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(SshConfigStringStore.class);
    }
}
