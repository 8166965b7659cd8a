/*
 * Provides the hub-side behaviour for VMware VM entries: visibility filtering, the display parent,
 * the icon, the running-state badge and the edit dialog. guiDialog copies the current store's
 * fields into JavaFX properties and lays out the options. It then binds a supplier that builds a
 * new VmwareVmStore from those properties into the given store property. The install, name and
 * definition file are copied over unchanged and cannot be edited in the dialog.
 */
package io.miraria.ext.proc.vmware;

import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.OptionsChoiceBuilder;
import io.miraria.app.secret.OptionalEncryptedValue;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.secret.SecretStrategyChoiceConfig;
import io.miraria.app.storage.DataStoreAccessScope;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.ext.GuiDialog;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.vm.VmCustomIp;
import io.miraria.ext.proc.vm.VmStoreProvider;
import io.miraria.ext.proc.vm.VmStoreState;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class VmwareVmStoreProvider extends VmStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.VMWARE;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper e) {
        VmwareVmStore store = e.getEntry().getStore().asNeeded();
        VmStoreState state = store.getState();
        // An entry is hidden only if it is not running (a null running flag counts as not
        // running), has an install, and that install's state turns off showing non-running VMs.
        // For example, running null with showNonRunning false hides it, while a missing install
        // always shows it.
        if (!Boolean.TRUE.equals(state.getRunning())
                && store.getInstall() != null
                && !(store.getInstall().getStore()
                        .getState()
                        .isShowNonRunning())) {
            return false;
        }

        return true;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry ref) {
        var store = ref.getStore().<VmwareVmStore>asNeeded();
        // The entry is shown under its installation, which can be null.
        return store.getInstall();
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        var vmstore = (VmwareVmStore) store.getValue();

        SimpleObjectProperty<VmCustomIp> customIp = new SimpleObjectProperty<>(vmstore.getCustomIp());
        // A null stored flag starts the toggle as off.
        SimpleBooleanProperty dontUseGateway =
                new SimpleBooleanProperty(vmstore.getDontUseGateway() != null ? vmstore.getDontUseGateway() : false);
        SimpleObjectProperty<Integer> port = new SimpleObjectProperty<>(vmstore.getPort());
        SimpleObjectProperty<IdentityValue> identity = new SimpleObjectProperty<>(vmstore.getIdentity());
        SimpleBooleanProperty x11 =
                new SimpleBooleanProperty(vmstore.getForwardX11() != null ? vmstore.getForwardX11() : false);
        SimpleStringProperty additionalOptions = new SimpleStringProperty(vmstore.getAdditionalOptions());
        // The property holds the strategy unwrapped from the encrypted value, or null when none is
        // stored.
        SimpleObjectProperty<SecretRetrievalStrategy> encryptionPasswordProp = new SimpleObjectProperty<>(
                vmstore.getEncryptionPassword() != null
                        ? vmstore.getEncryptionPassword().getValue()
                        : null);
        SimpleBooleanProperty useGuiProp = new SimpleBooleanProperty(vmstore.isUseGui());

        // Choices are all registered secret retrieval strategy classes, and the secret config
        // allows a "none" option.
        var passwordBuilder = OptionsChoiceBuilder.builder()
                .allowNull(false)
                .property(encryptionPasswordProp)
                .customConfiguration(
                        SecretStrategyChoiceConfig.builder().allowNone(true).build())
                .available(SecretRetrievalStrategy.getClasses())
                .build()
                .build();

        var b = new OptionsBuilder();
        b.name("vm")
                .description("vmDescription")
                .addStaticString(vmstore.getDefinitionFile())
                .sub(IdentityChoiceBuilder.ssh(identity, model.getSyncable(), true), identity);

        // The encryption password and GUI toggle go into the advanced section, after the shared
        // SSH options.
        addAdvancedOptions(model, b, port, customIp, dontUseGateway, x11, additionalOptions, (n) -> {
            n.name("vmwareEncryptionPassword")
                    .description("vmwareEncryptionPasswordDescription")
                    .sub(passwordBuilder, encryptionPasswordProp)
                    .name("vmwareGui")
                    .description("vmwareGuiDescription")
                    .addToggle(useGuiProp);
        });

        b.bind(
                () -> VmwareVmStore.builder()
                        .install(vmstore.getInstall())
                        .name(vmstore.getName())
                        .definitionFile(vmstore.getDefinitionFile())
                        .encryptionPassword(vmstore.getEncryptionPassword() != null
                                ? vmstore.getEncryptionPassword()
                                        .with(encryptionPasswordProp.getValue())
                                : OptionalEncryptedValue.of(
                                        encryptionPasswordProp.getValue(), DataStoreAccessScope.encryption()))
                        .useGui(useGuiProp.get())
                        .customIp(customIp.getValue())
                        .port(port.getValue())
                        .identity(identity.getValue())
                        .forwardX11(x11.getValue())
                        .additionalOptions(additionalOptions.getValue())
                        .dontUseGateway(dontUseGateway.get())
                        .build(),
                store);
        return b.buildDialog();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // With no store there is no icon.
        if (store == null) {
            return null;
        }

        var vmstore = store.<VmwareVmStore>asNeeded();
        // The icon comes from the installation type; without an install there is none.
        if (vmstore.getInstall() != null) {
            return vmstore.getInstall().getStore()
                    .getInstallationType()
                    .getIconName();
        }

        return null;
    }

    @Override
    public String getId() {
        // Matches the JSON type name of VmwareVmStore.
        return "vmwareMachine";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(VmwareVmStore.class);
    }

    @Override
    protected StoreEntryBadge createStateBadge(String state) {
        // The state string is turned into a badge labelled "Running" or "Stopped".
        return StoreEntryBadge.ofRunningState(state, "Running", "Stopped");
    }
}
