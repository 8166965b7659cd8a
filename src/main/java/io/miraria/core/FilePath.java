/*
 * Works only on the stored text, without file system access: / and \ count alike as separators,
 * and newly built text uses the separator the path already has. Roots are runs of separators, or a
 * drive letter with optional separators. Roots keep their trailing separator when other paths lose
 * it, so the parent of /home is / rather than empty.
 */
package io.miraria.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A file path on any system, local or remote, held as the text that the system itself uses. Unix
 * paths use / as separator, Windows paths \. A trailing separator does not change which file a
 * path denotes: two paths that only differ in it are equal.
 */
public final class FilePath {

    /**
     * DRIVE matches a drive letter alone or followed by a separator, like C: or c:/x, but not C:x.
     * DRIVE_ROOT matches C: plus separators only, and UNIX_ROOT matches separators only.
     */
    private static final Pattern DRIVE = Pattern.compile("^[A-Za-z]:([/\\\\].*)?$");
    private static final Pattern DRIVE_ROOT = Pattern.compile("^[A-Za-z]:[/\\\\]*$");
    private static final Pattern UNIX_ROOT = Pattern.compile("^[/\\\\]+$");

    private final String value;

    private FilePath(String value) {
        this.value = value;
    }

    public static FilePath of(String... parts) {
        Objects.requireNonNull(parts);
        if (parts.length == 0) {
            return new FilePath("");
        }

        var first = new FilePath(Objects.requireNonNull(parts[0]));
        return first.join(Arrays.copyOfRange(parts, 1, parts.length));
    }

    public static FilePath of(Path path) {
        return new FilePath(path.toString());
    }

    @JsonCreator
    public static FilePath parse(String s) {
        if (s == null) {
            return null;
        }

        var stripped = s.strip();
        if (stripped.isEmpty() || stripped.chars().anyMatch(c -> c == '\0' || c == '\n' || c == '\r')) {
            return null;
        }

        return new FilePath(stripped);
    }

    private static boolean isSeparator(char c) {
        return c == '/' || c == '\\';
    }

    /**
     * Whichever of \ and / comes first wins, and a bare drive like C: gets \. Anything else gets
     * /, including the empty path; for C:/x\y it is /.
     */
    private char separator() {
        var backslash = value.indexOf('\\');
        var slash = value.indexOf('/');
        if (backslash >= 0 && (slash < 0 || backslash < slash)) {
            return '\\';
        }
        if (slash < 0 && DRIVE.matcher(value).matches()) {
            return '\\';
        }
        return '/';
    }

    private String normalized() {
        return removeTrailingSlash().value;
    }

    public boolean isAbsolute() {
        return !value.isEmpty() && (isSeparator(value.charAt(0)) || DRIVE.matcher(value).matches());
    }

    public boolean isRoot() {
        return UNIX_ROOT.matcher(value).matches() || DRIVE_ROOT.matcher(value).matches();
    }

    public FilePath getRoot() {
        if (value.isEmpty()) {
            return null;
        }
        // A leading separator gives a one-character root. A drive gives the letter, the colon and
        // this path's separator, so C: becomes C:\.
        if (isSeparator(value.charAt(0))) {
            return new FilePath(String.valueOf(value.charAt(0)));
        }
        if (DRIVE.matcher(value).matches()) {
            return new FilePath(value.substring(0, 2) + separator());
        }
        return null;
    }

    public FilePath getParent() {
        if (isRoot()) {
            return null;
        }

        // Cuts after the last separator once trailing separators are gone. /home/user/ gives
        // /home/, which then loses its separator to become /home, while /home gives / and stays a
        // root. A name without a separator has no parent.
        var s = normalized();
        var index = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
        if (index < 0) {
            return null;
        }

        var parent = new FilePath(s.substring(0, index + 1));
        if (parent.isRoot()) {
            return parent;
        }
        return parent.removeTrailingSlash();
    }

    public String getFileName() {
        if (isRoot()) {
            return "";
        }

        var s = normalized();
        var index = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
        return s.substring(index + 1);
    }

    public FilePath getBaseName() {
        var name = getFileName();
        var dot = name.lastIndexOf('.');
        // A dot at index 0, or no dot, means no extension, so .bashrc stays whole. Otherwise the
        // extension is cut from the full path: /a/b.tar.gz gives /a/b.tar.
        if (dot <= 0) {
            return removeTrailingSlash();
        }

        var s = normalized();
        return new FilePath(s.substring(0, s.length() - (name.length() - dot)));
    }

