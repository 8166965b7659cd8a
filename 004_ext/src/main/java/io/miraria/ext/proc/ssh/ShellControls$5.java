/*
 * Error action that only records the choice: when the user picks it, it sets the AtomicBoolean
 * shared with the code that created it, so that code can see a key refresh was asked for.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import java.util.concurrent.atomic.AtomicBoolean;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
final class ShellControls$5 implements ErrorAction {
    private final AtomicBoolean retryRequested;

    @Override
    public String getName() {
        return AppI18n.get("refreshOpenpubkey");
    }

    @Override
    public String getDescription() {
        return AppI18n.get("refreshOpenpubkeyDescription");
    }

    @Override
    public boolean handle(ErrorEvent event) {
        // Only the flag is set here; any further work is left to the holder of the same
        // AtomicBoolean.
        retryRequested.set(true);
        return true;
    }
}
