/*
 * Lists the entries of a POSIX directory by running one shell pipeline built from find, and from
 * stat when stat is present, then parsing its pipe-separated output lines into FileEntry objects.
 * listFiles picks a command form: GNU-style stat, BSD/macOS stat, find -printf, or a plain-shell
 * fallback. It starts the command and wraps its output in a lazily read stream. Each output line
 * is split at ';' into an optional followed-target half and the entry's own half. Both halves go
 * through parseFileEntry, which expects the field order name|link|time|size|mode|uid|gid. Whether
 * stat exists is remembered per source store id in statAvailability.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.LinkFileEntry;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.ext.FileInfo;
import io.miraria.app.ext.FileKind;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class PosixFileListing {

    /**
     * The pattern ends at the '.' before fractional seconds, and parse reads only a matching
     * prefix, so fraction digits and any zone suffix are ignored. With no zone set, times are read
     * in the JVM default time zone. SimpleDateFormat is not thread-safe, which is why every parse
     * synchronizes on this shared instance.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.", Locale.US);

    /**
     * Returns null for anything it cannot use: null or short input, bad uid/gid, a blank name, a
     * link that targets itself, or a link when followLinks is false. A non-null parent is the
     * followed-target entry of a link and becomes the link's target.
     */
    private static FileEntry parseFileEntry(
            String dir, FileSystem fileSystem, String content, FileEntry parent, boolean followLinks) {
        if (content == null) {
            return null;
        }

        // The limit -1 keeps trailing empty fields, so the fallback line "x|x||0|f||" still yields
        // the seven fields the check below requires.
        var split = content.split("\\|", -1);
        if (split.length < 7) {
            return null;
        }

        // An empty time field leaves the time null, while an unparseable one falls back to the
        // epoch rather than rejecting the entry.
        Instant time = null;
        if (!split[2].isEmpty()) {
            try {
                synchronized (dateFormat) {
                    time = dateFormat.parse(split[2]).toInstant();
                }
            } catch (Exception e) {
                time = Instant.EPOCH;
            }
        }

        Integer uid = null;
        // Unlike time, a non-numeric uid or gid drops the whole line.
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

        // The mode field's first character is the type and the remainder is passed on as the
        // owner. A blank remainder, as in the fallback's single "f", becomes null.
        var owner = split[4].substring(1);
        var info = new FileInfo.Unix(!owner.isBlank() ? owner : null, uid, null, gid, null);

        var kind =
                switch (split[4].charAt(0)) {
                    case 'l' -> FileKind.LINK;
                    case 'd' -> FileKind.DIRECTORY;
                    case 's', 'p' -> FileKind.OTHER;
                    default -> FileKind.FILE;
                };
        if (!followLinks && kind == FileKind.LINK) {
            return null;
        }

        // Only regular files carry a size, with commas and spaces removed, so "1, 024" becomes
        // "1024".
        var size = kind == FileKind.FILE ? split[3].replaceAll("[, ]", "") : null;
        if (kind == FileKind.LINK) {
            String name;
            String target;
            // Without " -> " the link field holds just the target, as in find's %l. Otherwise it
            // has the stat %N/%Y form "'a' -> 'b'", whose outer quote characters are cut off to
            // give name a and target b.
            if (!split[1].contains(" -> ")) {
                name = split[0];
                target = split[1];
            } else {
                name = split[1].split(" -> ")[0];
                name = name.substring(1, name.length() - 1);
                target = split[1].split(" -> ")[1];
                target = target.substring(1, target.length() - 1);
                if (name.equals(target)) {
                    return null;
                }
            }
            if (name.isEmpty()) {
                return null;
            }

            if (target.equals(".")) {
                target = dir;
            }

            // A relative target such as "sub/x" is resolved against the listed directory dir, so
            // target stays absolute.
            if (!FilePath.of(target).isAbsolute()) {
                target = FilePath.of(dir, target).toString();
            }

            // With a parent, the followed entry is re-pointed at the target and wrapped in a
            // LinkFileEntry. Without one, the link is reported as a plain FILE entry with no size.
            if (parent != null) {
                parent.setPath(FilePath.of(target));
                return new LinkFileEntry(fileSystem, FilePath.of(name), time, null, info, parent);
            } else {
                return new FileEntry(fileSystem, FilePath.of(name), time, null, info, FileKind.FILE);
            }
        } else {
            var name = split[0];
            if (name.isEmpty()) {
                return null;
            }

            var path = FilePath.of(name);
            return new FileEntry(fileSystem, path, time, size, info, kind);
        }
    }

    public static Stream<FileEntry> listFiles(
            FileSystem system, ShellControl shellControl, FilePath d, boolean followLinks) throws Exception {
        // Depth 1 lists the directory's children. Depth 0 makes find emit only the start path
        // itself.
        final var maxDepth = followLinks ? 1 : 0;
        // A listed directory is given with a trailing slash, so that find enters a link to it
        var dirPath = followLinks ? d.toDirectory() : d.removeTrailingSlash();
        var sep = "|";
        // Whether stat is available is cached per source store
        boolean dir;
        // dir holds whether a stat program was found. Shells without a source store id probe again
        // on every call.
        if (shellControl.getSourceStoreId().isEmpty()) {
            dir = shellControl.view().findProgram("stat").isPresent();
        } else {
            var cached = statAvailability.get(shellControl.getSourceStoreId().get());
            if (cached != null) {
                dir = cached;
            } else {
                dir = shellControl.view().findProgram("stat").isPresent();
                statAvailability.put(shellControl.getSourceStoreId().get(), dir);
            }
        }
        // find -printf directives in the field order parseFileEntry reads. %TS includes fractional
        // seconds, which the date format cuts off at its trailing '.'.
        var c =
                "%p" + sep + "%l" + sep + "%TY-%Tm-%Td %TH:%TM:%TS" + sep + "%s" + sep + "%M" + sep + "%U" + sep + "%G";

        // Check whether find supports the printf command
        String command;
        if (!dir) {
            // A failing probe run of find with -printf on "." is taken as lack of printf support.
            boolean noPrintfSupport = !shellControl
                    .command(CommandBuilder.of().add("find", ".", "-maxdepth", "0", "-printf", "%p"))
                    .executeAndCheck();
            if (noPrintfSupport) {
                // Without printf, the fields are assembled with plain shell commands
                var cmd = "test -f \"$file\" && du -h \"$file\" | cut -f1 || echo 0";
                command = "find "
                        + shellControl.getShellDialect().fileArgument(dirPath) + " -maxdepth "
                        + maxDepth
                        + " | while read -r file;do (echo \"$file|$file||\";"
                        + cmd
                        + ";echo \"|\"; test -L \"$file\" && echo \"l\" || (test -d \"$file\" && echo \"d\") || echo \"f\"; echo \"||\")| tr -d '\\n'; echo \"\"; done";
            } else {
                command = "find "
                        + shellControl.getShellDialect().fileArgument(dirPath) + " -maxdepth "
                        + maxDepth
                        + " -printf "
                        + "\""
                        + c
                        + "\\n\"";
            }
        } else if (shellControl.getOsType() == OsType.MACOS
                || shellControl.getOsType() == OsType.BSD) {
            // BSD stat: %N name, %Y link target, %Sm formatted time, %z size, %Sp permission
            // string, %u/%g ids. The -L call's output, newline stripped and ending in ';', is
            // joined with the plain call's output on one line. The trailing true keeps each loop
            // iteration succeeding when stat fails.
            command = "find "
                    + shellControl.getShellDialect().fileArgument(dirPath) + " -maxdepth "
                    + maxDepth
                    + " |"
                    + "while read -r file; do stat -L -t "
                    + "\"%Y-%m-%d %H:%M:%S.\" "
                    + "-f \""
                    + "%N"
                    + sep
                    + "%Y"
                    + sep
                    + "%Sm"
                    + sep
                    + "%z"
                    + sep
                    + "%Sp"
                    + sep
                    + "%u"
                    + sep
                    + "%g"
                    + ";\" \"$file\" | tr -d '\\n'; stat -t \"%Y-%m-%d %H:%M:%S.\" "
                    + "-f \""
                    + "%N"
                    + sep
                    + "%Y"
                    + sep
                    + "%Sm"
                    + sep
                    + "%z"
                    + sep
                    + "%Sp"
                    + sep
                    + "%u"
                    + sep
                    + "%g"
                    + ";\" \"$file\"; true; done";
        } else {
            var find = "find "
                    + shellControl.getShellDialect().fileArgument(dirPath)
                    + " -maxdepth "
                    + maxDepth;
            if (shellControl.getOsType() == OsType.SOLARIS) {
                // Solaris find lacks -maxdepth, so depth is limited by pruning every directory
                // except the start path. With followLinks the start path ends in "." for the "!
                // -name ." test to match.
                var solarisPath = followLinks ? dirPath.toDirectory() + "." : dirPath.toString();
                find = "find " + shellControl.getShellDialect().fileArgument(solarisPath) + " ! -name . -type d -prune -o -type f";
            }

            // GNU stat: %n name, %N quoted name with " -> target" for links, %y time, %s size, %A
            // permission string. The two calls are joined by ';' the same way as the BSD branch.
            command = find +
                    " " +
                    "|while read -r file; do stat -L -c " + "'%n" + sep + "%N" + sep
                    + "%y" + sep + "%s" + sep + "%A" + sep + "%u" + sep + "%g;' "
                    + "\"$file\" | tr -d '\\n'; stat -c '%n" + sep + "%N" + sep + "%y" + sep + "%s" + sep + "%A"
                    + sep + "%u" + sep + "%g' \"$file\"; true; done";
        }
        var cc = shellControl.command(command).start();
        boolean hasLinkedInfo = followLinks && shellControl.getOsType() != OsType.SOLARIS;

        FileEntryIterator iterator = new FileEntryIterator(
                cc,
                line -> {
                    // Lines from the stat forms hold "followed;own", while printf and fallback
                    // lines have no ';', so first is null and the entry is parsed without a
                    // parent.
                    var split = line.split(";");
                    var first = split.length > 1 ? split[0] : null;
                    var second = split.length > 1 ? split[1] : split[0];

                    var parent = parseFileEntry(d.toString(), system, first, null, false);
                    return parseFileEntry(d.toString(), system, second, parent, true);
                },
                0);
        Iterable<FileEntry> iterable = () -> iterator;
        // Closing the stream closes the iterator over the running command, so callers should close
        // the returned stream.
        return StreamSupport.stream(iterable.spliterator(), false).onClose(iterator::close);
    }

    /**
     * Keyed by source store id and shared by all calls. A concurrent first probe may run twice,
     * and both runs store a result.
     */
    private static final Map<UUID, Boolean> statAvailability = new ConcurrentHashMap<>();
}
