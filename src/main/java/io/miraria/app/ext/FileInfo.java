/*
 * Models platform-specific file metadata behind two checks, hidden and possibly executable: one
 * value class holds Unix permissions and ownership, the other a Windows attribute string.
 */
package io.miraria.app.ext;

import lombok.Value;

public interface FileInfo {

    boolean explicitlyHidden();

    boolean possiblyExecutable();

    @Value
    class Unix implements FileInfo {

        String permissions;
        Integer uid;
        String user;
        Integer gid;
        String group;

        @Override
        public boolean explicitlyHidden() {
            return false;
        }

        @Override
        public boolean possiblyExecutable() {
            // Null permissions count as executable; otherwise any x or s anywhere in the string
            // qualifies, e.g. "rwsr--r--".
            return permissions == null || permissions.contains("x") || permissions.contains("s");
        }
    }

    @Value
    class Windows implements FileInfo {

        String attributes;

        @Override
        public boolean explicitlyHidden() {
            // An "h" or "H" anywhere in the attributes means hidden.
            return attributes != null && attributes.toLowerCase().contains("h");
        }

        @Override
        public boolean possiblyExecutable() {
            return true;
        }
    }
}
