package io.miraria.app.storage;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.prefs.VaultAuthentication;

import java.util.ServiceLoader;

import javafx.beans.property.ObjectProperty;

import javax.crypto.SecretKey;

/**
 * The users of the vault: who is logged in, and the key derived from that user's secret, with which the secrets of
 * the stored connections are encrypted.
 */
public interface DataStorageUserHandler {

    static DataStorageUserHandler getInstance() {
        return Holder.INSTANCE;
    }

    int getUserCount();

    void init();

    void save();

    void login();

    SecretKey getEncryptionKey();

    BaseRegionBuilder<?, ?> createOverview();

    OptionsBuilder createGroupStrategyOptions(ObjectProperty<DataStorageGroupStrategy> strategy);

    String getActiveUser();

    VaultAuthentication getVaultAuthenticationType();

    DataStorageGroupStrategy getGroupStrategy(String user);

    void setCurrentGroupStrategy(DataStorageGroupStrategy strategy);

    final class Holder {

        private static final DataStorageUserHandler INSTANCE = ServiceLoader.load(DataStorageUserHandler.class)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No vault user handler is registered"));

        private Holder() {}
    }
}
