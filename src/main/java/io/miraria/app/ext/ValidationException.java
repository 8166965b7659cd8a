/*
 * A checked exception for failed validation, built with or without a message and a cause.
 */
package io.miraria.app.ext;

public class ValidationException extends Exception {

    public ValidationException() {}

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