    /**
     * Splits on runs of either separator and drops empty pieces, so /a//b/ gives [a, b] and a
     * drive stays as C:.
     */
    public List<String> split() {
        return Arrays.stream(value.split("[/\\\\]+"))
                .filter(s -> !s.isEmpty())
                .toList();
    }

    public FilePath join(String... parts) {
        var separator = separator();
        var builder = new StringBuilder(value);
        for (var part : parts) {
            // Null, empty and separator-only parts are skipped. A part's leading separators and
            // the builder's trailing ones are dropped, so exactly one separator joins them.
            if (part == null || part.isEmpty()) {
                continue;
            }

            var start = 0;
            while (start < part.length() && isSeparator(part.charAt(start))) {
                start++;
            }
            if (start == part.length()) {
                continue;
            }

            while (!builder.isEmpty() && isSeparator(builder.charAt(builder.length() - 1))) {
                builder.setLength(builder.length() - 1);
            }
            // An empty builder gets no separator unless this path began with one, so / joined with
            // a gives /a, while the empty path joined with a gives a.
            if (!builder.isEmpty() || (!value.isEmpty() && isSeparator(value.charAt(0)))) {
                builder.append(separator);
            }
            builder.append(part, start, part.length());
        }
        return new FilePath(builder.toString());
    }

    public boolean startsWith(String prefix) {
        return value.startsWith(prefix);
    }

    /**
     * Compares in Unix form without trailing separators, and only at a component boundary:
     * /home/user2 is not inside /home/user, while every path starting with a separator is inside
     * /.
     */
    public boolean startsWith(FilePath other) {
        var self = toUnix().normalized();
        var prefix = other.toUnix().normalized();
        if (self.equals(prefix)) {
            return true;
        }
        var directory = prefix.endsWith("/") ? prefix : prefix + "/";
        return self.startsWith(directory);
    }

    /**
     * Returns this path relative to a base directory that contains it, for example /home/user/.ssh
     * relative to /home/user is .ssh.
     */
    public FilePath relativize(FilePath base) {
        if (!startsWith(base)) {
            throw new IllegalArgumentException("Path " + value + " is not inside " + base);
        }

        var self = normalized();
        var prefix = base.normalized();
        // An equal path gives the empty path. Otherwise the separators after the base are skipped,
        // which also covers a base that is a root.
        if (self.length() <= prefix.length()) {
            return new FilePath("");
        }

        var start = prefix.length();
        while (start < self.length() && isSeparator(self.charAt(start))) {
            start++;
        }
        return new FilePath(self.substring(start));
    }

    public FilePath resolveTildeHome(FilePath home) {
        // Only ~ alone, or ~ followed by a separator, is expanded; forms like ~user are returned
        // unchanged.
        if (value.equals("~")) {
            return home;
        }
        if (value.startsWith("~/") || value.startsWith("~\\")) {
            return home.join(value.substring(2));
        }
        return this;
    }

    public FilePath toDirectory() {
        if (!value.isEmpty() && isSeparator(value.charAt(value.length() - 1))) {
            return this;
        }
        return new FilePath(value + separator());
    }

    public FilePath removeTrailingSlash() {
        if (isRoot()) {
            return this;
        }

        var end = value.length();
        while (end > 0 && isSeparator(value.charAt(end - 1))) {
            end--;
        }
        return end == value.length() ? this : new FilePath(value.substring(0, end));
    }

    public FilePath toUnix() {
        return new FilePath(value.replace('\\', '/'));
    }

    /**
     * Converts to the Windows form. A drive path written the Unix way, like /C:/Users, becomes
     * C:\Users.
     */
    public FilePath toWindows() {
        var s = value.replace('/', '\\');
        // A leading separator is dropped only if the rest is a drive path, and a bare drive gains
        // a backslash, so /C: becomes C:\.
        if (s.length() >= 3 && s.charAt(0) == '\\' && DRIVE.matcher(s.substring(1)).matches()) {
            s = s.substring(1);
        }
        if (s.length() == 2 && DRIVE.matcher(s).matches()) {
            s = s + "\\";
        }
        return new FilePath(s);
    }

    public Path asLocalPath() {
        return Path.of(value);
    }

    public Path toLocalPath() {
        return asLocalPath();
    }

    @Override
    public boolean equals(Object o) {
        // Equality and the hash ignore only trailing separators. Case and separator kind still
        // count, so /a differs from \a.
        return o instanceof FilePath other && normalized().equals(other.normalized());
    }

    @Override
    public int hashCode() {
        return normalized().hashCode();
    }

    /**
     * Serializes the stored text unchanged, trailing separator included; reading it back goes
     * through parse.
     */
    @JsonValue
    @Override
    public String toString() {
        return value;
    }
}
