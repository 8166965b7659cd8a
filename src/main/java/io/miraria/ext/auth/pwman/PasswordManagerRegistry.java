/*
 * Lists the classes contributed for password managers. The list holds only the command class and
 * cannot be modified.
 */
package io.miraria.ext.auth.pwman;

import io.miraria.app.pwman.PasswordManagerCommand;

import java.util.List;

public final class PasswordManagerRegistry {

    private PasswordManagerRegistry() {}

    public static List<Class<?>> getClasses() {
        return List.of(PasswordManagerCommand.class);
    }
}
