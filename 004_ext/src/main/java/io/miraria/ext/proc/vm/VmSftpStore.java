/*
 * Describes a store reachable over SFTP: the user, host address and port to connect with, plus a
 * factory for the resulting file system.
 */
package io.miraria.ext.proc.vm;

import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.FileSystemStore;
import io.miraria.app.process.ProcessOutputException;

public interface VmSftpStore extends FileSystemStore {

    public String getSftpUser();

    public String getSftpHostAddress();

    public int getSftpPort();

    default boolean supportsSftp() {
        return true;
    }

    FileSystem createSftpFileSystem() throws ProcessOutputException;
}
