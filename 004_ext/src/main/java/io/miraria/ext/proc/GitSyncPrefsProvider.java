/*
 * Holds the git storage sync credentials (username, password strategy and SSH identity strategy)
 * and the WSL instance used for X11 as JavaFX properties, and registers each as a setting with its
 * editor. Which credential editors appear depends on the configured git remote: HTTP remotes show
 * username and password, and SSH-style remotes show the identity choice. fixLocalValues resets a
 * missing or incomplete strategy to its "none" variant, and initDefaultValues picks a WSL
 * distribution when none is stored. The getters expose read-only observable views.
 */
package io.miraria.ext.proc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.type.TypeFactory;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.DelayedInitComp;
import io.miraria.app.comp.base.TextFieldComp;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.PrefsHandler;
import io.miraria.app.ext.PrefsProvider;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.OptionsChoiceBuilder;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.secret.SecretStrategyChoiceConfig;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategyChoiceConfig;
import io.miraria.ext.proc.ssh.X11Support;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

public class GitSyncPrefsProvider extends PrefsProvider {

    private final StringProperty username = new SimpleStringProperty();
    /**
     * Starts as no secret, so the property holds a value before any preference is loaded.
     */
    private final ObjectProperty<SecretRetrievalStrategy> passwordStrategy =
            new SimpleObjectProperty<>(new SecretNoneStrategy());

    private final ObjectProperty<SshIdentityStrategy> identityStrategy = new SimpleObjectProperty<>(new NoIdentityStrategy());

    private final StringProperty wslInstance = new SimpleStringProperty();

    @Override
    public void fixLocalValues() {

        // The null check must run first so that checkComplete can be called. Any exception from
        // checkComplete replaces the strategy with NoIdentityStrategy, which discards a partial
        // configuration instead of keeping it.
        if (identityStrategy.get() == null) {
            identityStrategy.set(new NoIdentityStrategy());
        }
        try {
            identityStrategy.get().checkComplete();
        } catch (Exception e) {
            identityStrategy.set(new NoIdentityStrategy());
        }

        // The password strategy gets the same treatment, falling back to SecretNoneStrategy.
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
        // Runs only when nothing is stored, so a user's earlier choice is kept.
        if (wslInstance.get() == null) {
            var all = X11Support.listWslDistributions();
            // A case-insensitive "ubuntu" substring is preferred, so for ["Debian", "Ubuntu"] the
            // second entry is picked.
            var l = all.stream()
                    .filter(s -> s.toLowerCase().contains("ubuntu"))
                    .findFirst();
            if (l.isPresent()) {
                wslInstance.setValue(l.get());
            } else {
                // Falls back to the first listed distribution, or to an empty string when there is
                // none. Since that leaves a non-null value, the lookup does not run again on the
                // next call.
                wslInstance.setValue(all.stream().findFirst().orElse(""));
            }
        }
    }

