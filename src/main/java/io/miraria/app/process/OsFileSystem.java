/*
 * Maps an OS type to its file name rules: Windows rules for Windows and Unix rules for every other
 * type. A path is cleaned name by name between separators. Any prefix that the rules mark, such as
 * a drive letter, is kept untouched.
 */
package io.miraria.app.process;

import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.util.regex.Pattern;

/**
 * The file name rules of an operating system family.
 */
public interface OsFileSystem {

    OsFileSystem WINDOWS = new Windows();
    OsFileSystem UNIX = new Unix();

    static OsFileSystem ofLocal() {
        return of(OsType.ofLocal());
    }

    static OsFileSystem of(OsType osType) {
        return osType == OsType.WINDOWS ? WINDOWS : UNIX;
    }

    String getFileSystemSeparator();

    String makeFileSystemCompatible(String name);

    default FilePath makeFileSystemCompatible(FilePath path) {
        var value = path.toString();
        // The prefix is skipped during cleaning; otherwise the colon in "C:" would be replaced.
        var prefixLength = getPrefixLength(value);
        var builder = new StringBuilder(value.substring(0, prefixLength));
        var rest = value.substring(prefixLength);
        var current = new StringBuilder();
        for (var c : rest.toCharArray()) {
            if (c == '/' || c == '\\') {
                // Each separator is kept as it was, slash or backslash, and only the name before
                // it is cleaned.
                builder.append(makeFileSystemCompatible(current.toString())).append(c);
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        builder.append(makeFileSystemCompatible(current.toString()));
        return FilePath.of(builder.toString());
    }

    default int getPrefixLength(String path) {
        return 0;
    }

    final class Windows implements OsFileSystem {

        private static final Pattern INVALID = Pattern.compile("[<>:\"|?*\\p{Cntrl}]");
        private static final Pattern DRIVE = Pattern.compile("^[A-Za-z]:");

        @Override
        public String getFileSystemSeparator() {
            return "\\";
        }

        @Override
        public String makeFileSystemCompatible(String name) {
            // Reserved characters and control characters become underscores, so "a:b?" becomes
            // "a_b_".
            var replaced = INVALID.matcher(name).replaceAll("_");
            // Names may not end with a space or a dot, but the special entries stay as they are
            if (replaced.equals(".") || replaced.equals("..")) {
                return replaced;
            }
            var end = replaced.length();
            while (end > 0 && (replaced.charAt(end - 1) == ' ' || replaced.charAt(end - 1) == '.')) {
                end--;
            }
            // Trailing spaces and dots are cut and one underscore is added, so "notes. " becomes
            // "notes_". A name made only of dots or spaces, other than . and .., becomes "_".
            return end == replaced.length() ? replaced : replaced.substring(0, end) + "_";
        }

        @Override
        public int getPrefixLength(String path) {
            return DRIVE.matcher(path).find() ? 2 : 0;
        }
    }

    final class Unix implements OsFileSystem {

        @Override
        public String getFileSystemSeparator() {
            return "/";
        }

        @Override
        public String makeFileSystemCompatible(String name) {
            // Only NUL characters are removed; every other character passes through.
            return name.replace("\0", "");
        }
    }
}
