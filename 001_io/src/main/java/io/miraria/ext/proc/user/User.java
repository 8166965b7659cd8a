/*
 * A user record built and deserialized through its Lombok builder, in which only the auth method
 * and group strategy key can be replaced afterwards.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.secret.EncryptedValue;
import io.miraria.app.storage.DataStorageGroupStrategy;

import lombok.Builder;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class User {

    String name;
    @NonFinal
    @Setter
    UserAuthMethod authMethod;
    @NonFinal
    @Setter
    EncryptedValue.VaultKey<DataStorageGroupStrategy> groupStrategy;
}
