/*
 * Lists the entries under a remote path by building one shell pipeline, chosen by what the remote
 * stat and find support, and turning each output line into a FileEntry. listFiles probes the shell
 * for BSD-style stat, GNU-style stat and find -printf, and caches each answer by name in the
 * shell's view. It then runs find and, when stat is available, runs stat twice per path, so a line
 * carries the dereferenced record, a semicolon, and then the record of the path itself. Every
 * variant emits seven pipe-separated fields, which parseEntry maps to time, size, permissions,
 * owner ids and kind.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.FileInfo;
import io.miraria.app.ext.FileKind;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.LinkFileEntry;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.core.FilePath;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class FileListing {

    /**
     * Shared across threads, so every parse holds its lock, because SimpleDateFormat keeps mutable
     * parse state. parse(String) ignores any text after the matched pattern, so the trailing dot
     * lets it stop just before fractional seconds or a zone offset, and the time is read in the
     * formatter's default zone.
     */
    private static final SimpleDateFormat dateFormat;

    static {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.", Locale.US);
    }

    /**
     * Parses one line of seven pipe-separated fields: path, link text, modification time, size,
     * type-and-permission string, uid and gid. It returns null to skip the line when the line is
     * null or short, has a non-numeric uid or gid, names no path, is a link while allowLink is
     * false, or is a link naming itself. linkHook is the already parsed dereferenced record.
     */
    private static FileEntry parseEntry(
            FilePath root, FileSystem fileSystem, String line, FileEntry linkHook, boolean allowLink) {
        if (line == null) {
            return null;
        }

        // The -1 limit keeps trailing empty fields, so the fallback line "a|a||0|f||" still yields
        // seven fields; its empty time, uid and gid become null, and its blank permission becomes
        // null.
        var split = line.split("\\|", -1);
        if (split.length < 7) {
            return null;
        }

        Instant t = null;
        if (!split[2].isEmpty()) {
            try {
                synchronized (dateFormat) {
                    t = dateFormat.parse(split[2]).toInstant();
                }
            }  catch (Exception e) {
                // An unreadable time does not drop the entry; the entry is reported with the epoch
                // instead.
                t = Instant.EPOCH;
            }
        }

        // A uid or gid that is present but not an integer rejects the whole line, unlike a bad
        // time.
        Integer uid = null;
        if (!split[5].isEmpty()) {
            try {
                uid = Integer.parseInt(split[5]);
            } catch (Exception e) {
                return null;
            }
        }
        Integer gid = null;
        if (!split[6].isEmpty()) {
            try {
                gid = Integer.parseInt(split[6]);
            } catch (Exception e) {
                return null;
            }
        }
        // The first character is the file type and the rest is the permission string, so
        // "drwxr-xr-x" gives DIRECTORY with "rwxr-xr-x".
        var perm = split[4].substring(1);
        var empty = perm.isBlank();
        var info = new FileInfo.Unix(empty ? null : perm, uid, null, gid, null);
        var kind =
                switch (split[4].charAt(0)) {
                    case 'd' -> FileKind.DIRECTORY;
                    case 'l' -> FileKind.LINK;
                    // Sockets and named pipes.
                    case 's', 'p' -> FileKind.OTHER;
                    default -> FileKind.FILE;
                };

        if (!allowLink && kind == FileKind.LINK) {
            return null;
        }

        // Only regular files carry a size. Text containing letters, such as the "4 kB" that du
        // produces in the fallback, is kept whole; otherwise grouping commas and spaces are
        // removed, so "1,024" becomes "1024".
        var size = kind == FileKind.FILE
                ? (Pattern.compile("[a-zA-Z]")
                                .matcher(split[3])
                                .find()
                        ? split[3]
                        : split[3].replaceAll("[, ]", ""))
                : null;
        if (kind == FileKind.LINK) {
            var name = split[1];
            String link;
            String target;
            // GNU stat %N prints a quoted name, an arrow and a quoted target, and each side drops
            // its first and last character. For example, "'l' -> 'f'" gives link l and target f. A
            // link whose name equals its target is skipped.
            if (name.contains(" -> ")) {
                link = name.split(" -> ")[0];
                link = link.substring(1, link.length() - 1);
                target = name.split(" -> ")[1];
                target = target.substring(1, target.length() - 1);
                if (link.equals(target)) {
                    return null;
                }
            } else {
                // Otherwise the path is in the first field and the second field holds the target,
                // as with BSD %Y or find %l.
                link = split[0];
                target = name;
            }
            if (link.isEmpty()) {
                return null;
            }

            // A target of "." means the listed root itself. A relative target is joined to root,
            // so target b under root /a becomes /a/b.
            if (target.equals(".")) {
                target = root.toString();
            }

            if (!FilePath.of(target).isAbsolute()) {
                target = FilePath.of(root.toString(), target).toString();
            }

            // Without a dereferenced record, the link is returned as a plain FILE entry with no
            // size.
            if (linkHook != null) {
                linkHook.setPath(FilePath.of(target));
                return new LinkFileEntry(
                        fileSystem, resolvePath(root, link), t, null, info, linkHook);
            }
            return new FileEntry(fileSystem, resolvePath(root, link), t, null, info, FileKind.FILE);
        } else {
            if (split[0].isEmpty()) {
                return null;
            }
            return new FileEntry(fileSystem, resolvePath(root, split[0]), t, size, info, kind);
        }
    }

    /**
     * Recursive listings start find at the directory followed by ".", so paths come back with a
     * "./" segment after the directory prefix. This replaces that prefix-plus-dot with the bare
     * prefix, turning /a/./b into /a/b, and leaves other names as they are.
     */
    private static FilePath resolvePath(FilePath base, String name) {
        return FilePath.of(name.replace(base.toDirectory().toString() + "./", base.toDirectory().toString()));
    }

    public static Stream<FileEntry> listFiles(
            FileSystem files, ShellControl proc, FilePath file, boolean recursive)
            throws Exception {
        FilePath copy = file.removeTrailingSlash();
        String separator = "|";

        // Each probe runs stat or find on "." and its result is cached under the given key in the
        // shell's view, so later listings can reuse it.
        var hasModernBsdStat = proc.view().getCachedPredicate("hasModernBsdStat", () -> {
            var c = proc.command(CommandBuilder.of()
                    .add("stat", "-L", "-f")
                    .addQuoted("%N")
                    .add("."));
            return c.executeAndCheck();
        });
        var hasModernLinuxStat = proc.view().getCachedPredicate("hasModernLinuxStat", () -> {
            var c = proc.command(CommandBuilder.of()
                    .add("stat", "-L", "-c")
                    .addQuoted("%N")
                    .add("."));
            return c.executeAndCheck();
        });
        // The expression prunes every directory not named "." and find prints whatever the
        // expression accepts. Starting at dir/., the start itself is not printed, while its files,
        // links and subdirectories are printed without descending into them. Starting at the plain
        // path, only that path is printed. So recursive means listing one level of children.
        var findCommand = "find "
                + proc.getShellDialect()
                        .fileArgument(
                                recursive
                                        ? copy.toDirectory() + "."
                                        : copy.toString())
                + " ! -name . -type d -prune -o -type f -o -type l";
        // Preference order is BSD stat, then GNU stat, then find -printf, then a shell fallback
        // built from test and du. In both stat variants each path is stat'ed first with -L, with
        // its newline removed and a ";" left after it, and then again without -L. The final true
        // keeps the loop going when a stat fails.
        var command = hasModernBsdStat || hasModernLinuxStat
                ? (hasModernBsdStat ? findCommand
                                + " |while read -r file; do stat -L -t \"%Y-%m-%d %H:%M:%S.\" -f \""
                                + "%N"
                                + separator
                                + "%Y"
                                + separator
                                + "%Sm"
                                + separator
                                + "%z"
                                + separator
                                + "%Sp"
                                + separator
                                + "%u"
                                + separator
                                + "%g;\" \"$file\" | tr -d '\\n'; stat -t \"%Y-%m-%d %H:%M:%S.\" -f \""
                                + "%N"
                                + separator
                                + "%Y"
                                + separator
                                + "%Sm"
                                + separator
                                + "%z"
                                + separator
                                + "%Sp"
                                + separator
                                + "%u"
                                + separator
                                + "%g;\" \"$file\"; true; done"
                        : findCommand
                                + " |while read -r file; do stat -L -c '%n"
                                + separator
                                + "%N"
                                + separator
                                + "%y"
                                + separator
                                + "%s"
                                + separator
                                + "%A"
                                + separator
                                + "%u"
                                + separator
                                + "%g;' \"$file\" | tr -d '\\n'; stat -c '%n"
                                + separator
                                + "%N"
                                + separator
                                + "%y"
                                + separator
                                + "%s"
                                + separator
                                + "%A"
                                + separator
                                + "%u"
                                + separator
                                + "%g' \"$file\"; true; done")
                : (!proc.view().getCachedPredicate("hasModernFind", () -> {
                    // Runs only when neither stat variant is present, because this branch of the
                    // conditional is evaluated only then.
                    var c = proc.command(CommandBuilder.of().add("find", ".", "-maxdepth", "0", "-printf", "%p"));
                    return c.executeAndCheck();
                }))
                ? findCommand
                        + " | while read -r file;do"
                        + " (echo \"$file|$file||\";test -f \"$file\" && (du -k \"$file\" | cut -f1 | xargs -L1 printf \"%s kB\" || du -h \"$file\" | cut -f1) || echo 0;echo \"|\";"
                        + " test -L \"$file\" && echo \"l\" || (test -d \"$file\" && echo \"d\") || echo \"f\"; echo \"||\")"
                        + "| tr -d '\\n'; echo \"\"; done"
                : "find "
                        + proc.getShellDialect().fileArgument(copy)
                        + " -maxdepth "
                        + (recursive ? 1 : 0)
                        + " -printf \"%p"
                        + separator
                        + "%l"
                        + separator
                        + "%TY-%Tm-%Td %TH:%TM:%TS"
                        + separator
                        + "%s"
                        + separator
                        + "%M"
                        + separator
                        + "%U"
                        + separator
                        + "%G\\n\"";
        var proc2 = proc.command(command).start();
        // Each line may hold the dereferenced entry and the link entry itself, separated by ';'
        var iterator = new FileEntryLineIterator(proc2, line -> {
            // Lines without ";" come from the find variants and are parsed alone with no link
            // hook. With two parts, the first part is parsed as the dereferenced record, with
            // links refused, and is passed as the hook when parsing the second.
            var ll = line.split(";");
            var sl = ll.length > 1 ? ll[0] : null;
            var found = parseEntry(file, files, ll.length > 1 ? ll[1] : ll[0], parseEntry(file, files, sl, null, false), true);
            return found;
        }, 0);
        // The stream is sequential, and closing it closes the line iterator, so callers need to
        // close it.
        return StreamSupport.stream(
                        (Iterable<FileEntry>) () -> iterator, false)
                .onClose(() -> iterator.close());
    }
}
