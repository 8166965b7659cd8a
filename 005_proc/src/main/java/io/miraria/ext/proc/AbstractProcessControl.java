/*
 * Base for process controls that keeps an identifying UUID, an optional charset and a cached
 * running flag. isRunning re-reads that flag through refreshRunningState only when asked to, and
 * getCharset falls back to UTF-8 whenever no charset was set.
 */
package io.miraria.ext.proc;

import io.miraria.app.process.ProcessControl;
import io.miraria.app.process.ProcessExceptionConverter;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import lombok.Getter;

public abstract class AbstractProcessControl implements ProcessControl {

    @Getter
    protected UUID uuid;
    protected Charset charset;
    protected boolean running;
    /**
     * The default converter hands back the given throwable unchanged, so errors pass through as
     * they are until a subclass assigns another converter.
     */
    protected ProcessExceptionConverter exceptionConverter = new ProcessExceptionConverter() {
        @Override
        public final Throwable convert(Throwable throwable) {
            return throwable;
        }
    };

    @Override
    public boolean isRunning(boolean refresh) {
        if (refresh) {
            refreshRunningState();
        }
        return running;
    }

    @Override
    public final Charset getCharset() {
        if (charset != null) {
            return charset;
        }

        return StandardCharsets.UTF_8;
    }

}
