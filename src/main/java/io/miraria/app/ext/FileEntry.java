package io.miraria.app.ext;

import io.miraria.core.FilePath;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class FileEntry {

    private FileSystem fileSystem;
    private FilePath path;
    private Instant date;
    private String size;
    private FileInfo info;
    private FileKind kind;
}
