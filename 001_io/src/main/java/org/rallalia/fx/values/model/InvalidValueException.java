/*
 * Unchecked exception whose message embeds the invalid model's toString output.
 */
package org.rallalia.fx.values.model;

public class InvalidValueException extends RuntimeException {
    public InvalidValueException(ConstrainedModel<?, ?> model) {
        super("Model " + model + " is invalid");
    }
}