    /**
     * Returned as ObservableValue so callers can read and listen but have no setter through this
     * type.
     */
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
    public void addPrefs(PrefsHandler handler) {
        AppPrefs prefs = AppPrefs.get();
        // HTTP remotes authenticate with username and password
        var showUsername = BindingsHelper.map(prefs.storageGitRemote(), s -> {
            // A missing or empty remote hides both credential editors.
            if (s == null || s.isEmpty()) {
                return false;
            }

            return s.strip().toLowerCase().startsWith("http");
        });
        // SSH remotes, either ssh:// URLs or scp-like host:path forms, authenticate with an identity
        var showIdentity = BindingsHelper.map(prefs.storageGitRemote(), s -> {
            if (s == null || s.isEmpty()) {
                return false;
            }

            // HTTP remotes are excluded first, so the username and identity conditions are never
            // true at the same time.
            if (s.strip().toLowerCase().startsWith("http")) {
                return false;
            }

            return s.strip().toLowerCase().startsWith("ssh://") || (!s.contains("://") && s.contains(":"));
        });

        var usernameChoiceBuilder = new OptionsBuilder()
                .nameAndDescription("gitUsername")
                .addComp(
                        new TextFieldComp(username)
                                .hide(BindingsHelper.map(showUsername, v -> {
                                    // The username field is hidden for non-HTTP remotes, or when
                                    // the sync handler reports that credentials are stored
                                    // externally.
                                    return !v || DataStorageSyncHandler.getInstance().hasExternalStoredCredentials();
                                })),
                        username);
        handler.addSetting("gitUsername", TypeFactory.defaultInstance().constructType(String.class), username, usernameChoiceBuilder, true, true);

        // Building the password chooser is deferred inside Comp.of. DelayedInitComp then creates
        // it only once AppOperationMode.get() returns non-null.
        var comp = Comp.of(() -> {
            var options = OptionsChoiceBuilder.<SecretRetrievalStrategy>builder()
                    .allowNull(false)
                    .property(passwordStrategy)
                    .customConfiguration(SecretStrategyChoiceConfig.builder().allowNone(true).build())
                    .available(SecretRetrievalStrategy.getSubclasses())
                    .build()
                    .build();
            return options.build();
        });
        var passwordChoiceBuilder = new OptionsBuilder()
                .nameAndDescription("gitPassword")
                .addComp(new DelayedInitComp(comp, () -> AppOperationMode.get() != null), passwordStrategy)
                .hide(BindingsHelper.map(showUsername, v -> {
                    return !v || DataStorageSyncHandler.getInstance().hasExternalStoredCredentials();
                }));
        // The anonymous TypeReference subclass keeps the generic type, so TypeFactory can build a
        // JavaType for the polymorphic strategy.
        var passwordReference = new TypeReference<SecretRetrievalStrategy>() {};
        handler.addSetting("gitPassword", TypeFactory.defaultInstance().constructType(passwordReference), passwordStrategy, passwordChoiceBuilder, true, false);

        // The identity editor is hidden only when the remote is not SSH-style and no identity is
        // set. A configured identity therefore stays visible and can still be changed after
        // switching to a non-SSH remote. Both dependencies are listed so the binding recomputes
        // when either one changes.
        BooleanBinding hideIdentity = Bindings.createBooleanBinding(() -> {
            return !showIdentity.getValue() && identityStrategy.getValue() instanceof NoIdentityStrategy;
        }, showIdentity, identityStrategy);
        var identityChoiceBuilder = new OptionsBuilder()
                .pref(
                        "gitVaultIdentityStrategy",
                        true,
                        null,
                        null
                ).addComp(
                        Comp.of(() -> {
                            // The editor works on a copy seeded with the current value, and edits
                            // flow one way into identityStrategy. Later changes to
                            // identityStrategy made elsewhere are not pushed back into this
                            // editor.
                            var v = new SimpleObjectProperty<>(identityStrategy.getValue());
                            v.addListener((observable, oldValue, newValue) -> {
                                identityStrategy.set(newValue);
                            });

                            // Agent forwarding and key file sync are not offered as identity
                            // options for git sync.
                            var configuration = SshIdentityStrategyChoiceConfig.builder()
                                    .allowAgentForward(false)
                                    .allowKeyFileSync(false)
                                    .build();
                            var config = OptionsChoiceBuilder.<SshIdentityStrategy>builder()
                                    .allowNull(false)
                                    .property(v)
                                    .customConfiguration(configuration)
                                    .available(SshIdentityStrategy.getSubclasses())
                                    .build()
                                    .build()
                                    .build();
                            return config;
                        }).maxWidth(600)
                ).hide(hideIdentity);
        var identityReference = new TypeReference<SshIdentityStrategy>() {};
        handler.addSetting("gitVaultIdentityStrategy", TypeFactory.defaultInstance().constructType(identityReference), identityStrategy, identityChoiceBuilder, true, false);

        // The WSL instance is a free text field, prefilled by initDefaultValues when nothing was
        // stored.
        var wslInstanceChoiceBuilder = new OptionsBuilder()
                .pref("x11WslInstance", true, null, DocumentationLink.SSH_X11)
                .addComp(
                        new TextFieldComp(wslInstance).maxWidth(600),
                        wslInstance
                );
        handler.addSetting("x11WslInstance", TypeFactory.defaultInstance().constructType(String.class), wslInstance, wslInstanceChoiceBuilder, true, true);
    }
}
