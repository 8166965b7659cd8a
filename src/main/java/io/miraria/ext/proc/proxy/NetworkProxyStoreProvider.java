/*
 * Describes a network proxy store to the application: the dialog that edits it, the store a new
 * entry starts from, the badges on its row, its categories, its icon and its id. The dialog copies
 * the store's type, host, port and identity into properties, lets the options form edit them, and
 * rebuilds the store from them whenever they change. New stores start as HTTP, and rows show the
 * type, host and port, and a login badge.
 */
package io.miraria.ext.proc.proxy;

import io.miraria.app.comp.base.ChoiceComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;

import java.util.LinkedHashMap;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public final class NetworkProxyStoreProvider implements DataStoreProvider {

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        var proxy = (NetworkProxyStore) store.getValue();
        // A store without a type is shown as HTTP, the same type that defaultStore gives.
        var type = new SimpleObjectProperty<>(proxy.getProxyType() != null ? proxy.getProxyType() : ProxyType.HTTP);
        var host = new SimpleStringProperty(proxy.getHost());
        var port = new SimpleObjectProperty<>(proxy.getPort());
        var identity = new SimpleObjectProperty<>(proxy.getIdentity());
        // The LinkedHashMap keeps insertion order, so the choice lists HTTP before SOCKS5.
        var types = new LinkedHashMap<ProxyType, ObservableValue<String>>();
        types.put(ProxyType.HTTP, new ReadOnlyStringWrapper("HTTP"));
        types.put(ProxyType.SOCKS5, new ReadOnlyStringWrapper("SOCKS5"));
        // Each nameAndDescription opens an option that the next add call fills and nonNull makes
        // required. The identity form asks for a user and a password. bind starts from
        // proxy.toBuilder(), so fields the dialog doesn't show keep their values.
        return new OptionsBuilder()
                .nameAndDescription("proxyType")
                .addComp(new ChoiceComp<>(type, types, false), type)
                .nonNull()
                .nameAndDescription("proxyHost")
                .addString(host)
                .nonNull()
                .nameAndDescription("proxyPort")
                .addInteger(port)
                .nonNull()
                .sub(new IdentityChoiceBuilder(
                                identity,
                                new SimpleBooleanProperty(false),
                                true,
                                false,
                                true,
                                false,
                                false,
                                "user",
                                "password")
                        .build(),
                        identity)
                .bind(
                        () -> proxy.toBuilder()
                                .proxyType(type.get())
                                .host(host.get())
                                .port(port.get())
                                .identity(identity.get())
                                .build(),
                        store)
                .buildDialog();
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // The category is ignored, and only the type is set, so host, port and identity start out
        // null.
        return NetworkProxyStore.builder().proxyType(ProxyType.HTTP).build();
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        var proxy = (NetworkProxyStore) section.getEntry().getStore();
        // A badge whose value is null stands for missing data. For example, host proxy.local with
        // port 8080 gives the setting proxy.local:8080, and the Login badge follows hasAuth.
        return StoreEntryInformation.of(
                StoreEntryBadge.ofSetting(proxy.getProxyType() != null ? proxy.getProxyType().name() : null),
                StoreEntryBadge.ofSetting(proxy.getHost() != null ? proxy.getHost() + ":" + proxy.getPort() : null),
                StoreEntryBadge.ofSetting(proxy.hasAuth() ? "Login" : null));
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.NETWORK;
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.TUNNEL;
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:proxy_icon.svg";
    }

    @Override
    public String getId() {
        return "networkProxy";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        // This is the only store class here, and the casts in guiDialog and buildInformation
        // depend on every store being this class.
        return List.of(NetworkProxyStore.class);
    }
}
