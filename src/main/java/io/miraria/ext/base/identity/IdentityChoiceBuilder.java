package io.miraria.ext.base.identity;

import io.miraria.app.platform.OptionsBuilder;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

/**
 * The options of an identity: the user to log in as, keeping the password and SSH identity that the
 * value already holds.
 */
public final class IdentityChoiceBuilder {

    private IdentityChoiceBuilder() {}

    public static OptionsBuilder ssh(Property<IdentityValue> identity, ObservableValue<Boolean> syncable, boolean requireUser) {
        var current = identity.getValue() != null ? identity.getValue().unwrap() : null;
        var user = new SimpleStringProperty(current != null && current.getUsername() != null
                ? current.getUsername().getFixedUsername().orElse(null)
                : null);
        var options = new OptionsBuilder().nameAndDescription("user").addString(user);
        if (requireUser) {
            options.nonNull();
        }
        return options.bind(
                () -> {
                    var base = identity.getValue() != null ? identity.getValue().unwrap() : null;
                    return IdentityValue.of(
                            user.get(),
                            base != null ? base.getPassword() : null,
                            base != null ? base.getSshIdentity() : null);
                },
                identity);
    }
}
