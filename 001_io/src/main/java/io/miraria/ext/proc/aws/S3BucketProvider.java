/*
 * Defines the generic S3 bucket connection type: its summary text, editor dialog, default values,
 * launch behaviour, tree parent and search terms. The editor in guiDialog seeds JavaFX properties
 * from the current store and links them with listeners, so that host, gateway, HTTPS and port stay
 * consistent. It then binds a freshly built GenericS3BucketStore back into the given store
 * property whenever a field changes. Launching opens the bucket's file system in the browser:
 * synchronously for a plain launch, and asynchronously inside a supplied browser model.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreComboChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.base.host.HostAddressGatewayStore;
import io.miraria.ext.base.host.HostAddressStore;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class S3BucketProvider implements DataStoreProvider {

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.FILE_SYSTEM;
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // The binding depends only on the active language, so it is recomputed on a language
        // switch rather than on store edits. For host h, port 9000 and sub-path "dir", the address
        // reads "h:9000/dir"; ports 80 and 443 are left out.
        return Bindings.createStringBinding(
                () -> {
                    var s = (GenericS3BucketStore)
                            section.getWrapper().getEntry().getStore().asNeeded();
                    var path = s.getSubPath();
                    var port = s.getPort();
                    var address = s.getHost()
                            + ((port != 80 && port != 443) ? ":" + port : "")
                            + (path != null ? "/" + path : "");
                    var security = s.useHttps() ? "HTTPS" : "HTTP";
                    var tunnel = s.requiresLocalGatewayTunnel() ? AppI18n.get("tunnelled") : null;
                    return new StoreStateFormat(List.of(), address, security, tunnel)
                            .format();
                },
                AppI18n.activeLanguage());
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper wrapper) {
        // The state is fixed at SUCCESS; no connection check happens here.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        // The store property must already hold a GenericS3BucketStore, or this cast throws.
        GenericS3BucketStore bs = (GenericS3BucketStore) store.getValue();

        var host = new SimpleObjectProperty<StoreComboChoiceComp.ComboValue>(StoreComboChoiceComp.ComboValue.of(
                bs.getAddress() != null ? bs.getAddress() : null, bs.getAssociatedHost()));
        // Without a saved gateway, the local machine's entry is the default.
        var gateway = new SimpleObjectProperty<DataStoreEntryRef<NetworkTunnelStore>>(
                bs.getGateway() != null ? bs.getGateway() : DataStorage.get().local().ref().asNeeded());
        // The gateway chooser is shown only for a manually typed host; it stays hidden when
        // nothing is chosen or when a saved host entry (a non-null ref) is selected.
        var hideGateway =
                BindingsHelper.map(host, v -> v == null || v.getRef() != null);
        // The HTTPS toggle is disabled when the selected host entry's tunnel gateway, or the
        // chosen gateway, needs a tunnel. It is recomputed whenever either property changes.
        var hideHttps = Bindings.createBooleanBinding(
                () -> {
                    var hostRef = host.getValue() != null ? host.getValue().getRef() : null;
                    if (hostRef != null) {
                        var v = hostRef.<HostAddressGatewayStore>getStore();
                        if (v.getTunnelGateway() != null
                                && v.getTunnelGateway().<NetworkTunnelStore>getStore().requiresTunnel()) {
                            return true;
                        }
                    }

                    if (gateway.get() != null
                            && gateway.get().<NetworkTunnelStore>getStore().requiresTunnel()) {
                        return true;
                    }

                    return false;
                },
                gateway,
                host);
        var port = new SimpleObjectProperty<>(bs.getPort());
        var https = new SimpleObjectProperty<>(bs.getHttps());
        var accessKey = new SimpleObjectProperty<>(bs.getAccessKeyId());
        var secretKey = new SimpleObjectProperty<>(bs.getSecretAccessKey());
        // The combo offers saved HostAddressStore entries other than the local machine, labelled
        // by their host address, and also accepts a manual host string.
        var toggle = new StoreComboChoiceComp<>(
                d -> d.getHostAddress().get(),
                entry,
                host,
                HostAddressStore.class,
                filter -> {
                    return !filter.get()
                            .equals(DataStorage.get().local());
                },
                StoreViewState.get()
                        .getAllConnectionsCategory(),
                true);

        // When the toggle becomes disabled, HTTPS is forced off, which in turn moves a port of 443
        // to 80 through the listener below.
        hideHttps.subscribe(aBoolean -> {
            if (aBoolean) {
                https.setValue(false);
            }
        });

        // Only the default ports are swapped: 80 becomes 443 when HTTPS turns on, and 443 becomes
        // 80 when it turns off. A custom port such as 9000 is left alone.
        https.subscribe(val -> {
            if (val) {
                if (port.get() == 80) {
                    port.setValue(443);
                }
            } else {
                if (port.get() == 443) {
                    port.setValue(80);
                }
            }
        });

        host.subscribe(val -> {
            if (val == null || val.getManualHost() == null) {
                return;
            }

            // A typed scheme prefix sets HTTPS to match, and the https listener then adjusts the
            // port. The prefix itself stays in the address.
            if (val.getManualHost().startsWith("http://")) {
                https.setValue(false);
            } else if (val.getManualHost().startsWith("https://")) {
                https.setValue(true);
            }
        });

        // Each field is marked nonNull except the gateway. The bind supplier rebuilds the whole
        // store from every property and writes it into the store property passed in.
        return new OptionsBuilder()
                .nameAndDescription("genericS3BucketHost")
                .addComp(toggle, host)
                .nonNull()
                .nameAndDescription("gateway")
                .addComp(
                        new StoreChoiceComp<>(
                                entry,
                                gateway,
                                NetworkTunnelStore.class,
                                filter -> {
                                    return !filter.get().equals(DataStorage.get().local());
                                },
                                StoreViewState.get().getAllConnectionsCategory()),
                        gateway)
                .hide(hideGateway)
                .name("port")
                .description("genericS3BucketPortDescription")
                .addInteger(port)
                .nonNull()
                .nameAndDescription("genericS3BucketHttps")
                .addToggle(https)
                .nonNull()
                .disable(hideHttps)
                .nameAndDescription("genericS3BucketAccessKeyId")
                .documentationLink(
                        "https://docs.aws.amazon.com/IAM/latest/UserGuide/id_credentials_access-keys.html?icmpid=docs_iam_console#Using_CreateAccessKey")
                .addString(accessKey)
                .nonNull()
                .nameAndDescription("genericS3BucketSecretAccessKey")
                .documentationLink("https://console.aws.amazon.com/iam/home#/security_credentials")
                .addSecret(secretKey, true)
                .nonNull()
                .bind(
                        () -> GenericS3BucketStore.builder()
                                .address(host.get() != null
                                        ? host.get().getManualHost()
                                        : null)
                                .associatedHost(host.get() != null ? host.get().getRef() : null)
                                .gateway(gateway.get())
                                .port(port.get())
                                .https(https.get())
                                .accessKeyId(accessKey.get())
                                .secretAccessKey(secretKey.get())
                                .build(),
                        store)
                .buildDialog();
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // A new store starts with HTTPS on port 443; host, gateway and credentials are left unset
        // for the dialog to fill.
        return GenericS3BucketStore.builder().https(true).port(443).build();
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        return () -> {
            // The sync open passes null for the file-system factory and the other optional
            // arguments, unlike the async open in GenericS3UrlActionProvider.
            BrowserFullSessionModel.DEFAULT.openFileSystemSync(entry.ref().asNeeded(), null, null, null, true);
        };
    }

    @Override
    public FailableRunnable<Exception> launchBrowser(
            BrowserFullSessionModel model, DataStoreEntry entry, BooleanProperty busy) {
        return () -> {
            // The busy property lets the caller show progress while the async open runs.
            model.openFileSystemAsync(entry.ref(), null, null, busy);
        };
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

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // A store created against a saved host is shown under that host's entry; a manually typed
        // host gives no display parent.
        var s = store.getStore().<GenericS3BucketStore>asNeeded();
        if (s.getAssociatedHost() != null) {
            return s.getAssociatedHost().get();
        } else {
            return null;
        }
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var s = store.<GenericS3BucketStore>asNeeded();
        // The entry can be found by "host:port" or by its access key id.
        return List.of(s.getHostAddress().get() + ":" + s.getPort(), s.getAccessKeyId());
    }
}
