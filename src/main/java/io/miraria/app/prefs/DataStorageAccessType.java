package io.miraria.app.prefs;

import io.miraria.app.core.AppI18n;

import javafx.beans.value.ObservableValue;

/**
 * How access to the vault is restricted: not at all, by one user's passphrase, or by roles.
 */
public enum DataStorageAccessType {
    VAULT("vaultAccessVault"),
    USER("vaultAccessUser"),
    ROLE("vaultAccessRole");

    private final String key;

    DataStorageAccessType(String key) {
        this.key = key;
    }

    public ObservableValue<String> toTranslatedString() {
        return AppI18n.observable(key);
    }
}
