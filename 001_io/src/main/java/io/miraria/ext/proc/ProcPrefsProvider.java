/*
 * Registers the git vault sync settings and the X11 WSL instance with the prefs handler. These
 * cover username, password strategy, SSH identity, plain-directory sync and the WSL distribution,
 * each backed by a property here that is exposed through a read-only getter. Flags derived from
 * the stored git remote decide which rows show. fixLocalValues replaces null or incomplete
 * strategies with their none variants, and initDefaultValues picks a distribution when none has
 * been stored.
 */
package io.miraria.ext.proc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.type.TypeFactory;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.base.DelayedInitComp;
import io.miraria.app.comp.base.TextFieldComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.PrefsHandler;
import io.miraria.app.ext.PrefsProvider;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.OptionsChoiceBuilder;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.secret.SecretStrategyChoiceConfig;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategyChoiceConfig;
import io.miraria.ext.proc.git.GitRemote;
import io.miraria.ext.proc.ssh.X11Support;
import io.miraria.ext.proc.wsl.WslInstanceStore;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;

public class ProcPrefsProvider extends PrefsProvider {

    private final StringProperty username = new SimpleStringProperty();

    /**
     * The property starts with the none strategy, so the getter does not hand out null before
     * prefs load; fixLocalValues restores the same default.
     */
    private final ObjectProperty<SecretRetrievalStrategy> passwordStrategy =
            new SimpleObjectProperty<>(new SecretNoneStrategy());

    private final ObjectProperty<SshIdentityStrategy> identityStrategy =
            new SimpleObjectProperty<>(new NoIdentityStrategy());

    /**
     * This holds a distribution name, not a store reference. An empty string means none was
     * chosen, and null means the value was never set, which is the only case initDefaultValues
     * fills.
     */
    private final StringProperty wslInstance = new SimpleStringProperty();

    private final BooleanProperty syncToPlainDirectory = new SimpleBooleanProperty();

    /**
     * The getters expose the properties only as observable types; writes go through the registered
     * settings and the methods below.
     */
    public ObservableBooleanValue getSyncToPlainDirectory() {
        return syncToPlainDirectory;
    }

    public ObservableValue<SecretRetrievalStrategy> getPasswordStrategy() {
        return passwordStrategy;
    }

    public ObservableValue<String> getUsername() {
        return username;
    }

    public ObservableValue<SshIdentityStrategy> getIdentityStrategy() {
        return identityStrategy;
    }

    public ObservableValue<String> getWslInstance() {
        return wslInstance;
    }

