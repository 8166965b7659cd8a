/*
 * Holds an RDP file reference and an optional identity as an immutable value that Jackson can
 * serialize under the type name "rdpFile". It fills in the RdpStore hooks: the password comes from
 * the identity, and the connection config is parsed from the file on the local machine. When the
 * identity has a user, that user is put in front of the file's own settings. Instances are built
 * through the generated builder and never change afterwards.
 */
package io.miraria.ext.proc.rdp;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.util.LocalShell;
import io.miraria.app.util.RdpConfig;
import io.miraria.app.util.SecretRetrievalStrategy;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.LinkedHashMap;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@Value
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonTypeName("rdpFile")
public class RdpFileStore extends RdpStore implements DesktopBaseStore {

    ContextualFileReference file;
    IdentityValue identity;

    /**
     * The file is required. The identity is optional, but when set it must also have a complete
     * password.
     */
    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(file);
        if (identity != null) {
            identity.checkComplete();
            identity.checkCompletePassword();
        }
    }

    @Override
    protected SecretRetrievalStrategy getPassword() {
        // With no identity, null is returned, so no stored password is supplied.
        return identity != null ? identity.unwrap().getPassword() : null;
    }

    @Override
    @SneakyThrows
    protected RdpConfig retrieveConfig() {
        // The path is resolved against the local shell, so the file is always read on this
        // machine.
        var config = RdpConfig.parseFile(file.toAbsoluteFilePath(LocalShell.getShell()));
        // The parsed map is copied so the parsed config is never changed. putFirst either moves an
        // existing "username" key to the front or inserts it there, with type "s" for a string.
        // For a file holding "full address:s:srv" and "username:s:old", with identity user alice,
        // the result starts with username=alice, followed by full address.
        if (identity != null && identity.unwrap().getUsername().hasUser()) {
            var modified = new LinkedHashMap<>(config.getContent());
            modified.putFirst(
                    "username",
                    new RdpConfig.TypedValue(
                            "s", identity.unwrap().getUsername().retrieveUsername()));
            return new RdpConfig(modified);
        }

        return config;
    }

    @Override
    protected String getDisplayName() {
        // The display name is taken from the store's entry, not from the file.
        return getSelfEntry().getName();
    }

    @Override
    public boolean supportsDesktopAccess() {
        return true;
    }
}
