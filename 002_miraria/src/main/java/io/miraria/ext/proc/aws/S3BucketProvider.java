/*
 * Builds the creation dialog and the display data for a generic S3-compatible bucket connection.
 * guiDialog copies the current store's fields into JavaFX properties. It wires listeners that keep
 * the HTTPS toggle, the port, the typed URL scheme and the tunnel state consistent with each
 * other. It then binds a supplier that rebuilds the store from those properties. The other
 * overrides return fixed ids and categories, derive badges, search terms and the display parent
 * from a stored GenericS3BucketStore, and open it in the file browser either synchronously or
 * asynchronously.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.creation.StoreComboChoiceComp;
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.BindingsHelper;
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
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FailableRunnable;
import io.miraria.app.ext.GuiDialog;
import io.miraria.ext.base.host.HostAddressGatewayStore;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

public final class S3BucketProvider implements DataStoreProvider {

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        // The dialog only works with a GenericS3BucketStore value, and any other store type fails
        // this cast with a ClassCastException.
        var cast = (GenericS3BucketStore) store.getValue();
        // One combo value carries both a manually typed host string and a reference to an existing
        // host entry, so a single control edits both store fields.
        var addr = new SimpleObjectProperty<>(StoreComboChoiceComp.ComboValue.of(cast.getAddress() != null ? cast.getAddress() : null, cast.getAssociatedHost()));
        // With no stored gateway, the local entry is preselected, so the property never starts out
        // null.
        var gateway = new SimpleObjectProperty<>(cast.getGateway() != null ? cast.getGateway() : DataStorage.get().local().ref().<NetworkTunnelStore>asNeeded());
        // The gateway field is hidden when nothing is selected or when an existing host entry is
        // chosen, so it only appears for manually typed addresses.
        var noGateway = BindingsHelper.map(addr, v -> v == null || v.getRef() != null);
        // Becomes true if either the chosen host's own tunnel gateway or the explicitly chosen
        // gateway needs a tunnel, and is recomputed whenever gateway or addr changes.
        var isNested = Bindings.createBooleanBinding(
                () -> {
                    // A selected host entry can carry its own tunnel gateway, which is checked
                    // before the separately chosen gateway.
                    var addressGateway = addr.getValue() != null ? addr.getValue().getRef() : null;
                    if (addressGateway != null
                            && addressGateway.getStore() instanceof HostAddressGatewayStore s
                            && s.getTunnelGateway() != null
                            && s.getTunnelGateway().getStore().requiresTunnel()) {
                        return true;
                    }

                    // This fallback covers manually typed addresses, where only the gateway field
                    // can introduce a tunnel.
                    var selectedGateway = gateway.get();
                    return selectedGateway != null && selectedGateway.getStore().requiresTunnel();
                },
                gateway, addr);
        var port = new SimpleObjectProperty<>(cast.getPort());
        var withHttps = new SimpleObjectProperty<>(cast.getHttps());
        var accessKeyId = new SimpleObjectProperty<>(cast.getAccessKeyId());
        var secretAccessKey = new SimpleObjectProperty<>(cast.getSecretAccessKey());

        // Offers HostAddressStore entries other than the local entry, shown by their host address,
        // and writes the selection into addr.
        var addressChoice = new StoreComboChoiceComp<>(
                store2 -> store2.getHostAddress().get(),
                model.getExistingEntry(),
                addr,
                HostAddressStore.class,
                ref -> !ref.get().equals(DataStorage.get().local()),
                StoreViewState.get().getAllConnectionsCategory(),
                true);

        // A tunnelled route forces HTTPS off and disables the toggle below, and this change also
        // triggers the port listener, for example moving 443 to 80.
        isNested.subscribe(v -> {
            if (v) {
                withHttps.setValue(false);
            }
        });

        // JavaFX subscribe also runs once with the current value. A store loaded with HTTPS on and
        // port 80 therefore opens showing 443. Only the two default ports swap, so a custom port
        // such as 9000 stays as it is.
        withHttps.subscribe((v) -> {
            if (v) {
                // Switched default port
                if (port.get() == 80) {
                    port.setValue(443);
                }
            } else {
                // Switch again default port
                if (port.get() == 443) {
                    port.setValue(80);
                }
            }
        });

        addr.subscribe(v -> {
            if (v == null || v.getManualHost() == null) {
                return;
            }

            if (v.getManualHost().startsWith("http://")) {
                withHttps.setValue(false);
            } else if (v.getManualHost().startsWith("https://")) {
                withHttps.setValue(true);
            }
        });

        return new OptionsBuilder()
                .nameAndDescription("genericS3BucketHost")
                .addComp(addressChoice, addr)
                .nonNull()
                .nameAndDescription("gateway")
                .addComp(
                        new StoreChoiceComp<>(
                                model.getExistingEntry(),
                                gateway,
                                NetworkTunnelStore.class,
                                p -> !p.get().equals(DataStorage.get().local()),
                                StoreViewState.get().getAllConnectionsCategory(),
                                DataStoreCreationCategory.HOST),
                        gateway)
                .hide(noGateway)
                .name("port")
                .description("genericS3BucketPortDescription")
                .addInteger(port)
                .nonNull()
                .nameAndDescription("genericS3BucketHttps")
                .addToggle(withHttps)
                .nonNull()
                .disable(isNested)
                .nameAndDescription("genericS3BucketAccessKeyId")
                .documentationLink(
                        "https://docs.aws.amazon.com/IAM/latest/UserGuide/id_credentials_access-keys.html?icmpid=docs_iam_console#Using_CreateAccessKey")
                .addString(accessKeyId)
                .nonNull()
                .nameAndDescription("genericS3BucketSecretAccessKey")
                .documentationLink("https://console.aws.amazon.com/iam/home#/security_credentials")
                .addSecret(secretAccessKey, model.getExistingEntry() != null)
                .nonNull()
                .bind(
                        () -> {
                            // Rebuilds a fresh store from every property. Address and associated
                            // host both come from the one combo value, so a null selection leaves
                            // both of them null.
                            return GenericS3BucketStore.builder()
                                    .address(addr.get() != null ? addr.get().getManualHost() : null)
                                    .associatedHost(addr.get() != null ? addr.get().getRef() : null)
                                    .gateway(gateway.get())
                                    .port(port.get())
                                    .https(withHttps.get())
                                    .accessKeyId(accessKeyId.get())
                                    .secretAccessKey(secretAccessKey.get())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // The new-store default of HTTPS on port 443 matches the port the HTTPS listener picks.
        return GenericS3BucketStore.builder().https(true).port(443).build();
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        // Both creation and usage are filed under file systems, together with the browser launch
        // methods.
        return DataStoreCreationCategory.FILE_SYSTEM;
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.FILE_SYSTEM;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.AWS_S3;
    }

    @Override
    public String getId() {
        return "genericS3Bucket";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(GenericS3BucketStore.class);
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:awsS3Bucket_icon.svg";
    }

    /**
     * The associated host becomes the display parent, so the bucket is listed under that host.
     * Manually addressed buckets have no parent.
     */
    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        GenericS3BucketStore s = store.getStore().asNeeded();
        return s.getAssociatedHost() != null ? s.getAssociatedHost() : null;
    }

    @Override
    public List<String> getSearchableTerms(DataStore dataStore) {
        // Example: host address "h", port 443 and key id "k" give the terms "h:443" and "k".
        GenericS3BucketStore s = dataStore.asNeeded();
        return List.of(s.getHostAddress().get() + ":" + s.getPort(), s.getAccessKeyId());
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry store) {
        // Opens the bucket in the default browser session and waits for it, leaving the optional
        // arguments null.
        return () -> BrowserFullSessionModel.DEFAULT.openFileSystemSync(store.ref().asNeeded(), null, null, null, true);
    }

    @Override
    public FailableRunnable<Exception> launchBrowser(BrowserFullSessionModel model, DataStoreEntry entry, BooleanProperty busy) {
        // Opens the bucket asynchronously in the given session, which reports progress through
        // busy.
        return () -> model.openFileSystemAsync(entry.ref(), null, null, busy);
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        var store = section.getEntry().getStore().<GenericS3BucketStore>asNeeded();
        var remainingPath = store.getSubPath();
        var p = store.getPort();
        // Ports 80 and 443 are left out whatever the protocol is. Example: host "h", port 9000 and
        // sub-path "b" give "h:9000/b", while port 443 gives "h/b".
        var addr = store.getHost() + (p != 80 && p != 443 ? ":" + p : "") + (remainingPath != null ? "/" + remainingPath : "");
        var protocol = store.useHttps() ? "HTTPS" : "HTTP";
        // The third badge is given null when no local gateway tunnel is needed.
        return StoreEntryInformation.of(
                StoreEntryBadge.ofStaticAddress(addr),
                StoreEntryBadge.ofSetting(protocol),
                StoreEntryBadge.ofSetting(store.requiresLocalGatewayTunnel() ? AppI18n.get("tunnelled") : null)
        );
    }
}
