package io.miraria.ext.proc.dialect;

import io.miraria.app.process.ShellDialect;

/**
 * A dialect that stands for a kind of session rather than a shell that commands can be run in.
 * Stored as the dialect of a connection, it tells how the connection has to be opened next time.
 */
public interface MarkerDialect extends ShellDialect {

    @Override
    default boolean isMarkerDialect() {
        return true;
    }

    /**
     * A server that only allows sftp sessions.
     */
    interface Sftp extends MarkerDialect {}
}
