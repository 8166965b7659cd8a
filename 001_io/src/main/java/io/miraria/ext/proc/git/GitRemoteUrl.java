/*
 * Sorts a git remote string into an http(s) remote, an ssh or scp-style remote, or a local path,
 * and wraps it in the matching subclass. parse tries the http prefixes first, then ssh forms, then
 * file URLs and absolute paths. It returns empty for null or blank input and for anything it does
 * not recognise.
 */
package io.miraria.ext.proc.git;

import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Optional;

import lombok.Getter;

@Getter
public abstract class GitRemoteUrl {

    public static Optional<GitRemoteUrl> parse(String originalUrl) {
        if (originalUrl == null || originalUrl.isBlank()) {
            return Optional.empty();
        }

        originalUrl = originalUrl.strip();
        if (originalUrl.startsWith("http:") || originalUrl.startsWith("https:")) {
            return Optional.of(new HttpRemote(originalUrl));
        }

        // The scp-style test needs an at sign and a colon but no scheme separator, as in
        // git@host:org/repo.git.
        if (originalUrl.startsWith("ssh:") || (!originalUrl.contains("://") && originalUrl.contains(":") && originalUrl.contains("@"))) {
            return Optional.of(new ScpRemote(originalUrl));
        }

        if (originalUrl.startsWith("file://")) {
            var s = originalUrl.substring("file://".length());
            if (OsType.ofLocal() == OsType.WINDOWS && s.startsWith("/")) {
                // /D:/test/doesntexist
                s = s.substring(1);
            }
            var fp = FilePath.parse(s);
            if (fp == null) {
                return Optional.empty();
            }

            // On Windows a slash is prepended to the Unix form of the path, restoring the file URL
            // shape whose leading slash was stripped above.
            var url = (OsType.ofLocal() == OsType.WINDOWS ? "/" : "") + fp.toUnix();
            return Optional.of(new LocalRemote(url, fp.asLocalPath()));
        } else if (originalUrl.contains("/") || originalUrl.contains("\\")) {
            try {
                var path = Path.of(originalUrl);
                // Relative paths fall through to empty, as do strings that Path.of rejects.
                if (path.isAbsolute()) {
                    var url = (OsType.ofLocal() == OsType.WINDOWS ? "/" : "") + FilePath.of(path).toUnix();
                    return Optional.of(new LocalRemote(url, path));
                }
            } catch (InvalidPathException ignored) {}
        }

        return Optional.empty();
    }

    private final String url;

    protected GitRemoteUrl(String url) {
        this.url = url;
    }

    public abstract String toCloneUrl();

    public static final class ScpRemote extends GitRemoteUrl {
        protected ScpRemote(String url) {
            super(url);
        }

        @Override
        public String toCloneUrl() {
            // Derives an https address from the scp-style remote
            return getUrl().replaceAll("^\\w+:(//)?", "")
                    .replaceFirst(":", "/")
                    .replaceAll("git@", "https://")
                    .replaceAll("\\.git$", "");
        }
    }

    public static final class HttpRemote extends GitRemoteUrl {
        protected HttpRemote(String url) {
            super(url);
        }

        @Override
        public String toCloneUrl() {
            return getUrl();
        }
    }

    @Getter
    public static final class LocalRemote extends GitRemoteUrl {
        private final Path path;

        protected LocalRemote(String url, Path path) {
            super(url);
            this.path = path;
        }

        @Override
        public String toCloneUrl() {
            // Local remotes have no clone URL and throw; their location is held in the path field.
            throw new UnsupportedOperationException();
        }
    }
}
