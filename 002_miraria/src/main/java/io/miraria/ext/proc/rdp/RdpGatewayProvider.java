/*
 * Registers the RDP gateway store type with the hub and builds the dialog used to create or edit
 * one. The dialog holds four JavaFX properties, all seeded from the store being edited: the host
 * choice, a password toggle, a reuse toggle and an identity. OptionsBuilder lays these out and
 * shows or hides them through bindings. Its bind step turns the current property values into a new
 * RdpGatewayStore, which it writes into the caller's store property. Once saved, a gateway is
 * listed under the host entry it references, and its information badges show how it authenticates.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.hub.creation.StoreComboChoiceComp;
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.store.HostAddressStore;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.util.LicenseProvider;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

public final class RdpGatewayProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.RDP;
    }

    @Override
    public int getOrderPriority() {
        return 1;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry entry) {
        // The parent shown in the hub is the host entry the gateway points at, so gateways are
        // grouped under that host.
        RdpGatewayStore s = entry.getStore().asNeeded();
        return s.getAssociatedHost();
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        RdpGatewayStore s = store.asNeeded();
        // Only a manually typed host string is searchable; a gateway that only references a host
        // entry yields no terms.
        return s.getHost() == null ? List.of() : List.of(s.getHost());
    }

    @Override
    public String getId() {
        return "rdpGateway";
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.DESKTOP;
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.DESKTOP;
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        var gatewayStore = (RdpGatewayStore) store.getValue();
        // The combo value holds either a manual host string or a reference to a host entry, so
        // both store fields seed it.
        var group = new SimpleObjectProperty<>(StoreComboChoiceComp.ComboValue.of(
                gatewayStore.getHost(), gatewayStore.getAssociatedHost()));
        var reusePassword = new SimpleObjectProperty<>(gatewayStore.getReusePassword());
        // The password toggle starts on when an identity is stored or reuse is set; with a null
        // identity and a null or false reuse flag it starts off.
        var enabled = new SimpleObjectProperty<>(gatewayStore.getIdentity() != null || (gatewayStore.getReusePassword() != null && gatewayStore.getReusePassword()));
        var identity = new SimpleObjectProperty<>(gatewayStore.getIdentity());
        // Shows each candidate host entry by its address, or by nothing when that address is
        // empty.
        var hostChoice = new StoreComboChoiceComp<>(
                store1 -> {
                    var hostProvider = store1;
                    var host = hostProvider.getHostAddress();
                    return host != null && !host.isEmpty() ? host.get() : null;
                },
                model.getExistingEntry(),
                group,
                HostAddressStore.class,
                dataStoreEntryRef -> !dataStoreEntryRef.get().equals(DataStorage.get().local()),
                StoreViewState.get().getAllConnectionsCategory(),
                false);

        // Credential editor bound to the identity property; its result is added to the layout
        // further down.
        var identityOpts = new IdentityChoiceBuilder(identity, model.getSyncable(), true, true, true, false, false, "credentialUser", "credentialPassword").build();
        // The host choice is required through nonNull. The reuse toggle is hidden while the
        // password toggle is off. The identity editor is hidden while the toggle is off or while
        // reuse is on, because a reused password needs no credentials of its own.
        var b = new OptionsBuilder()
                .nameAndDescription("rdpGatewayHost")
                .addComp(hostChoice, group)
                .nonNull()
                .nameAndDescription("rdpGatewayPassword")
                .addToggle(enabled)
                .nameAndDescription("rdpGatewayReusePassword")
                .addToggle(reusePassword)
                .hide(Bindings.createBooleanBinding(() -> enabled.get() == null || !enabled.get(), enabled))
                .addComp(identityOpts.buildComp(), identity)
                .hide(Bindings.createBooleanBinding(
                        () -> enabled.get() == null || !enabled.get() || (reusePassword.get() != null && reusePassword.get()),
                        enabled,
                        reusePassword));
        // The supplier rebuilds the store from scratch. Turning the password toggle off drops any
        // identity that was entered. The identity depends only on that toggle, so it is still kept
        // when reuse is on: for example, enabled true and reuse true give a store with both the
        // identity and reusePassword true.
        return b.bind(
                        () -> {
                            return RdpGatewayStore.builder()
                                    .host(group.get() != null ? group.get().getManualHost() : null)
                                    .associatedHost(group.get() != null ? group.get().getRef() : null)
                                    .identity(enabled.get() != null && enabled.get() ? identity.get() : null)
                                    .reusePassword(
                                            enabled.get()
                                                                    && reusePassword.get() != null
                                                                    && reusePassword.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public StoreEntryInformation buildInformation (StoreSection sec ) {
        // Every information result carries the license badge for the gateway feature, together
        // with one badge that describes the gateway.
        RdpGatewayStore store = sec.getEntry().getStore().asNeeded();
        var license = StoreEntryBadge.ofLicense(LicenseProvider.get().getFeature("remoteDesktopGateway"));
        // For a referenced host, the badge reports the auth mode, and a stored identity wins over
        // reuse. If neither is set, no information is returned. A manual host instead gets a
        // success badge that shows the host string.
        if (store.getAssociatedHost() != null) {
            if (store.getIdentity() != null) {
                return StoreEntryInformation.of(license, StoreEntryBadge.ofAuth("Password"));
            } else if (store.getReusePassword()) {
                return StoreEntryInformation.of(license, StoreEntryBadge.ofAuth("Reused password"));
            } else {
                return null;
            }
        } else {
            return StoreEntryInformation.of(license, StoreEntryBadge.ofSuccess(store.getHost()));
        }
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // The dialog reads its initial state from this store: an empty host choice, and toggles
        // derived from the builder's default values.
        return RdpGatewayStore.builder().build();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:rdp_icon.svg";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(RdpGatewayStore.class);
    }
}