    @Override
    public void addPrefs(PrefsHandler prefsHandler) {
        var p = AppPrefs.get();
        // Each flag is true only when the remote string parses to that kind of remote. An
        // unparsable remote makes all three false, which hides the HTTP rows and the
        // plain-directory toggle.
        var local = BindingsHelper.mapBoolean(p.storageGitRemote(), s -> GitRemote.parse(s).map(val -> val instanceof GitRemote.FileRemote).orElse(false));
        var http = BindingsHelper.mapBoolean(p.storageGitRemote(), s -> GitRemote.parse(s).map(val -> val instanceof GitRemote.HttpRemote).orElse(false));
        var ssh = BindingsHelper.mapBoolean(p.storageGitRemote(), s -> GitRemote.parse(s).map(val -> val instanceof GitRemote.SshRemote).orElse(false));

        var usernameBuilder = new OptionsBuilder()
                .nameAndDescription("gitUsername")
                .addComp(new TextFieldComp(username).apply(passwordComp -> {
                            // This check runs once, when the field is built. The prompt text then
                            // follows language changes, but it is not added if credentials become
                            // available later.
                            if (DataStorageSyncHandler.getInstance().hasExternalStoredCredentials()) {
                                passwordComp.promptTextProperty().bind(Bindings.createStringBinding(() -> {
                                    return "<" + AppI18n.get("useSystemDefault") + ">";
                                }, AppI18n.activeLanguage()));
                            }
                        })
                        .show(http)
                        .maxWidth(600), username);
        prefsHandler.addSetting(
                "gitUsername",
                TypeFactory.defaultInstance().constructType(String.class),
                username,
                usernameBuilder,
                true,
                true);

        // The password chooser is built inside a supplier, so it is only constructed when the
        // delayed component initializes.
        var comp = RegionBuilder.of(() -> {
            return OptionsChoiceBuilder.builder()
                    .allowNull(false)
                    .property(passwordStrategy)
                    .customConfiguration(SecretStrategyChoiceConfig.builder()
                            .allowNone(true)
                            .passwordKey("gitPassword")
                            .build())
                    .available(SecretRetrievalStrategy.getClasses())
                    .build()
                    .build()
                    .build();
        });

        // The chooser builds only once AppOperationMode exists. It shows for HTTP remotes and is
        // disabled while the username is null; an empty string does not disable it.
        var passwordBuilder = new OptionsBuilder()
                .nameAndDescription("gitPassword")
                .addComp(new DelayedInitComp(comp, () -> AppOperationMode.get() != null)
                        .show(http)
                        .disable(username.isNull())
                        .maxWidth(600), passwordStrategy);
        prefsHandler.addSetting(
                "gitPassword",
                TypeFactory.defaultInstance().constructType(new TypeReference<SecretRetrievalStrategy>() {}),
                passwordStrategy,
                passwordBuilder,
                true,
                false);

        // The identity row is hidden when the remote is not SSH and no identity is set, so an
        // identity chosen earlier stays visible for other remotes.
        var show = Bindings.createBooleanBinding(
                () -> {
                    return !ssh.getValue() && this.identityStrategy.getValue() instanceof NoIdentityStrategy;
                },
                ssh,
                this.identityStrategy);

        var identityBuilder = new OptionsBuilder()
                .pref("gitVaultIdentityStrategy", true, null, null)
                .addComp(RegionBuilder.of(() -> {
                            // The chooser edits a copy that starts from the current value, and the
                            // listener writes each choice back. Later outside changes to
                            // identityStrategy do not reach the copy.
                            var identityProp = new SimpleObjectProperty<>(this.identityStrategy.getValue());
                            identityProp.addListener((observable, oldValue, newValue) -> {
                                this.identityStrategy.setValue(newValue);
                            });
                            // Agent forwarding and key file sync are excluded from the identity
                            // options offered here.
                            var config = SshIdentityStrategyChoiceConfig.builder()
                                    .allowAgentForward(false)
                                    .allowKeyFileSync(false)
                                    .build();
                            var comb = OptionsChoiceBuilder.<SshIdentityStrategy>builder()
                                    .allowNull(false)
                                    .property(identityProp)
                                    .customConfiguration(config)
                                    .available(SshIdentityStrategy.getSubclasses())
                                    .build()
                                    .build();
                            return comb.build();
                        })
                        .maxWidth(600))
                .hide(show);
        prefsHandler.addSetting(
                "gitVaultIdentityStrategy",
                TypeFactory.defaultInstance().constructType(new TypeReference<SshIdentityStrategy>() {}),
                identityStrategy,
                identityBuilder,
                true,
                false);

        var syncBuilder = new OptionsBuilder()
                .pref("syncToPlainDirectory", true, null, DocumentationLink.SYNC_PLAIN)
                .addToggle(syncToPlainDirectory)
                .hide(local.not());
        prefsHandler.addSetting(
                "syncToPlainDirectory",
                TypeFactory.defaultInstance().constructType(Boolean.class),
                syncToPlainDirectory,
                syncBuilder,
                true,
                true);

        var wslComp = new DelayedInitComp(
                RegionBuilder.of(() -> {
                    // The saved name resolves to the first usable WSL store with that name. A null
                    // or empty name, or no match, leaves the selection empty.
                    var comboProp = new SimpleObjectProperty<DataStoreEntryRef<WslInstanceStore>>(
                            wslInstance.get() != null && !wslInstance.get().isEmpty()
                                    ? DataStorage.get().getStoreEntries().stream()
                                            .filter(e -> e.getValidity().isUsable())
                                            .filter(e -> {
                                                return e.getStore() instanceof WslInstanceStore s && wslInstance.get().equals(s.getName());
                                            })
                                            .findFirst()
                                            .map(e -> e.<WslInstanceStore>ref())
                                            .orElse(null)
                                    : null);
                    // Clearing the selection stores an empty string rather than null, so
                    // initDefaultValues will not choose a distribution again.
                    comboProp.addListener((c, o, n) -> wslInstance.setValue(n != null ? n.getStore().getName() : ""));
                    return new StoreChoiceComp<>(
                                    null,
                                    comboProp,
                                    WslInstanceStore.class,
                                    null,
                                    StoreViewState.get().getAllConnectionsCategory())
                            .build();
                }),
                () -> StoreViewState.get() != null && StoreViewState.get().isInitialized())
                .maxWidth(600);
        var wslBuilder = new OptionsBuilder()
                .pref("x11WslInstance", true, null, DocumentationLink.SSH_X11)
                .addComp(wslComp, wslInstance);
        prefsHandler.addSetting(
                "x11WslInstance",
                TypeFactory.defaultInstance().constructType(String.class),
                wslInstance,
                wslBuilder,
                true,
                true);
    }

    @Override
    public void fixLocalValues() {
        // The null check comes first so that checkComplete is never called on null. An incomplete
        // strategy throws and is reset to none.
        if (identityStrategy.get() == null) {
            identityStrategy.set(new NoIdentityStrategy());
        }

        try {
            identityStrategy.get().checkComplete();
        } catch (Exception e) {
            identityStrategy.set(new NoIdentityStrategy());
        }

        // The password strategy gets the same two-step repair as the identity, falling back to the
        // none secret strategy.
        if (passwordStrategy.get() == null) {
            passwordStrategy.set(new SecretNoneStrategy());
        }

        try {
            passwordStrategy.get().checkComplete();
        } catch (Exception e) {
            passwordStrategy.set(new SecretNoneStrategy());
        }
    }

    @Override
    public void initDefaultValues() {
        // Only null counts as unset. The first distribution whose lowercased name contains the
        // fixed substring is chosen; otherwise the first one listed is used. For example, ["A",
        // "B"] with no match gives "A", and an empty list gives "".
        if (wslInstance.get() == null) {
            var list = X11Support.listWslDistributions();
            var match = list.stream()
                    .filter(s -> s.toLowerCase().contains("ubuntu"))
                    .findFirst();
            if (match.isPresent()) {
                wslInstance.setValue(match.get());
            } else {
                wslInstance.setValue(list.stream().findFirst().orElse(""));
            }
        }
    }
}
