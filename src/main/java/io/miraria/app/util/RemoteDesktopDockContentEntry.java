package io.miraria.app.util;

import io.miraria.app.comp.BaseRegionBuilder;

import lombok.Getter;

/**
 * A remote desktop session shown in a dock tab. Closing the tab closes the session and runs the kill action.
 */
@Getter
public abstract class RemoteDesktopDockContentEntry implements AutoCloseable {

    private final Runnable onKill;

    protected RemoteDesktopDockContentEntry(Runnable onKill) {
        this.onKill = onKill != null ? onKill : () -> {};
    }

    public abstract BaseRegionBuilder<?, ?> comp();

    public abstract void init();

    @Override
    public abstract void close();
}
