/*
 * Builds the form for an identity from a current IdentityValue. It unwraps the value, seeds user,
 * password and SSH identity properties from it, and lays out rows whose visibility follows the
 * allow flags. It then binds the rows back, so that edits produce a new identity in the given
 * property. The constructors only collect settings, and build must be called to get the form. The
 * ssh and container factories fix the flags for the two common cases.
 */
package io.miraria.ext.base.identity;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.OptionsChoiceBuilder;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategyChoiceConfig;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Button;

/**
 * The options of an identity: the user to log in as, its password and, where the connection takes one, its SSH
 * identity (no identity, a key file, an agent, ...).
 */
public final class IdentityChoiceBuilder {

    /**
     * Read when build runs, and the target the binding set up by build writes to.
     */
    private final Property<IdentityValue> identity;
    private final boolean allowUser;
    private final boolean requireUser;
    private final boolean allowPassword;
    private final boolean allowSshIdentity;
    private final boolean allowAgentForward;
    private final String userKey;
    /**
     * Its value is read once, in build, so a later change does not rename the password row.
     */
    private final ObservableValue<String> passwordKey;

    /**
     * The plain password key is wrapped in a fixed observable, and no key file host is passed on.
     */
    public IdentityChoiceBuilder(
            Property<IdentityValue> identity,
            ObservableValue<Boolean> syncable,
            boolean allowUser,
            boolean requireUser,
            boolean allowPassword,
            boolean allowSshIdentity,
            boolean allowAgentForward,
            String userKey,
            String passwordKey) {
        this(identity, syncable, allowUser, requireUser, allowPassword, allowSshIdentity, allowAgentForward,
                userKey, new ReadOnlyStringWrapper(passwordKey), null);
    }

    public IdentityChoiceBuilder(
            Property<IdentityValue> identity,
            boolean allowUser,
            boolean requireUser,
            boolean allowPassword,
            boolean allowSshIdentity,
            boolean allowAgentForward,
            boolean syncable,
            String userKey,
            String passwordKey) {
        // Same as the constructor above, with the boolean syncable flag wrapped in a property.
        // Here the flag comes after allowAgentForward, not second.
        this(identity, new SimpleBooleanProperty(syncable), allowUser, requireUser, allowPassword, allowSshIdentity,
                allowAgentForward, userKey, passwordKey);
    }

    public IdentityChoiceBuilder(
            Property<IdentityValue> identity,
            ObservableValue<Boolean> syncable,
            boolean allowUser,
            boolean requireUser,
            boolean allowPassword,
            boolean allowSshIdentity,
            boolean allowAgentForward,
            String userKey,
            ObservableValue<String> passwordKey,
            ObservableValue<?> keyFileHost) {
        this.identity = identity;
        this.allowUser = allowUser;
        this.requireUser = requireUser;
        this.allowPassword = allowPassword;
        this.allowSshIdentity = allowSshIdentity;
        this.allowAgentForward = allowAgentForward;
        this.userKey = userKey;
        this.passwordKey = passwordKey;
    }

    /**
     * Every part is shown and agent forwarding is allowed; only whether a user is required varies.
     */
    public static OptionsBuilder ssh(Property<IdentityValue> identity, ObservableValue<Boolean> syncable, boolean requireUser) {
        return new IdentityChoiceBuilder(identity, syncable, true, requireUser, true, true, true, "user", "password")
                .build();
    }

    /**
     * The identity inside a container or a guest: an optional user and a password for elevation, no SSH identity.
     */
    public static OptionsBuilder container(Property<IdentityValue> identity) {
        return container(identity, new SimpleBooleanProperty(false));
    }

    /**
     * The user is optional and a password is allowed, with no SSH identity and no agent
     * forwarding.
     */
    public static OptionsBuilder container(Property<IdentityValue> identity, ObservableValue<Boolean> syncable) {
        return new IdentityChoiceBuilder(identity, syncable, true, false, true, false, false, "user", "password")
                .build();
    }

    public OptionsBuilder build() {
        // A referenced identity is unwrapped to its store, so the form starts from that store's
        // values.
        var current = identity.getValue() != null ? identity.getValue().unwrap() : null;
        // Only a fixed username is shown. A username strategy without one leaves the field empty.
        var user = new SimpleStringProperty(current != null && current.getUsername() != null
                ? current.getUsername().getFixedUsername().orElse(null)
                : null);
        // Missing settings fall back to the no-secret and no-identity strategies, because both
        // choices below disallow null.
        var password = new SimpleObjectProperty<SecretRetrievalStrategy>(
                current != null && current.getPassword() != null ? current.getPassword() : new SecretNoneStrategy());
        var sshIdentity = new SimpleObjectProperty<SshIdentityStrategy>(
                current != null && current.getSshIdentity() != null ? current.getSshIdentity() : new NoIdentityStrategy());
        var options = new OptionsBuilder().nameAndDescription(userKey).addString(user);
        if (requireUser) {
            options.nonNull();
        }
        // Hidden rows are still built, so the user, password and SSH identity properties exist
        // whatever the flags are.
        options.hide(!allowUser);
        var passwordChoice = OptionsChoiceBuilder.<SecretRetrievalStrategy>builder()
                .allowNull(false)
                .property(password)
                .available(SecretRetrievalStrategy.getSubclasses())
                .build()
                .build();
        options.nameAndDescription(passwordKey.getValue()).sub(passwordChoice, password).hide(!allowPassword);
        var identityChoice = OptionsChoiceBuilder.<SshIdentityStrategy>builder()
                .allowNull(false)
                .property(sshIdentity)
                .customConfiguration(SshIdentityStrategyChoiceConfig.builder()
                        .allowAgentForward(allowAgentForward)
                        .build())
                .available(SshIdentityStrategy.getSubclasses())
                .build()
                .build();
        options.nameAndDescription("sshIdentity").sub(identityChoice, sshIdentity).hide(!allowSshIdentity);
        // The key generator reads the user when the button is clicked, and it receives the
        // sshIdentity property itself rather than its current value.
        options.addComp(RegionBuilder.of(() -> {
                    var generate = new Button(AppI18n.get("sshKeygenTitle"));
                    generate.setOnAction(
                            e -> ProcessControlProvider.get().showSshKeygenDialog(user.get(), sshIdentity));
                    return generate;
                }))
                .hide(!allowSshIdentity);
        // The bound result is always an in-place identity, even when the starting value was a
        // reference. A blank user becomes null, and "  root " becomes "root". A password or SSH
        // identity that is not allowed is set to null rather than kept from the original.
        return options.bind(
                () -> IdentityValue.of(
                        user.get() != null && !user.get().isBlank() ? user.get().strip() : null,
                        allowPassword ? password.get() : null,
                        allowSshIdentity ? sshIdentity.get() : null),
                identity);
    }
}
