/*
 * Holds an RDP connection file reference and an optional identity, and serializes under the type
 * name "rdpFile". On launch it parses the file and, when the identity has a user, puts that
 * username at the front of the parsed settings.
 */
package io.miraria.ext.proc.rdp;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ValidationException;
import io.miraria.app.process.LocalShell;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.util.RdpConfig;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.LinkedHashMap;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonTypeName("rdpFile")
public final class RdpFileStore extends RdpBaseStore implements DesktopBaseStore {

    /**
     * Reference to the .rdp file, resolved to an absolute path only when it is read.
     */
    private final ContextualFileReference file;
    private final IdentityValue identity;

    @Override
    public void checkComplete() throws ValidationException {
        // A store is complete only with both a file and an identity, and the identity's password
        // settings must also be complete.
        Validators.nonNull(file);
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompletePassword();
    }

    @Override
    protected SecretRetrievalStrategy getPassword() {
        // Without an identity no password strategy is supplied.
        return identity != null ? identity.unwrap().getPassword() : null;
    }

    @Override
    @SneakyThrows
    protected RdpConfig retrieveConfig() {
        // The path is resolved through the local shell, and SneakyThrows lets parse failures
        // escape as unchecked exceptions.
        var p = file.toAbsoluteFilePath(LocalShell.getShell());
        var config = RdpConfig.parseFile(p);
        if (identity != null && identity.unwrap().getUsername().hasUser()) {
            // The parsed content is copied into a LinkedHashMap so that entry order is kept and
            // the parsed config itself is not modified.
            var conf = new LinkedHashMap<String, RdpConfig.TypedValue>(config.getContent());
            // putFirst moves an existing "username" entry to the front with the identity's value,
            // or adds it there; a file holding "full address" then "username" yields username
            // first, with the identity's user.
            conf.putFirst("username", new RdpConfig.TypedValue("s", identity.unwrap().getUsername().retrieveUsername()));
            return new RdpConfig(conf);
        }
        // With no identity or no user, the parsed file is used exactly as read.
        return config;
    }

    @Override
    protected String getDisplayName() {
        // The shown name is the name of the store's own entry.
        return getSelfEntry().getName();
    }

    @Override
    public boolean supportsDesktopAccess() {
        return true;
    }
}
