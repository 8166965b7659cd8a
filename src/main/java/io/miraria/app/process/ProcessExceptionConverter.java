/*
 * Maps a throwable to another; identity() returns its input unchanged.
 */
package io.miraria.app.process;

public interface ProcessExceptionConverter {

    static ProcessExceptionConverter identity() {
        return throwable -> throwable;
    }

    Throwable convert(Throwable throwable);
}
