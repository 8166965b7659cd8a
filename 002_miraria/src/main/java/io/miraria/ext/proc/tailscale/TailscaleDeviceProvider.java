/*
 * Describes Tailscale device entries: when a device is listed, the read-only Tailscale id, a
 * toggle for Tailscale SSH, and the identity fields, which react to that toggle. The toggle and
 * identity parts share one store property: the toggle rebinds it to a rebuilt store, and the
 * identity section derives its flag from it, so both stay in step. Status badges are added on top
 * of those of the cloud SSH host superclass.
 */
package io.miraria.ext.proc.tailscale;

import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.SystemState;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.ext.DataStore;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.cloud.CloudHostSshStoreState;
import io.miraria.ext.proc.cloud.CloudSshHostProvider;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;

public final class TailscaleDeviceProvider extends CloudSshHostProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.TAILSCALE;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        // The entry is hidden only when the device is not reported online and the parent store's
        // state does not ask to show offline devices; a null online value counts as not online.
        TailscaleDeviceStore store = w.getEntry().getStore().asNeeded();
        var report = store.getState();
        if (!(Boolean.TRUE.equals(report.getOnline()) || store.getParent().getStore().getState().isShowOffline())) {
            return false;
        }
        return true;
    }

    @Override
    protected OptionsBuilder buildStoreOptions(DataStore any) {
        var store = (TailscaleDeviceStore) any;
        return new OptionsBuilder()
                .nameAndDescription("tailscaleId")
                .addStaticString(store.getId());
    }

    @Override
    protected OptionsBuilder buildExtraOptions(Property<DataStore> store) {
        var s = (TailscaleDeviceStore) store.getValue();

        // A store with no stored choice starts with the toggle on, so Tailscale SSH is the
        // default.
        var useSsh = new SimpleBooleanProperty(
                s.getUseTailscaleSsh() == null ? true : s.getUseTailscaleSsh());
        return new OptionsBuilder().nameAndDescription("tailscaleUseSsh")
                .documentationLink(DocumentationLink.TAILSCALE_AUTH)
                .addToggle(useSsh).bind(
                        () -> {
                            // Rebuilds from the current store value through toBuilder, so only the
                            // SSH flag changes and every other field is carried over.
                            return ((TailscaleDeviceStore) store.getValue()).toBuilder().useTailscaleSsh(useSsh.get()).build();
                        },
                        store);
    }

    @Override
    protected void addIdentityOptions(
            StoreCreationModel model, OptionsBuilder b, Property<DataStore> store, ObjectProperty<IdentityValue> identity) {

        // Derived from the store property, so it follows each rebind made by the SSH toggle.
        var useSsh = BindingsHelper.mapBoolean(
                store, dataStore -> ((TailscaleDeviceStore) dataStore).getUseTailscaleSsh());
        b.sub(new IdentityChoiceBuilder(
                                identity,
                                model.getSyncable(),
                                true,
                                true,
                                false,
                                true,
                                false,
                                "tailscaleUsername",
                                Bindings.createStringBinding(
                                        () -> {
                                            // With Tailscale SSH on, the password field uses the
                                            // Tailscale-specific key; otherwise it uses the
                                            // generic password key.
                                            if (useSsh.get()) {
                                                return "tailscalePassword";
                                            }
                                            return "passwordAuthentication";
                                        },
                                        useSsh),
                                new ReadOnlyObjectWrapper<>(DataStorage.get().local().ref()))
                        .build(),
                identity)
        .hide(Bindings.createBooleanBinding(() -> {
                    // The identity section is hidden while Tailscale SSH is on, or when an
                    // identity is set that is not held in place.
                    return useSsh.get() || (identity.get() != null && !identity.get().isInPlace());
                }, useSsh, identity));
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:tailscale_icon.svg";
    }

    @Override
    public String getId() {
        return "tailscaleDevice";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(TailscaleDeviceStore.class);
    }

    @Override
    public StoreEntryInformation buildAdditionalInformation(StoreSection section, SystemState s) {
        // The state must be a TailscaleDeviceState; it is also read as its CloudHostSshStoreState
        // superclass below for the running state and address.
        var r = (TailscaleDeviceState) s;
        // Boolean.TRUE.equals treats a null flag as false, so an unknown exit node or SSH value
        // gets no label.
        var exit = Boolean.TRUE.equals(r.getExitNode());
        var ssh = Boolean.TRUE.equals(r.getSsh());
        // Passes null as the setting label when a flag is off.
        return super.buildAdditionalInformation(section, s)
                .append(StoreEntryInformation.of(
                        StoreEntryBadge.ofRunningState(((CloudHostSshStoreState) s).getState(), "Online", "Offline"),
                        StoreEntryBadge.ofDynamicAddress(((CloudHostSshStoreState) s).getAddress()),
                        StoreEntryBadge.ofSetting(ssh ? "Tailscale SSH" : null),
                        StoreEntryBadge.ofSetting(exit ? "Exit" : null)));
    }
}
