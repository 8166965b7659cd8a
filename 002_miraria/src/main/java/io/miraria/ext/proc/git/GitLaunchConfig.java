/*
 * Immutable holder, with Lombok getters and an all-fields constructor, for a directory, a file and
 * a secret.
 */
package io.miraria.ext.proc.git;

import io.miraria.app.secret.MultiPrincipalSecret;

import java.nio.file.Path;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public final class GitLaunchConfig {
    private final Path directory;
    private final Path file;
    private final MultiPrincipalSecret secret;
}
