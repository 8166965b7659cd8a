/*
 * Describes one entry of a file listing: its path, date, raw size text, info and kind. The file
 * system it came from is kept out of equality and printing. The size is kept as text and parsed on
 * demand. resolved and getRawFileEntry return the entry itself here, so isDirectory checks this
 * entry's own kind unless a subclass overrides resolved.
 */
package io.miraria.app.ext;

import io.miraria.core.FilePath;

import java.time.Instant;
import java.util.OptionalLong;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class FileEntry {

    /**
     * Excluded so that equality and hash codes depend only on the entry's own values, not on which
     * file system object produced it.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private final FileSystem fileSystem;

    /**
     * The path can be changed after construction but is part of equals and hashCode. Changing it
     * on an entry held in a hash set or map breaks lookups of that entry.
     */
    @Setter
    @NonNull
    protected FilePath path;

    private final Instant date;
    private final String size;
    private final FileInfo info;

    @NonNull
    protected FileKind kind;

    public FileEntry(
            FileSystem fileSystem, @NonNull FilePath path, Instant date, String size, FileInfo info, @NonNull FileKind kind) {
        this.fileSystem = fileSystem;
        this.path = path;
        this.date = date;
        this.size = size;
        this.info = info;
        this.kind = kind;
    }

    public static FileEntry ofDirectory(FileSystem fileSystem, FilePath path) {
        // Takes the current time as its date and has no size or info.
        return new FileEntry(fileSystem, path, Instant.now(), null, null, FileKind.DIRECTORY);
    }

    public String getName() {
        return path.getFileName();
    }

    public OptionalLong getFileSizeLong() {
        // Surrounding spaces are stripped before parsing, e.g. " 1024 " gives 1024. Null, blank or
        // non-numeric text such as "1.2K" gives empty.
        if (size == null || size.isBlank()) {
            return OptionalLong.empty();
        }

        try {
            return OptionalLong.of(Long.parseLong(size.strip()));
        } catch (NumberFormatException e) {
            return OptionalLong.empty();
        }
    }

    public boolean isDirectory() {
        return resolved().getKind() == FileKind.DIRECTORY;
    }

    public boolean isHidden() {
        // Hidden when the name starts with a dot, like ".bashrc", or when the info marks it as
        // hidden. With null info, only the dot rule applies.
        return getName().startsWith(".") || (info != null && info.explicitlyHidden());
    }

    public FileEntry resolved() {
        return this;
    }

    public FileEntry getRawFileEntry() {
        return this;
    }
}
