/*
 * A checked exception that carries a message, a cause, or both.
 */
package io.miraria.app.process;

public class ShellSpawnException extends Exception {

    public ShellSpawnException(String message) {
        super(message);
    }

    public ShellSpawnException(String message, Throwable cause) {
        super(message, cause);
    }

    public ShellSpawnException(Throwable cause) {
        super(cause);
    }
}
