/*
 * A file entry of kind LINK that carries the entry it points to.
 */
package io.miraria.app.ext;

import io.miraria.core.FilePath;

import java.time.Instant;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LinkFileEntry extends FileEntry {

    @NonNull
    private final FileEntry target;

    public LinkFileEntry(
            FileSystem fileSystem, @NonNull FilePath path, Instant date, String size, FileInfo info, @NonNull FileEntry target) {
        super(fileSystem, path, date, size, info, FileKind.LINK);
        this.target = target;
    }

    @Override
    public FileEntry resolved() {
        // Delegates to the target's resolved, so a link to a link resolves through both.
        return target.resolved();
    }
}
