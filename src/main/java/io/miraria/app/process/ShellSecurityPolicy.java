/*
 * A policy on creating temp scripts; permissive() always allows it.
 */
package io.miraria.app.process;

public interface ShellSecurityPolicy {

    static ShellSecurityPolicy permissive() {
        return () -> true;
    }

    boolean permitTempScriptCreation();
}
