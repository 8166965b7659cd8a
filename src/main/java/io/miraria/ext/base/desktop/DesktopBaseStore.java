/*
 * A connection that can start desktop applications. Programs run through it use the Bash dialect
 * unless an implementation overrides getUsedDesktopDialect.
 */
package io.miraria.ext.base.desktop;

import io.miraria.app.ext.DataStore;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;

public interface DesktopBaseStore extends DataStore {

    boolean supportsDesktopAccess();

    void runDesktopApplication(String name, DesktopApplicationStore application) throws Exception;

    default ShellDialect getUsedDesktopDialect() {
        return ShellDialects.BASH;
    }
}
