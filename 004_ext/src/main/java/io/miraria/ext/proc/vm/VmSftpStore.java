package io.miraria.ext.proc.vm;

import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.FileSystemStore;

public interface VmSftpStore extends FileSystemStore {

    public String getSftpUser();

    public String getSftpHostAddress();

    public int getSftpPort();

    FileSystem createSftpFileSystem();
}
