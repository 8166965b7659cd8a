/*
 * Registers four user settings with a PrefsHandler: a git username, a git password secret
 * strategy, a git vault identity strategy and an X11 WSL instance name. Each setting is backed by
 * one of the JavaFX properties held here and is shown through a component built in addPrefs. Two
 * bindings derived from the storage git remote decide which groups are hidden. fixLocalValues
 * restores a missing identity strategy, and initDefaultValues picks a WSL distribution when none
 * has been stored yet.
 */
package io.miraria.ext.proc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.type.TypeFactory;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.DelayedInitComp;
import io.miraria.app.comp.base.TextFieldComp;
import io.miraria.app.core.mode.OperationMode;
import io.miraria.app.ext.PrefsHandler;
import io.miraria.app.ext.PrefsProvider;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.OptionsChoiceBuilder;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.util.SecretRetrievalStrategyHelper;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategyChoiceConfig;
import io.miraria.ext.proc.ssh.WslDistributions;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

public class ProcessPrefs extends PrefsProvider {

    private final StringProperty username = new SimpleStringProperty();
    /**
     * Starts as a SecretNoneStrategy, so the password setting holds a non-null strategy before the
     * user picks one.
     */
    private final ObjectProperty<SecretRetrievalStrategy> secretRetrievalStrategy =
            new SimpleObjectProperty<>(new SecretNoneStrategy());
    /**
     * Starts as a NoIdentityStrategy, and fixLocalValues puts one back if a loaded value left the
     * property null.
     */
    private final ObjectProperty<SshIdentityStrategy> identityStrategy = new SimpleObjectProperty<>(new NoIdentityStrategy());
    /**
     * Stays null until initDefaultValues fills it from the installed WSL distributions.
     */
    private final StringProperty x11WslInstance = new SimpleStringProperty();

    /**
     * The getters return the properties typed as ObservableValue, so callers can read and observe
     * them without a setter in the signature.
     */
    public ObservableValue<SecretRetrievalStrategy> getSecretRetrievalStrategy() {
        return secretRetrievalStrategy;
    }

    public ObservableValue<String> getUsername() {
        return username;
    }

    public ObservableValue<SshIdentityStrategy> getIdentityStrategy() {
        return identityStrategy;
    }

    public ObservableValue<String> getX11WslInstance() {
        return x11WslInstance;
    }

