package io.miraria.app.ext;

import io.miraria.core.FilePath;

import java.time.Instant;

import lombok.Getter;

@Getter
public class LinkFileEntry extends FileEntry {

    private final FileEntry target;

    public LinkFileEntry(
            FileSystem fileSystem, FilePath path, Instant date, String size, FileInfo info, FileEntry target) {
        super(fileSystem, path, date, size, info, FileKind.LINK);
        this.target = target;
    }
}
