/*
 * Checks that the default Jackson mapper reads back an in-place secret strategy it wrote itself,
 * and that it still reads the older stored form, in which the value is a serialized data storage
 * secret.
 */
package io.miraria.app.secret;

import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.storage.DataStorageSecret;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.JacksonMapper;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SecretInPlaceStrategyTest {

    @Test
    void storedSecretsOfBothFormsAreRead() throws Exception {
        AppOperationMode.startup(AppOperationMode.BACKGROUND);
        var mapper = JacksonMapper.getDefault();

        SecretRetrievalStrategy current = new SecretInPlaceStrategy(InPlaceSecretValue.of("current"));
        var json = mapper.writerFor(SecretRetrievalStrategy.class).writeValueAsString(current);
        var read = mapper.readValue(json, SecretRetrievalStrategy.class);
        assertEquals("current", ((SecretInPlaceStrategy) read).getValue().getSecretValue());

        var older = DataStorageSecret.ofCurrentSecret(InPlaceSecretValue.of("older")).serialize();
        // Builds by hand the JSON that older stored files hold: the serialized storage secret as
        // the value field next to the inPlace type name.
        var olderJson = "{\"type\":\"inPlace\",\"value\":" + older + "}";
        var readOlder = mapper.readValue(olderJson, SecretRetrievalStrategy.class);
        assertEquals("older", ((SecretInPlaceStrategy) readOlder).getValue().getSecretValue());
    }
}
