/*
 * A data store that can create a FileSystem for its files.
 */
package io.miraria.app.ext;

public interface FileSystemStore extends DataStore {

    FileSystem createFileSystem() throws Exception;
}
