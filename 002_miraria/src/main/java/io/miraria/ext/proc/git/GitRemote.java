/*
 * Classifies a git remote string as an HTTP(S) remote, an SSH remote or a local repository, and
 * stores the stripped text. parse tests the forms in a fixed order and picks the subclass. Blank,
 * relative, invalid or unrecognised input gives an empty Optional. Each subclass derives a
 * browsable URL from the stored text through toUrl, and SSH remotes also report their host and
 * port.
 */
package io.miraria.ext.proc.git;

import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.net.URI;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Optional;

import lombok.Getter;

public abstract class GitRemote {

    public static Optional<GitRemote> parse(String remote) {
        if (remote == null || remote.isBlank()) {
            return Optional.empty();
        }

        // Every remote stores this stripped text, not the raw argument.
        var r = remote.strip();
        if (r.startsWith("http:") || r.startsWith("https:")) {
            return Optional.of(new HttpRemote(r));
        }

        // Because && binds tighter than ||, this means an ssh: prefix, or the scp form
        // git@host:user/repo.git with no "://" but both ":" and "@". A Windows path like C:\repo
        // has a colon but no @, so it falls through to the path checks.
        if (r.startsWith("ssh:") || !r.contains("://") && r.contains(":") && r.contains("@")) {
            return Optional.of(new SshRemote(r));
        }

        if (r.startsWith("file://")) {
            var rest = r.substring("file://".length());
            // On Windows, file:///C:/... has the leading slash
            var quirksActive = OsType.ofLocal() == OsType.WINDOWS;
            if (quirksActive && rest.startsWith("/")) {
                rest = rest.substring(1);
            }
            var localPath = FilePath.parse(rest);
            // An unparseable path yields no remote at all.
            if (localPath == null) {
                return Optional.empty();
            }
            // On Windows, we need to add a leading / to the network path!
            var networkPathPrefix = OsType.ofLocal() == OsType.WINDOWS ? "/" : "";
            // The remote text is the Unix-style form of the path, while the native Path is kept
            // separately for local access.
            return Optional.of(new FileRemote(networkPathPrefix + localPath.toUnix(), localPath.asLocalPath()));
        }

        // Try to resolve it as a real path that works with java
        if (r.contains("/") || r.contains("\\")) {
            // Only text containing a separator gets here. Path.of rejections and relative paths
            // give an empty result, so something like repo/sub is not treated as a repository.
            Path localPath;
            try {
                localPath = Path.of(r);
                if (!localPath.isAbsolute()) {
                    return Optional.empty();
                }
            } catch (InvalidPathException ex) {
                return Optional.empty();
            }

            // On Windows, we need to add a leading / to the network path!
            var networkPathPrefix = OsType.ofLocal() == OsType.WINDOWS ? "/" : "";
            return Optional.of(new FileRemote(networkPathPrefix + FilePath.of(localPath).toUnix(), localPath));
        }

        // A bare word with no separator, such as origin, is not recognised.
        return Optional.empty();
    }

    /**
     * Stripped input text from which the subclasses derive their URL, host and port.
     */
    @Getter
    private final String remote;

    protected GitRemote(String remote) {
        this.remote = remote;
    }

    /**
     * FileRemote has no URL form and throws instead.
     */
    public abstract String toUrl();

    public static final class HttpRemote extends GitRemote {

        protected HttpRemote(String remote) {
            super(remote);
        }

        @Override
        public final String toUrl() {
            return getRemote();
        }
    }

    public static final class SshRemote extends GitRemote {

        protected SshRemote(String remote) {
            super(remote);
        }

        @Override
        public final String toUrl() {
            // Drop an explicit port of URL syntax remotes
            return getRemote().replaceFirst("^(\\w+://[^/]+):\\d+/", "$1/")
                    // Remove protocol prefix
                    .replaceAll("^\\w+:(//)?", "")
                    // Replace host:port structure to host/port
                    .replaceFirst(":", "/")
                    .replaceAll("git@", "https://")
                    .replaceAll("\\.git$", "");
        }

        /**
         * scp form returns the text between the first @ and the first colon, so git@host:user/repo
         * gives host. Otherwise URI.create parses the remote, and it throws on malformed syntax.
         */
        public final String getHost() {
            var isSshLikeSyntax = !getRemote().contains("://") && getRemote().contains(":") && getRemote().contains("@");
            if (isSshLikeSyntax) {
                var atIndex = getRemote().indexOf("@") + 1;
                var end = getRemote().indexOf(":");
                return getRemote().substring(atIndex, end);
            }

            var uri = URI.create(getRemote());
            return uri.getHost();
        }

        /**
         * Falls back to 22 for the scp form, and for URL remotes whose URI has no explicit port
         * (getPort returns -1).
         */
        public final int getPort() {
            var isSshLikeSyntax = !getRemote().contains("://") && getRemote().contains(":") && getRemote().contains("@");
            if (isSshLikeSyntax) {
                return 22;
            }

            var uri = URI.create(getRemote());
            if (uri.getPort() != -1) {
                return uri.getPort();
            }
            return 22;
        }
    }

    public static final class FileRemote extends GitRemote {

        @Getter
        private final Path localPath;

        protected FileRemote(String remote, Path localPath) {
            super(remote);
            this.localPath = localPath;
        }

        @Override
        public final String toUrl() {
            // A local repository has no URL, so this always throws.
            throw new UnsupportedOperationException();
        }
    }
}
