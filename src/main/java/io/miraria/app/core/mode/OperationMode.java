/*
 * Public abstract subclass of AppOperationMode that passes the id and window flag on to it.
 */
package io.miraria.app.core.mode;

public abstract class OperationMode extends AppOperationMode {

    protected OperationMode(String id, boolean windowed) {
        super(id, windowed);
    }
}