    @Override
    public void addPrefs(PrefsHandler h) {
        var prefs = AppPrefs.get();

        var isHttps = BindingsHelper.map(prefs.storageGitRemote(), val -> {
            if (val == null || val.isEmpty()) {
                return false;
            }

            return val.strip().toLowerCase().startsWith("http");
        });
        var isSsh = BindingsHelper.map(prefs.storageGitRemote(), val -> {
            if (val == null || val.isEmpty()) {
                return false;
            }

            // A value without a protocol but with a colon is treated as the scp-like ssh format
            // Example: git.example.org:another-dir
            if (val.strip().toLowerCase().startsWith("http")) {
                return false;
            }

            return val.strip().toLowerCase().startsWith("ssh://")
                    || (val.contains("://") == false && val.contains(":"));
        });
        // The username field is hidden unless the remote is HTTP(S) and the sync handler reports
        // no externally stored credentials.
        var usernameGroup = new OptionsBuilder()
                .nameAndDescription("gitUsername")
                .addComp(
                        new TextFieldComp(username).hide(BindingsHelper.map(isHttps, val -> {
                            return !val || (DataStorageSyncHandler.getInstance().hasExternalStoredCredentials());
                        })),
                        username);
        h.addSetting(
                "gitUsername", TypeFactory.defaultInstance().constructType(String.class), username, usernameGroup, true, true);

        // The secret chooser is built inside a DelayedInitComp whose second argument checks that
        // OperationMode.get() is non-null, and it uses the same hide rule as the username group.
        var passwordGroup = new OptionsBuilder()
                .nameAndDescription("gitPassword")
                .addComp(
                        new DelayedInitComp(
                                Comp.of(() -> {
                                    var comp = SecretRetrievalStrategyHelper.comp(secretRetrievalStrategy, true);
                                    return comp.buildComp().createRegion();
                                }),
                                () -> OperationMode.get() != null),
                        secretRetrievalStrategy)
                .hide(BindingsHelper.map(isHttps, val -> {
                    return !val || (DataStorageSyncHandler.getInstance().hasExternalStoredCredentials());
                }));
        h.addSetting(
                "gitPassword",
                TypeFactory.defaultInstance().constructType(new TypeReference<SecretRetrievalStrategy>() {}),
                secretRetrievalStrategy,
                passwordGroup,
                true,
                false);

        // True only when the remote is not ssh and the current strategy is a NoIdentityStrategy.
        // Because the binding is passed to hide, an ssh remote such as "git@host:repo" shows the
        // group, and so does any identity other than NoIdentityStrategy. A null strategy fails the
        // instanceof check, which also shows the group.
        var showIdentity = Bindings.createBooleanBinding(() -> {
            return !isSsh.getValue() && identityStrategy.getValue() instanceof NoIdentityStrategy;
        }, isSsh, identityStrategy);
        var identityGroup = new OptionsBuilder()
                .pref("gitVaultIdentityStrategy", true, null, null)
                .addComp(
                        Comp.of(() -> {
                                    // The chooser edits a copy of the current strategy. The
                                    // listener pushes each choice back into identityStrategy, but
                                    // later changes to identityStrategy do not flow into this
                                    // copy.
                                    var prop = new SimpleObjectProperty<>(identityStrategy.getValue());
                                    prop.addListener((observable, oldValue, newValue) -> {
                                        identityStrategy.set(newValue);
                                    });
                                    // Agent forwarding and key file sync are turned off, and the
                                    // local storage entry is given as the proxy.
                                    var config = SshIdentityStrategyChoiceConfig.builder()
                                            .allowAgentForward(false)
                                            .proxy(new ReadOnlyObjectWrapper<>(
                                                    DataStorage.get().local().ref()))
                                            .allowKeyFileSync(false)
                                            .build();
                                    // With allowNull(false) the chooser always holds a strategy,
                                    // picked from SshIdentityStrategy.getSubclasses().
                                    return OptionsChoiceBuilder.builder()
                                            .allowNull(false)
                                            .property(prop)
                                            .customConfiguration(config)
                                            .available(SshIdentityStrategy.getSubclasses())
                                            .build().build()
                                            .build();
                                })
                                .maxWidth(600))
                .hide(showIdentity);
        h.addSetting(
                "gitVaultIdentityStrategy",
                TypeFactory.defaultInstance().constructType(new TypeReference<SshIdentityStrategy>() {}),
                identityStrategy,
                identityGroup,
                true,
                false);

        var x11WslInstanceGroup = new OptionsBuilder()
                .pref("x11WslInstance", true, null, DocumentationLink.SSH_X11)
                .addComp(
                        new TextFieldComp(x11WslInstance).maxWidth(600),
                        x11WslInstance);
        h.addSetting(
                "x11WslInstance",
                TypeFactory.defaultInstance().constructType(String.class),
                x11WslInstance,
                x11WslInstanceGroup,
                true,
                true);
    }

    @Override
    public void fixLocalValues() {
        // Run after local values are loaded, so the identity getter and the showIdentity binding
        // see a concrete strategy instead of null.
        if (identityStrategy.get() == null) {
            identityStrategy.set(new NoIdentityStrategy());
        }
    }

    @Override
    public void initDefaultValues() {
        // Only an unset value is filled. The first name containing "ubuntu" in any case wins, so
        // ["Debian", "Ubuntu"] gives "Ubuntu" and ["Debian", "Alpine"] gives "Debian".
        if (x11WslInstance.get() == null) {
            var list = WslDistributions.getDistributionNames();
            var ubuntu = list.stream()
                    .filter(s -> s.toLowerCase().contains("ubuntu"))
                    .findFirst();
            if (ubuntu.isPresent()) {
                x11WslInstance.setValue(ubuntu.get());
                // Returning here keeps the first-distribution fallback below from overwriting the
                // Ubuntu match.
                return;
            }

            // An empty list stores "" rather than null, so a later call no longer sees null and
            // skips the lookup.
            x11WslInstance.setValue(list.stream().findFirst().orElse(""));
        }
    }
}
