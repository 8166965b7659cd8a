/*
 * Describes what a system can reach of its parent or of the local system. This covers file system
 * access, running executables, sharing the executable environment and the users, and translating
 * paths in both directions. none() can do nothing and throws on path translation, while identity()
 * can do everything and leaves paths unchanged. combine chains two levels into one.
 */
package io.miraria.app.process;

import io.miraria.core.FilePath;

public interface ParentSystemAccess {

    static ParentSystemAccess none() {
        return new ParentSystemAccess() {
            @Override
            public boolean supportsFileSystemAccess() {
                return false;
            }

            @Override
            public boolean supportsExecutables() {
                return false;
            }

            @Override
            public boolean supportsExecutableEnvironment() {
                return false;
            }

            @Override
            public boolean supportsSameUsers() {
                return false;
            }

            @Override
            public FilePath translateFromLocalSystemPath(FilePath path) {
                // Path translation throws rather than returning a path, since there is no local
                // system to map to.
                throw new UnsupportedOperationException("No access to the local system");
            }

            @Override
            public FilePath translateToLocalSystemPath(FilePath path) {
                throw new UnsupportedOperationException("No access to the local system");
            }

            // Reports false, so combine keeps a none() level in the chain and every combined
            // support check comes out false.
            @Override
            public boolean isIdentity() {
                return false;
            }
        };
    }

    static ParentSystemAccess identity() {
        return new ParentSystemAccess() {
            @Override
            public boolean supportsFileSystemAccess() {
                return true;
            }

            @Override
            public boolean supportsExecutables() {
                return true;
            }

            @Override
            public boolean supportsExecutableEnvironment() {
                return true;
            }

            @Override
            public boolean supportsSameUsers() {
                return true;
            }

            @Override
            public FilePath translateFromLocalSystemPath(FilePath path) {
                // Paths map to themselves in both directions.
                return path;
            }

            @Override
            public FilePath translateToLocalSystemPath(FilePath path) {
                return path;
            }

            @Override
            public boolean isIdentity() {
                return true;
            }
        };
    }

    /**
     * Chains the access of a parent system to the local system with the access of a child system
     * to its parent: the result can do only what both can do.
     */
    static ParentSystemAccess combine(ParentSystemAccess parentToLocal, ParentSystemAccess childToParent) {
        // An identity level adds nothing, so the other level is returned as it is; combining two
        // identities yields parentToLocal.
        if (childToParent.isIdentity()) {
            return parentToLocal;
        }

        if (parentToLocal.isIdentity()) {
            return childToParent;
        }

        return new ParentSystemAccess() {
            @Override
            public boolean samePermissions() {
                // Overridden because the default would return isIdentity, which is always false
                // here.
                return parentToLocal.samePermissions() && childToParent.samePermissions();
            }

            @Override
            public boolean supportsFileSystemAccess() {
                return parentToLocal.supportsFileSystemAccess() && childToParent.supportsFileSystemAccess();
            }

            @Override
            public boolean supportsExecutables() throws Exception {
                return parentToLocal.supportsExecutables() && childToParent.supportsExecutables();
            }

            @Override
            public boolean supportsExecutableEnvironment() {
                return parentToLocal.supportsExecutableEnvironment() && childToParent.supportsExecutableEnvironment();
            }

            @Override
            public boolean supportsSameUsers() {
                return parentToLocal.supportsSameUsers() && childToParent.supportsSameUsers();
            }

            @Override
            public FilePath translateFromLocalSystemPath(FilePath path) throws Exception {
                // A local path is first put into the parent's terms and then, from there, into the
                // child's.
                return childToParent.translateFromLocalSystemPath(parentToLocal.translateFromLocalSystemPath(path));
            }

            @Override
            public FilePath translateToLocalSystemPath(FilePath path) throws Exception {
                // Works in the reverse order: the child's path becomes a parent path, which then
                // becomes a local path.
                return parentToLocal.translateToLocalSystemPath(childToParent.translateToLocalSystemPath(path));
            }

            @Override
            public boolean isIdentity() {
                // Always false, so combining this result again never takes the identity shortcut
                // above.
                return false;
            }
        };
    }

    default boolean samePermissions() {
        // Unless an implementation overrides this, only an identity access counts as sharing
        // permissions.
        return isIdentity();
    }

    default boolean supportsAnyAccess() {
        // supportsExecutables is left out of this check, so an access that can only run
        // executables counts as having no access.
        return supportsFileSystemAccess() || supportsExecutableEnvironment() || supportsSameUsers();
    }

    boolean supportsFileSystemAccess();

    /**
     * The only support check declared to throw Exception.
     */
    boolean supportsExecutables() throws Exception;

    boolean supportsExecutableEnvironment();

    boolean supportsSameUsers();

    FilePath translateFromLocalSystemPath(FilePath path) throws Exception;

    FilePath translateToLocalSystemPath(FilePath path) throws Exception;

    boolean isIdentity();
}
