/*
 * Pairs a terminal's launcher script with the preparation of its target through a shared id.
 * create registers a request in a static map under a random UUID; get finds it again by that id,
 * register records the terminal's process id, and complete or fail settle the target future that
 * waitForTarget blocks on.
 */
package io.miraria.app.terminal;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import lombok.Getter;

/**
 * A terminal launch that the daemon prepares. The terminal runs the dialect's launcher script, which waits for the
 * preparation (terminal-wait) and then runs the prepared target file (terminal-launch).
 */
public final class TerminalLaunchRequest {

    private static final Map<UUID, TerminalLaunchRequest> REQUESTS = new ConcurrentHashMap<>();

    @Getter
    private final UUID request;

    private final CompletableFuture<Path> target = new CompletableFuture<>();

    /**
     * Null until register is called; volatile, so a pid set on one thread is seen by readers on
     * others.
     */
    @Getter
    private volatile Long pid;

    private TerminalLaunchRequest(UUID request) {
        this.request = request;
    }

    public static TerminalLaunchRequest create() {
        var r = new TerminalLaunchRequest(UUID.randomUUID());
        REQUESTS.put(r.request, r);
        return r;
    }

    /**
     * A null or unknown id throws IllegalArgumentException instead of returning null.
     */
    public static TerminalLaunchRequest get(UUID request) {
        return Optional.ofNullable(request != null ? REQUESTS.get(request) : null)
                .orElseThrow(() -> new IllegalArgumentException("Unknown terminal launch request " + request));
    }

    public void register(long pid) {
        this.pid = pid;
    }

    /**
     * Only the first of complete or fail takes effect; the future ignores later calls.
     */
    public void complete(Path targetFile) {
        target.complete(targetFile);
    }

    public void fail(Throwable t) {
        target.completeExceptionally(t);
    }

    /**
     * Blocks with no timeout until complete or fail is called; a failure rethrows its cause when
     * that is an Exception, otherwise the ExecutionException itself.
     */
    public Path waitForTarget() throws Exception {
        try {
            return target.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ex ? ex : e;
        }
    }
}
