package io.miraria.ext.base.identity.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ValidationException;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellTemp;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.core.FilePath;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.KeyValue;
import io.miraria.core.OsType;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("inPlaceKey")
@Builder
@Jacksonized
@Value
public class InPlaceKeyStrategy implements SshIdentityStrategy {

    private static final String FILE_PREFIX = "inplace-key-";

    InPlaceSecretValue key;
    SecretRetrievalStrategy password;
    String publicKey;

    public static boolean isInPlaceKey(String fileName) {
        return fileName != null && fileName.startsWith(FILE_PREFIX);
    }

    @Override
    public void checkComplete() throws ValidationException {
        if (key == null) {
            throw new ValidationException("Key is not set");
        }
    }

    private FilePath getKeyFile(ShellControl sc) throws Exception {
        var name = FILE_PREFIX + Integer.toHexString(key.getSecretValue().hashCode());
        return ShellTemp.getUserSpecificTempDataDirectory(sc, "ssh").join(name);
    }

    @Override
    public void prepareParent(ShellControl parent) throws Exception {
        var file = getKeyFile(parent);
        if (parent.view().fileExists(file)) {
            return;
        }

        parent.view().mkdir(file.getParent());
        var content = key.getSecretValue();
        parent.view().writeTextFile(file, content.endsWith("\n") ? content : content + "\n");
        if (parent.getOsType() != OsType.WINDOWS) {
            parent.command(CommandBuilder.of().add("chmod", "600").addFile(file)).execute();
        }
    }

    @Override
    public List<KeyValue> configOptions(ShellControl sc) throws Exception {
        prepareParent(sc);
        return List.of(new KeyValue("IdentitiesOnly", "yes"), new KeyValue("IdentityFile", getKeyFile(sc).toString()));
    }

    @Override
    public SecretRetrievalStrategy getAskpassStrategy() {
        return password != null ? password : new SecretNoneStrategy();
    }

    @Override
    public PublicKeyStrategy getPublicKeyStrategy() {
        return publicKey != null && !publicKey.isBlank() ? () -> publicKey.strip() : null;
    }
}
