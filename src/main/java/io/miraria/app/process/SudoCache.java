/*
 * Looks up the sudo executable, if any, and reports or records whether a password is required.
 */
package io.miraria.app.process;

import io.miraria.core.FilePath;

import java.util.Optional;

public interface SudoCache {

    Optional<FilePath> getSudoExecutable() throws Exception;

    boolean requiresPassword() throws Exception;

    void setRequiresPassword();
}
