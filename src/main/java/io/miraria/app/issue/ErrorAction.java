package io.miraria.app.issue;

/**
 * A way out of an error that is offered to the user together with the error. handle() returns
 * whether the error is dealt with.
 */
public interface ErrorAction {

    String getName();

    String getDescription();

    boolean handle(ErrorEvent event) throws Exception;
}
