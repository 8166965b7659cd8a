/*
 * Error action offering to change host key file permissions; choosing it sets the shared
 * AtomicBoolean that tells the creating code a permission change was requested.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import java.util.concurrent.atomic.AtomicBoolean;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
final class ShellControls$9 implements ErrorAction {

    private final AtomicBoolean fixRequested;

    @Override
    public String getName() {
        return AppI18n.get("modifyHostKeyPermissions");
    }

    @Override
    public String getDescription() {
        return AppI18n.get("modifyHostKeyPermissionsDescription");
    }

    @Override
    public boolean handle(ErrorEvent event) {
        // Only records the request; the change itself is done by whoever reads the flag.
        fixRequested.set(true);
        return true;
    }
}
